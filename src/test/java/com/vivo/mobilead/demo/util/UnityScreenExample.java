/*
 * Drives the checker the way an app would. UnityGameActivity builds its screen in onCreate, and
 * Robolectric runs that activity up to resumed. printReport then passes the activity to the
 * checker, whose output goes to standard output to be read by eye.
 */
package com.vivo.mobilead.demo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The calling app's part, with Robolectric as the Android device: a Unity-like game screen (its
 * SurfaceView with a score label over it) and a banner ad at the bottom, then one check that
 * prints the report. Run alone with {@code mvn -B test -Dtest=UnityScreenExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScreenExample {

    /** Stands for the ad SDK's banner: the checker finds it by the "ad" in its class name. */
    public static class BannerAdView extends View {
        public BannerAdView(Context context) {
            super(context);
        }
    }

    public static class UnityGameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            content.addView(new SurfaceView(this));
            TextView score = new TextView(this);
            score.setText("Score: 0");
            content.addView(score);
            // Added last so it is drawn above the game surface and the score label, at 320x50 and
            // anchored to the bottom edge.
            content.addView(new BannerAdView(this), new FrameLayout.LayoutParams(320, 50, Gravity.BOTTOM));
            setContentView(content);
        }
    }

    @Test
    public void printReport() {
        Activity activity = Robolectric.buildActivity(UnityGameActivity.class).setup().get();
        // No assertion follows, so this test fails only if the checker throws.
        AdViewZChecker.checkUnitySurfaceConflict(activity);
    }
}
