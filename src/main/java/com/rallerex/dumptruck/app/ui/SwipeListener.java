package com.rallerex.dumptruck.app.ui;

import android.view.View;

/*
* Callbacks for swipe gestures on a view.
*/
public interface SwipeListener {
    /**
     * Each callback receives the swiped view; the method name gives the direction.
     */
    void top2bottom(View v);

    void bottom2top(View v);

    void left2right(View v);

    void right2left(View v);
}
