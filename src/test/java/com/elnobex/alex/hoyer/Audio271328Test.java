package com.elnobex.alex.hoyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    @Test
    public void startShowsTheShippedPlaylist() throws Exception {
        AppHost host = new AppHost();
        Audio271328 activity = Robolectric.buildActivity(Audio271328.class).setup().get();
        host.runStarted();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        AppHost.idleUntil(() -> list.getChildCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        ImageView header = (ImageView) activity.findViewById(R.id.header);
        assertTrue(AppHost.idleUntil(() -> header.getDrawable() != null));
        Drawable d = header.getDrawable();
        System.out.println("config " + ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) d).getBitmap().getConfig());
    }
}
