package com.elnobex.alex.hoyer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * An implementation of {@link RecyclerView} that detaches its {@link RecyclerView.Adapter} when the
 * view is detached.
 */
public class DetachingRecyclerView extends RecyclerView  {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles the current views and drops the adapter on detach. Nothing restores it on
        // reattach, so the owner must set an adapter again.
        this.swapAdapter(null, true);
    }
}
