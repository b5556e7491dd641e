package com.elnobex.alex.hoyer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio along the locked dimension or
 * dimensions. The space it may use can be capped by a fraction of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Dimension to apply aspect calculation to is width
	 */
	private final boolean widthLocked;
	/**
	 * Dimension to apply aspect calculation to is height
	 */
	private final boolean heightLocked;

	/**
	 * Resource Id of a containing view we want our dimension to match
	 */
	private final int matchParentId;

	/**
	 * Fraction of the matched ancestor's width available to this view
	 */
	private final double widthRatio;

	/**
	 * Fraction of the matched ancestor's height available to this view
	 */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// Both ratios default to 1.0. The array is recycled once all values are read.
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// dimensionLock holds the lock flags: 1 for width, 2 for height
		widthLocked = (styledAttributes.getInt(R.styleable.AspectRatioImageView_dimensionLock, 0) & 1) == 1;
		// When both bits are set (value 3), width and height are both locked.
		heightLocked = (styledAttributes.getInt(R.styleable.AspectRatioImageView_dimensionLock, 0) & 2) == 2;
		matchParentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_matchParentId, View.NO_ID);
		widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.000f);
		heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.000f);
		styledAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Available content space is the spec size minus padding. Every branch below measures
		// against these two values.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		// The ancestor cap only applies when an id is set and at least one ratio differs from 1.
		// With both ratios at 1, the spec sizes stand.
		if (matchParentId != View.NO_ID && (widthRatio != 1.000
				|| heightRatio != 1.000)) {
			ViewParent parent = this.getParent();
			View ancestor = parent instanceof View ? (View) parent : null;
			while (ancestor != null) {
				if (ancestor.getId() == matchParentId) {
					ViewGroup.LayoutParams layoutParams = ancestor
							.getLayoutParams();
					if (layoutParams != null) {

						// A fixed layout size in pixels wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's size from its last measure pass is used
						// instead.
						double parentWidth = layoutParams.width > 0 ? layoutParams.width
								: ancestor.getMeasuredWidth();
						double desiredContainerWidth = (parentWidth * widthRatio)
								- paddingWidth;
						// The cap can only shrink maxWidth, never grow it. Example: ancestor 400
						// wide, ratio 0.5, padding 20 gives 180, applied only if maxWidth exceeds
						// 180. A result of 0 or less is ignored.
						maxWidth = (desiredContainerWidth > 0)
								&& (maxWidth > desiredContainerWidth) ? desiredContainerWidth
								: maxWidth;

						double parentHeight = layoutParams.height > 0 ? layoutParams.height
								: ancestor.getMeasuredHeight();
						double desiredContainerHeight = (parentHeight * heightRatio)
								- paddingHeight;
						maxHeight = (desiredContainerHeight > 0)
								&& (maxHeight > desiredContainerHeight) ? desiredContainerHeight
								: maxHeight;

					}
					// The walk stops at the first ancestor with the id. If none matches, no cap
					// applies.
					break;
				} else {
					parent = ancestor.getParent();
					ancestor = parent instanceof View ? (View) parent : null;
				}
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {

			// With both dimensions locked, the drawable is scaled uniformly to fit. Example:
			// drawable 200x100 in 300x300 gives wf 1.5 and hf 3.0. The factor is 1.5, so the
			// result is 300x150 plus padding.
			if (widthLocked && heightLocked) {

				double drawableWidth = drawable.getIntrinsicWidth(); // Get the
																		// size
																		// of
																		// the
																		// content
				double drawableHeight = drawable.getIntrinsicHeight();

				// Be careful of intrinsics when the drawable size is 0.
				if (drawableWidth > 0 && drawableHeight > 0) {

					// Divide the available space by the content size in
					// each dimension.
					double wf = Math.abs(maxWidth / drawableWidth); // use abs
																	// on all
																	// since
																	// wouldn't
																	// want
																	// -ve
																	// anyway
					double hf = Math.abs(maxHeight / drawableHeight);

					// Use the smaller factor so the content fits in both
					// dimensions.
					double factor = Math.min(wf, hf);

					// Now calculate the revised width and height and add on the
					// padding
					double finalWidth = Math.floor((drawableWidth * factor + .5))
							+ paddingWidth;
					// floor(x + .5) rounds half up to whole pixels.
					double finalHeight = Math.floor((drawableHeight * factor + .5))
							+ paddingHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) finalWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) finalHeight,
									MeasureSpec.EXACTLY));
				} else {
					// No intrinsic size, so use default behaviour
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthLocked) {

				double drawableWidth = drawable.getIntrinsicWidth(); // Get the
																		// size
																		// of
																		// the
																		// content
				double drawableHeight = drawable.getIntrinsicHeight();

				// Be careful of intrinsics when the drawable size is 0.
				if (drawableWidth > 0) {

					// Height follows width and the width spec passes through unchanged. Example:
					// maxWidth 300 with a 200x100 drawable gives height 150, plus vertical
					// padding.
					double desiredHeight = (int) (.5 + maxWidth
							* drawableHeight / drawableWidth); // New height
					desiredHeight += paddingHeight; // Add any vertical padding
													// on there

					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec((int) desiredHeight,
									MeasureSpec.EXACTLY));
				} else {
					// No intrinsic width, so use default behaviour
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightLocked) {

				double drawableWidth = drawable.getIntrinsicWidth(); // Get the
																		// size
																		// of
																		// the
																		// content
				double drawableHeight = drawable.getIntrinsicHeight();

				// Be careful of intrinsics when the drawable size is 0.
				if (drawableHeight > 0) {

					// Mirrors the width-locked case: width follows height and the height spec
					// passes through unchanged.
					double desiredWidth = (int) ((.5 + (maxHeight * drawableWidth / drawableHeight))); // New
																							// width
																							// of
																							// image
					desiredWidth += paddingWidth; // Add any horizontal padding
													// on this

					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) desiredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					// No height has been set, so use default behaviour
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				// With no lock flag set, this measures as a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}



		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}



	}

}
