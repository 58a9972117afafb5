/*
 * Base for a tree of event handlers. Each controller offers an event to its children in the order
 * they were added, stops at the first one that returns true, and passes cleanup down to every
 * child. Subclasses get the application object at construction, plus a helper that matches the
 * caller tag in an event's Bundle against a FilterValue.
 */
package com.rallerex.dumptruck.app.core.event;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.DTApplication;

import java.util.ArrayList;
import java.util.List;

public abstract class Controller {

    protected DTApplication mAppContext;

    private List<Controller> childControllers = new ArrayList<Controller>();

    protected Controller() {
        mAppContext = DTApplication.getInstance();
    }

    /**
     * Returns true as soon as a child handles the event, so later children never see it; with no
     * children it returns false.
     */
    public boolean onEvent(Event<?> event) {

        for (Controller controller : childControllers) {
            if (controller.onEvent(event)) {
                return true;
            }
        }

        return false;
    }

    public void addChild(Controller controller) {
        childControllers.add(controller);
    }

    public void removeChild(Controller controller) {
        childControllers.remove(controller);
    }

    protected boolean checkTemplateRequest(Event<Bundle> event, FilterValue filterTag) {
        // True only when the event carries a Bundle whose initiator-tag string names filterTag; a
        // null Bundle or a missing tag gives false.
        boolean filterSuccess = false;

        //check for filter information
        if (event.getData() != null) {
            String filterTagString = event.getData().getString(
                    EventParams.PARAM_CALL_INITIATOR_TAG);
            if (filterTagString != null) {
                FilterValue tag = FilterValue.valueOf(filterTagString);
                if (tag != null && tag == filterTag) {
                    filterSuccess = true;
                }
            }
        }

        return filterSuccess;
    }

    public void cleanup() {
        for (Controller controller : childControllers) {
            controller.cleanup();
        }
    }
}
