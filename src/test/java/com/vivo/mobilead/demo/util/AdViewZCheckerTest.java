/*
 * Tests AdViewZChecker.checkUnitySurfaceConflict by building view trees in a Robolectric activity
 * and reading back what the checker prints. Each test passes its content view to check. check lays
 * the whole window out at 1080x1920 pixels, captures System.out while the checker runs and returns
 * that text. Matches end with a newline to pin the whole value, so "true" cannot match a longer
 * line. setUp runs before every test, so each test starts with hardware acceleration on unless it
 * clears it.
 */
package com.vivo.mobilead.demo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.vivo.mobilead.demo.util.UnityScreenExample.BannerAdView;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi") // a 1080x1920 pixel screen
public class AdViewZCheckerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window whose
        // decor view check can lay out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set here so the acceleration line reads true by default;
        // warnsWhenHardwareAccelerationIsCleared clears it again.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Test
    public void reportsUnityScreenWithUncoveredAdView() {
        FrameLayout content = new FrameLayout(activity);
        content.addView(new SurfaceView(activity));
        content.addView(new TextView(activity));
        // The banner is added last, so the FrameLayout draws it above the SurfaceView and the
        // label, and 300x100 at the bottom fits inside the screen; the "covered: false" line below
        // relies on both.
        content.addView(new BannerAdView(activity), new FrameLayout.LayoutParams(300, 100, Gravity.BOTTOM));

        String report = check(content);

        assertTrue(report, report.contains("[AdViewZChecker]   FrameLayout\n[AdViewZChecker]     SurfaceView\n"
                + "[AdViewZChecker]     TextView\n[AdViewZChecker]     BannerAdView\n"));
        assertTrue(report, report.contains("Detected SurfaceView"));
        assertFalse(report, report.contains("TextureView detected"));
        assertTrue(report, report.contains("Activity hardware acceleration: true\n"));
        assertTrue(report, report.contains("Is Unity environment: true\n"));
        assertTrue(report, report.contains("Ad view likely covered by other views: false\n"));
    }

    @Test
    public void reportsScreenWithoutAdView() {
        FrameLayout content = new FrameLayout(activity);
        content.addView(new TextView(activity));

        String report = check(content);

        assertFalse(report, report.contains("Detected SurfaceView"));
        assertTrue(report, report.contains("Is Unity environment: false\n"));
        assertTrue(report, report.contains("Ad view not detected for coverage check.\n"));
    }

    @Test
    public void warnsWhenHardwareAccelerationIsCleared() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        String report = check(new FrameLayout(activity));

        assertTrue(report, report.contains("Activity hardware acceleration: false\n"));
        assertTrue(report, report.contains("does NOT have hardware acceleration"));
    }

    @Test
    public void adViewClippedByScreenEdgeCountsAsCovered() {
        // An ad fully on screen reports false: see reportsUnityScreenWithUncoveredAdView.
        FrameLayout clipped = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, 100);
        params.leftMargin = 900; // 900 + 300 runs past the 1080 pixel wide screen
        clipped.addView(new BannerAdView(activity), params);
        String report = check(clipped);
        // The right edge at 900 + 300 = 1200 lies 120 pixels past the screen, and that clipped
        // strip alone is expected to make the ad count as covered.
        assertTrue(report, report.contains("Ad view likely covered by other views: true\n"));
    }

    @Test
    public void textureViewAdIsAttachedOnlyOnceGivenASurfaceTexture() {
        TextureView bare = new TextureView(activity);
        // This TextureView never gets a SurfaceTexture, so the pixel, transparency and attachment
        // lines below all take their unavailable branch.
        String report = check(bare);
        assertTrue(report, report.contains("TextureView detected"));
        assertTrue(report, report.contains("TextureView not available, can't read pixels.\n"));
        assertTrue(report, report.contains("Ad TextureView transparency (may indicate no video output): true\n"));
        assertTrue(report, report.contains("Error checking TextureView surface attachment"));
        assertTrue(report, report.contains("TextureView surface attached: false\n"));

        TextureView withTexture = new TextureView(activity);
        // Supplying a SurfaceTexture is the only change from the first view, so this alone turns
        // the attachment line to true and removes the error.
        withTexture.setSurfaceTexture(new SurfaceTexture(0));
        report = check(withTexture);
        assertFalse(report, report.contains("Error checking TextureView surface attachment"));
        assertTrue(report, report.contains("TextureView surface attached: true\n"));
    }

    /** Shows the content, lays the window out to fill the screen and returns what the checker prints. */
    private String check(View content) {
        activity.setContentView(content);
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor to the full screen; without measure and layout every view
        // would keep zero bounds, and the clipped case could not differ from the on-screen one.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the finally block restores the
        // real stream even if the checker throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            AdViewZChecker.checkUnitySurfaceConflict(activity);
        } finally {
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
