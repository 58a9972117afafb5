/*
 * Checks that the main controller accepts a favorite action aimed at the image viewer before any
 * image list exists, returning true without throwing.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerControllerTest {

    /** Favorite pressed on the image viewer before its image list has arrived: nothing to toggle. */
    @Test
    public void favoriteBeforeTheImageList() {
        Bundle data = new Bundle();
        // Only the current-detail-fragment entry is set. No image list or position is given.
        data.putString("param.current.detail.fragment", MainActivity.FragmentTag.FRAGMENT_TAG_IMAGE_VIEWER.getName());
        assertTrue(DTApplication.getInstance().getMainController()
                .onEvent(new Event<>(EventType.FAVORITE_ACTION_TRIGGERED, data)));
    }
}
