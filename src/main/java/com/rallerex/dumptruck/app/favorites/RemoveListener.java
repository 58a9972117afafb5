/*
 * Callback told which entry, by int, is to be removed.
 */
package com.rallerex.dumptruck.app.favorites;

public interface RemoveListener {
    public void onRemove(int which);
}
