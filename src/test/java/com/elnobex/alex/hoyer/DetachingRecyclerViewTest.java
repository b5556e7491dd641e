/*
 * Builds the main activity and checks that removing its list view from the parent clears the
 * adapter the list had while attached.
 */
package com.elnobex.alex.hoyer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void detachingDropsTheAdapter() throws Exception {
        new AppHost();
        Audio271328 activity = Robolectric.buildActivity(Audio271328.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
