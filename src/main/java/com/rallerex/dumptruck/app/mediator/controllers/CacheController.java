/*
 * Links network-state events and remote file-operation events to background work and to browse
 * cache invalidation. Create, rename and delete requests each start a remote operation on the fast
 * network pool. The matching completion events turn into INVALIDATE_BROWSING_CACHE for the parent
 * folder of the old path, and also of the new path when one is given. BrowseController receives
 * these and drops the stale listings. A network-on event lets the cache manager process records
 * when a user URL is set, and a network-off event shows a toast.
 */
package com.rallerex.dumptruck.app.mediator.controllers;

import android.os.Bundle;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.MultiThreadPool;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.remoteops.CreateRemoteDirectory;
import com.rallerex.dumptruck.app.model.remoteops.DeleteRemoteResource;
import com.rallerex.dumptruck.app.model.remoteops.RenameRemoteResource;
import com.rallerex.dumptruck.app.util.Helper;

/**
 * The following class is a glue to bind cache management facilities to the user
 * interface
 */
public class CacheController extends Controller {

    /**
     * The return value reports whether the event was handled here, which keeps it from the
     * controllers after this one. It is true only for the three remote operations started here.
     */
    @Override
    public boolean onEvent(Event<?> anyEvent) {
        boolean handled = false;
        Event<Bundle> event;
        switch (anyEvent.getType()) {
            case NETWORK_ON:
                // Manage records only when a user URL is set
                if (!GlobalVariables.USER_URL.equals("")) {
                    // manageRecords runs while holding the cache manager's own lock, so it cannot
                    // overlap other code that holds the same lock.
                    synchronized (CacheManager.getInstance().getLock()) {
                        CacheManager.getInstance().manageRecords(null);
                    }
                }
                break;
            case NETWORK_OFF:
                Toast.makeText(DTApplication.getInstance(), R.string.network_not_available, Toast.LENGTH_LONG).show();
                break;
            case CREATE_DIRECTORY:
                event = (Event<Bundle>) anyEvent;
                String newFolderPath = event.getData().getString("param.remote.operation.path");
                MultiThreadPool.getThreadPoolExecutor(MultiThreadPool.ThreadPoolType.FAST_NETWORK_OPERATION).execute(new CreateRemoteDirectory(newFolderPath));
                handled = true;
                break;
            case RENAME_RESOURCE:
                event = (Event<Bundle>) anyEvent;
                String oldResourcePath = event.getData().getString("param.remote.operation.path");
                String newResourcePath = event.getData().getString("param.remote.operation.new.path");
                MultiThreadPool.getThreadPoolExecutor(MultiThreadPool.ThreadPoolType.FAST_NETWORK_OPERATION).execute(new RenameRemoteResource(oldResourcePath, newResourcePath));
                handled = true;
                break;
            case DELETE_RESOURCE:
                event = (Event<Bundle>) anyEvent;
                String resourcePathToDelete = event.getData().getString("param.remote.operation.path");
                MultiThreadPool.getThreadPoolExecutor(MultiThreadPool.ThreadPoolType.FAST_NETWORK_OPERATION).execute(new DeleteRemoteResource(resourcePathToDelete));
                handled = true;
                break;
            case RESOURCE_DELETED:
            case RESOURCE_RENAMED:
            case DIRECTORY_CREATED:
                event = (Event<Bundle>) anyEvent;
                String path = event.getData().getString("param.remote.operation.path");
                // Both parents are invalidated on a rename, so a move between folders refreshes
                // the source and the destination. A rename within one folder sends the same
                // invalidation twice. These completion events still return false.
                DTMessageManager.dispatchDataEvent(EventType.INVALIDATE_BROWSING_CACHE, "param.browse.new.path", Helper.getParentPath(path));
                String newPath = event.getData().getString("param.remote.operation.new.path");
                if (newPath != null) {
                    DTMessageManager.dispatchDataEvent(EventType.INVALIDATE_BROWSING_CACHE, "param.browse.new.path", Helper.getParentPath(newPath));
                }
                break;
            default:
                break;
        }
        return handled;
    }

}
