package com.rallerex.dumptruck.app.ui.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.rallerex.dumptruck.app.ui.SwipeListener;

/**
 * Image view of the image viewer. A fling is reported to the SwipeListener by its direction, and
 * a single tap runs the click listener.
 */
public class CustomImageView extends ImageView {
    /**
     * A fling shorter than this (in dp) along its main axis is not a swipe.
     */
    private static final int MIN_SWIPE_DISTANCE_DP = 50;

    private SwipeListener swipeListener;
    private GestureDetector gestureDetector;
    private int minSwipeDistancePx;

    public CustomImageView(Context context) {
        super(context);
        init(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        minSwipeDistancePx = (int) (MIN_SWIPE_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture so the later events of it arrive here.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return e1 != null && onSwipe(e2.getX() - e1.getX(), e2.getY() - e1.getY());
            }
        });
    }

    /**
     * @param listener told about swipes on this view, or null to ignore them
     */
    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    /**
     * The longer axis of the movement decides the direction.
     */
    private boolean onSwipe(float dx, float dy) {
        if (swipeListener == null) {
            return false;
        }
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (Math.abs(dx) < minSwipeDistancePx) {
                return false;
            }
            if (dx > 0) {
                swipeListener.left2right(this);
            } else {
                swipeListener.right2left(this);
            }
        } else {
            if (Math.abs(dy) < minSwipeDistancePx) {
                return false;
            }
            if (dy > 0) {
                swipeListener.top2bottom(this);
            } else {
                swipeListener.bottom2top(this);
            }
        }
        return true;
    }

    /**
     * Every touch goes to the gesture detector only, so the end of a swipe is not also taken as
     * a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
