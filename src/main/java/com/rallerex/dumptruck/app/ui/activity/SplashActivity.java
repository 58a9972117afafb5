/*
 * Shows the splash layout, then after 500 ms dispatches a LOGIN UI event unless the activity is
 * already finishing. The login result comes back through performNavigation. On LOGIN_COMPLETE it
 * opens the passcode screen or the main screen, on LOGIN_ERROR it opens the login screen, and in
 * both cases it finishes the splash. A public static flag is raised in onCreate and cleared in
 * onDestroy so other code can check whether the splash is alive. An inner view can decode a raw
 * GIF resource and loop it by redrawing itself.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.analytics.AnalyticsPage;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;

import java.io.InputStream;

/**
 * Display splash screen during application initialization.
 */
@AnalyticsPage(R.string.analytics_page_name_splash)
@MessageReceiverFilter(FilterValue.SPLASH)
public class SplashActivity extends DtActivity implements EventListener {

    /** Identifies if the activity is active */
    public static boolean isSplashActivityActive;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the delayed login is posted, so the flag is already true by the time any
        // login result can arrive.
        isSplashActivityActive = true;

        setContentView(R.layout.splash_screen);

        DTApplication.getInstance().postOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the login request when the user has left the splash during the 500 ms
                // wait.
                if (!isFinishing()) {
                    dispatchUiEvent(EventType.LOGIN, null);
                }
            }
        }, 500);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu options
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        isSplashActivityActive = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performNavigation(Event event) {
        Intent intent = new Intent();
        // Built for every event but handed on, as "extraIntent", only to the passcode or login
        // screen, so that screen can open the main screen once it is done.
        Intent launchableIntent = new Intent(this, MainActivity.class);

        switch (event.getType()) {
            case LOGIN_COMPLETE: {
                if (isPasscodeEnabled()) {
                    intent.setClass(this, PasscodeActivity.class);
                    intent.putExtra("extraIntent", launchableIntent);
                    // Raised before startActivity, so the passcode screen counts as active from
                    // the moment it is requested.
                    PasscodeActivity.isPasscodeActivityActive = true;
                } else {
                    intent.setClass(this, MainActivity.class);
                }
                break;
            }
            case LOGIN_ERROR: {
                intent.setClass(this, LoginActivity.class);
                intent.putExtra("extraIntent", launchableIntent);
                break;
            }
            // Any other event leaves the splash open and starts nothing.
            default:
                // Ignore other events
                return;
        }

        startActivity(intent);

        // Finishing after a login result removes the splash screen from the back stack, so Back
        // never returns to it.
        finish();
    }

    /**
     * Custom view for reading in, parsing, and playing our tiny GIF file.
     */
    @SuppressWarnings("UnusedDeclaration")
    private class GIFView extends View {

        InputStream is = null;
        Movie movie;
        /**
         * Uptime in milliseconds when the first frame was drawn; zero means the animation has not
         * started yet.
         */
        long moviestart;

        public GIFView(Context context) {
            super(context);
            is = context.getResources().openRawResource(R.drawable.spinner);
            movie = Movie.decodeStream(is);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            long now = SystemClock.uptimeMillis();

            if (moviestart == 0) { // first time
                moviestart = now;
            }

            // Elapsed time wraps at the GIF duration so the animation loops; for example, 2500 ms
            // elapsed with a 1000 ms GIF draws the frame at 500 ms.
            int relTime = (int) ((now - moviestart) % movie.duration());
            movie.setTime(relTime);
            long windowHeight = getHeight() - 40;
            // The top edge is 85% of the height less 40 px; for example, a 1000 px view gives 960
            // and then 816 px. The left edge is 20 px left of the horizontal centre.
            long displayHeight = (85 * windowHeight) / 100;
            movie.draw(canvas, getWidth() / 2 - 20, displayHeight);
            // Invalidating inside onDraw schedules the next frame, which keeps the animation
            // running.
            invalidate();
        }
    }
}
