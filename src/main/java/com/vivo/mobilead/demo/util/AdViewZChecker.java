/*
 * Walks the view tree under an activity's content frame and prints diagnostics to standard output
 * about whether an ad view may be hidden behind other rendering surfaces. The public entry point
 * prints the tree, checks for SurfaceView and TextureView instances, and reads the window's
 * hardware-acceleration flag. It then picks one candidate ad view and tests how much of it is on
 * screen. For a TextureView candidate it also samples pixel alpha and checks the surface. The
 * class keeps no state; every helper is a static depth-first recursion or a one-off probe, and
 * results are only printed, never returned.
 */
package com.vivo.mobilead.demo.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class AdViewZChecker {

    /**
     * Results go only to System.out; callers get nothing back, so the method suits manual
     * debugging rather than branching logic.
     */
    public static void checkUnitySurfaceConflict(Activity activity) {
        ViewGroup rootView = activity.findViewById(Window.ID_ANDROID_CONTENT);

        System.out.println("[AdViewZChecker] Checking View hierarchy under android.R.id.content...");

        // 打印整个视图结构
        printViewHierarchy(rootView, 0);

        // Check SurfaceView & TextureView presence
        boolean hasSurfaceView = findViewByType(rootView, SurfaceView.class);
        // Both searches stop at the first match anywhere in the tree, so they report presence
        // only, not count or position.
        boolean hasTextureView = findViewByType(rootView, TextureView.class);

        if (hasSurfaceView) {
            System.out.println("[AdViewZChecker] ⚠️ Detected SurfaceView. If it belongs to UnityPlayer, it may cover other views.");
        }
        if (hasTextureView) {
            System.out.println("[AdViewZChecker] ✅ TextureView detected. Normally safe unless blocked or fallback occurred.");
        }

        // Check hardware acceleration
        // 硬件加速标志位 WindowManager.LayoutParams#FLAG_HARDWARE_ACCELERATED
        boolean hardwareAccel = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
        System.out.println("[AdViewZChecker] Activity hardware acceleration: " + hardwareAccel);

        if (!hardwareAccel) {
            System.out.println("[AdViewZChecker] ❌ Activity does NOT have hardware acceleration. TextureView will not work correctly.");
        }

        // Check for UnityPlayer surface covering
        boolean isUnity = isUnityEnvironment(rootView);
        // This also comes out true whenever hasSurfaceView is true, because the helper accepts any
        // SurfaceView as Unity evidence.
        System.out.println("[AdViewZChecker] Is Unity environment: " + isUnity);

        // Check广告视图自身
        View adViewCandidate = findAdViewCandidate(rootView);
        if (adViewCandidate != null) {
            boolean isCovered = isViewCovered(adViewCandidate);
            System.out.println("[AdViewZChecker] Ad view likely covered by other views: " + isCovered);

            if (adViewCandidate instanceof TextureView) {
                TextureView tv = (TextureView) adViewCandidate;
                boolean isTransparent = isTextureViewTransparent(tv);
                System.out.println("[AdViewZChecker] Ad TextureView transparency (may indicate no video output): " + isTransparent);

                boolean isSurfaceAttached = isTextureViewAttached(tv);
                System.out.println("[AdViewZChecker] TextureView surface attached: " + isSurfaceAttached);
            }
        } else {
            System.out.println("[AdViewZChecker] Ad view not detected for coverage check.");
        }
    }

    // 递归打印 View 树结构
    private static void printViewHierarchy(View view, int depth) {
        // A char array starts filled with NUL characters, and each one becomes two spaces, so
        // depth 3 gives six spaces of indent.
        String indent = new String(new char[depth]).replace("\0", "  ");
        System.out.println("[AdViewZChecker] " + indent + view.getClass().getSimpleName());
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                printViewHierarchy(vg.getChildAt(i), depth + 1);
            }
        }
    }

    // 递归查找某种类型的View
    private static boolean findViewByType(View view, Class<?> clazz) {
        // The check covers subclasses too, so a GLSurfaceView counts as a SurfaceView.
        if (clazz.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (findViewByType(vg.getChildAt(i), clazz)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 判断 Unity 环境特征
    private static boolean isUnityEnvironment(View rootView) {
        // 简单判断是否有 SurfaceView，或 toString 中含 UnityPlayer
        if (rootView == null) return false;
        // Only the root's own toString is searched for the name; descendants are checked solely
        // for being SurfaceViews.
        return rootView.toString().toLowerCase().contains("unityplayer") || findViewByType(rootView, SurfaceView.class);
    }

    // 查找广告视图候选：第一个TextureView或类名含ad的可见View
    private static View findAdViewCandidate(View root) {
        if (root == null) return null;
        // The search is pre-order, so a parent is tested before its children. A TextureView is
        // accepted even when hidden, while a name match must be VISIBLE. Any lowercase simple name
        // containing "ad" qualifies, for example "Header".
        if (root instanceof TextureView) return root;
        if (root.getClass().getSimpleName().toLowerCase().contains("ad") && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View result = findAdViewCandidate(vg.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    // 判断View是否被完全覆盖或不可见
    private static boolean isViewCovered(View view) {
        Rect visibleRect = new Rect();
        // A false return means no part of the view is on screen, which is reported as covered.
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return true; // 不可见，可能被覆盖
        }
        // The global visible rect is also clipped by parents and screen edges, so a view that is
        // only scrolled or clipped counts as covered here.
        if (visibleRect.height() < view.getHeight() || visibleRect.width() < view.getWidth()) {
            return true; // 部分被遮挡，简单判断
        }
        return false;
    }

    // 简单判断TextureView是否透明（可能是没渲染内容），按约5x5网格采样像素的alpha值
    private static boolean isTextureViewTransparent(TextureView tv) {
        try {
            if (!tv.isAvailable()) {
                System.out.println("[AdViewZChecker] TextureView not available, can't read pixels.");
                return true;
            }
            Bitmap bmp = tv.getBitmap();
            if (bmp == null) {
                System.out.println("[AdViewZChecker] TextureView bitmap is null.");
                return true;
            }
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            // A 1080-pixel width gives stepX 216, which samples x at 0, 216, 432, 648 and 864. A
            // width under 5 gives a step of 1, so every column is sampled.
            int stepX = Math.max(1, width / 5);
            int stepY = Math.max(1, height / 5);
            int transparentPixels = 0;
            int sampledPixels = 0;
            for (int x = 0; x < width; x += stepX) {
                for (int y = 0; y < height; y += stepY) {
                    // Shifting the ARGB int right by 24 and masking with 0xff isolates the alpha
                    // byte.
                    int alpha = (bmp.getPixel(x, y) >> 24) & 0xff;
                    if (alpha < 10) {
                        transparentPixels++;
                    }
                    sampledPixels++;
                }
            }
            // The bitmap is recycled once sampling ends, so it must not be touched after this
            // line.
            bmp.recycle();
            // Returns true only when every sampled alpha is below 10. A zero-sized bitmap samples
            // nothing, so 0 equals 0 and it also counts as transparent.
            return transparentPixels == sampledPixels;
        } catch (Exception e) {
            System.out.println("[AdViewZChecker] Error checking TextureView transparency: " + e.getMessage());
            // Errors report not transparent, which is the opposite of the unavailable and
            // null-bitmap cases above.
            return false;
        }
    }

    // 判断TextureView的Surface是否成功附加
    private static boolean isTextureViewAttached(TextureView tv) {
        try {
            boolean available = tv.isAvailable();
            // The Surface exists only for this probe and is released right after isValid. Any
            // exception while building it makes the method print the message and return false.
            Surface surface = new Surface(tv.getSurfaceTexture());
            boolean valid = surface.isValid();
            surface.release();
            return available && valid;
        } catch (Exception e) {
            System.out.println("[AdViewZChecker] Error checking TextureView surface attachment: " + e.getMessage());
            return false;
        }
    }
}
