/*
 * Checks AspectRatioImageView's measuring against a 200x100 drawable, a 2:1 ratio. Each test
 * builds the view from XML attributes, measures it with explicit specs and compares the measured
 * size as "WxH". The cases cover width lock, height lock, both locks, and the cap set by a named
 * ancestor's size times its ratios.
 */
package com.elnobex.alex.hoyer;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    static final int EXACTLY = MeasureSpec.EXACTLY;
    static final int AT_MOST = MeasureSpec.AT_MOST;

    /** A view showing a 200x100 drawable, built from its XML attributes. */
    static AspectRatioImageView view(String lock, String... more) {
        // Extra attributes come in pairs: the attribute id as a decimal string, then its value.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.dimensionLock, lock);
        // Steps by two, so an odd-length list would read past its end.
        for (int i = 0; i < more.length; i += 2)
            attrs.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // Every expectation below follows from this 2:1 intrinsic ratio.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    static String measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void widthLockedHeightFollowsTheWidthLessPadding() {
        AspectRatioImageView view = view("width");
        // A width of exactly 300 gives 300/2 = 150 for the height.
        assertEquals("300x150", measure(view, 300, EXACTLY, 1000, AT_MOST));
        view.setPadding(10, 5, 10, 5);
        // content 280 wide gives 140 high, plus 10 of vertical padding
        assertEquals("300x150", measure(view, 300, EXACTLY, 1000, AT_MOST));
    }

    @Test
    public void heightLockedWidthFollowsTheHeight() {
        // A height of exactly 150 gives 150 * 2 = 300 for the width.
        assertEquals("300x150", measure(view("height"), 1000, AT_MOST, 150, EXACTLY));
    }

    @Test
    public void bothLockedFitsTheSmallerFactor() {
        AspectRatioImageView view = view("width|height");
        // Scale factors are 300/200 = 1.5 and 300/100 = 3; the smaller, 1.5, gives 300x150.
        assertEquals("300x150", measure(view, 300, EXACTLY, 300, EXACTLY));
        // Factors are 1.5 and 100/100 = 1; 1 wins, giving 200x100.
        assertEquals("200x100", measure(view, 300, EXACTLY, 100, EXACTLY));
        view.setPadding(4, 4, 4, 4);
        // Padding takes 8 from each axis, leaving 492x100 of content. The factors are 2.46 and 1,
        // so the content is 200x100, plus padding 208x108.
        assertEquals("208x108", measure(view, 500, AT_MOST, 108, AT_MOST));
    }

    @Test
    public void ancestorCapsTheSpaceByItsRatios() {
        // matchParentId names the ancestor by id; its width is scaled by 0.5 and its height by 0.2
        // to cap the view.
        AspectRatioImageView view = view("width|height", "" + R.attr.matchParentId, "@id/list",
            "" + R.attr.widthRatio, "0.5", "" + R.attr.heightRatio, "0.2");
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(R.id.list);
        // The extra FrameLayout sits between view and ancestor, so the ancestor is found above the
        // direct parent.
        FrameLayout parent = new FrameLayout(view.getContext());
        parent.addView(view);
        ancestor.addView(parent);
        // Only layout params are set on the ancestor; it is never measured or laid out here.
        ancestor.setLayoutParams(new LayoutParams(400, 1000));
        // width capped to 200, height to 200: the width binds
        assertEquals("200x100", measure(view, 600, EXACTLY, 600, EXACTLY));
        ancestor.setLayoutParams(new LayoutParams(1000, 400));
        // width capped to 500, height to 80: the height binds
        assertEquals("160x80", measure(view, 600, EXACTLY, 600, EXACTLY));
    }
}
