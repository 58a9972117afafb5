package com.rallerex.dumptruck.app.ui.login_layout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Root layout of the login screen that tells a listener when the soft keyboard comes up and when
 * it goes away, so the screen can keep the login button in view above the keyboard.
 * The keyboard counts as shown while it covers more than a quarter of the window.
 */
public class LoginLayout extends LinearLayout {

    /**
     * Told once per change of the keyboard's state.
     */
    public interface SoftKeyboardShowListner {
        void onShowSoftKeyboard();

        void onHideSoftKeyboard();
    }

    private SoftKeyboardShowListner softKeyboardShowListner;
    private boolean isSoftKeyboardShown;
    private final Rect visibleFrame = new Rect();

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    checkSoftKeyboard();
                }
            };

    public LoginLayout(Context context) {
        super(context);
    }

    public LoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSoftKeyboardShowListner(SoftKeyboardShowListner listener) {
        this.softKeyboardShowListner = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * Compares the part of the window left visible with the whole window: the keyboard takes the
     * difference (with the system bars, which stay well under a quarter).
     */
    private void checkSoftKeyboard() {
        View root = getRootView();
        int windowHeight = root.getHeight();
        if (windowHeight <= 0) {
            return;
        }
        getWindowVisibleDisplayFrame(visibleFrame);
        int covered = windowHeight - visibleFrame.height();
        boolean shown = visibleFrame.height() > 0 && covered > windowHeight / 4;
        if (shown != isSoftKeyboardShown) {
            isSoftKeyboardShown = shown;
            if (softKeyboardShowListner != null) {
                if (shown) {
                    softKeyboardShowListner.onShowSoftKeyboard();
                } else {
                    softKeyboardShowListner.onHideSoftKeyboard();
                }
            }
        }
    }
}
