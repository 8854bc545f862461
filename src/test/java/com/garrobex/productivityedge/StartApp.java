/*
 * Boots the app with a data file and an optional first panel taken from system properties, then
 * dumps every window held by the window manager. Each window gets a text outline of its visible
 * views and is drawn onto one screen-sized PNG. The window list comes from Robolectric's shadow
 * window manager and sets both the printing and the drawing order. Native graphics mode lets the
 * bitmap receive real pixels.
 */
package com.garrobex.productivityedge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.Host;

/**
 * Starts the app under Robolectric as the device does (see README): -Dstart.data names the data
 * file of the stand-ins, -Dstart.panel a panel to open first. Prints each overlay window with the
 * text of its shown views and writes target/start[-panel].png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication()).prepare();
        // Defaults to the sample data, so a plain run needs no properties.
        String data = System.getProperty("start.data", "stubs/sample-data.json");
        host.load(new File(data)).boot();
        String panel = System.getProperty("start.panel", "");
        if (!panel.isEmpty()) {
            // the settings tab's description is capitalised; the other panels' are not
            new Screen(host).openPanel(panel.equalsIgnoreCase("settings") ? "Settings" : panel);
        }
        List<View> windows = windows();
        for (View window : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("window " + window.getClass().getSimpleName() + " type=" + lp.type
                    + " " + window.getWidth() + "x" + window.getHeight());
            print(window, "  ");
        }
        // E.g. start.panel=calendar writes target/start-calendar.png, and no panel writes
        // target/start.png.
        File png = new File("target/start" + (panel.isEmpty() ? "" : "-" + panel) + ".png");
        writePng(windows, png);
        System.out.println("picture: " + png.getAbsolutePath());
        host.shutdown();
    }

    static List<View> windows() {
        // The shadow of the app's window manager lists the views added as windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class))).getViews();
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views give their trimmed text, and image views give their content description in
        // brackets; other views print nothing, but their children are still walked.
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim()
                : view instanceof ImageView && view.getContentDescription() != null
                ? "[" + view.getContentDescription() + "]" : "";
        if (!text.isEmpty()) {
            System.out.println(indent + text.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the outline under each window is flat.
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void writePng(List<View> windows, File file) throws Exception {
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        for (View window : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            // Right gravity measures lp.x from the right edge: on a 1080-pixel screen, a 60-pixel
            // window with x 0 is drawn at 1020. Vertical gravity is not applied, and lp.y is used
            // as is.
            int x = (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
                    ? width - window.getWidth() - lp.x : lp.x;
            // Save and restore stop one window's translation from shifting the next.
            canvas.save();
            canvas.translate(x, lp.y);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
