/*
 * Checks that the Controller singleton keeps delivering an event when a listener removes itself
 * during that delivery. The listener added after it must still get that event, and only once.
 */
package com.rallerex.dumptruck.app.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.core.event.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    /**
     * A listener that unregisters itself on an event, as a screen that closes on it does; the
     * listener registered after it still gets that event.
     */
    @Test
    public void listenerLeavesOnAnEvent() {
        Controller controller = Controller.getInstance();
        List<EventType> received = new ArrayList<>();
        controller.addEventListener(new EventListener() {
            @Override
            public void onEventReceived(Event event) {
                // The test probes exactly this: removal during delivery, while the second listener
                // has yet to see this same event.
                controller.removeEventListener(this);
            }
        });
        controller.addEventListener(event -> received.add(event.getType()));

        controller.onCacheManagerEvent(new Event<>(EventType.TYPE_CM_FAVORITE));
        // Idling the main looper runs any dispatch posted there before the assertion looks at what
        // arrived.
        shadowOf(Looper.getMainLooper()).idle();
        // A single entry proves the second listener got the event exactly once and got nothing
        // else.
        assertEquals(Collections.singletonList(EventType.TYPE_CM_FAVORITE), received);
    }
}
