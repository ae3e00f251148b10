/*
 * Runs under JUnitCore from main, which prints each failure's trace and exits with 1 on any
 * failure and 0 otherwise. The single test drives AppHost: each run launches and captures the
 * welcome activity, grants its request and idles 3 s. It then loops on follow, idling 1.5 s before
 * capturing each activity started. show prints the visible texts depth first and saves a numbered
 * PNG. A dialog is captured only once, tracked through printed.
 */
package com.seltevo.vkeeper.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seltevo.vkeeper.Config;
import com.seltevo.vkeeper.PortalAndroidClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs the manifest's launcher activity under Robolectric twice, as a
 * user starting the app for the first time and then again. It grants the storage permission that
 * the welcome screen asks for, lets its 3 s pass, follows each activity that is started, writes a
 * PNG of each screen to target/screens/ and prints the texts shown. -Dvkeeper.variant=portal
 * picks the portal variant, and -Dvkeeper.detect its captive-portal detect address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The directory can be overridden with -Dvkeeper.screens; start creates it with mkdirs when it
     * is missing.
     */
    private final File screens = new File(System.getProperty("vkeeper.screens", "target/screens"));
    /**
     * Counts the PNGs written over both runs, so the file names sort in capture order.
     */
    private int shot;
    /**
     * The dialog captured last, so a dialog still showing on a later screen is not captured again.
     */
    private Dialog printed;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        // These static switches are set before AppHost is built and the app is launched, so the
        // first activity already sees the chosen variant. Without -Dvkeeper.detect, DETECT_URL
        // keeps its own value.
        Config.vpn_portal_flag = "portal".equals(System.getProperty("vkeeper.variant"));
        PortalAndroidClient.DETECT_URL = System.getProperty("vkeeper.detect", PortalAndroidClient.DETECT_URL);
        screens.mkdirs();
        AppHost host = new AppHost();
        for (int run = 1; run <= 2; run++) {
            System.out.println("=== start " + run);
            Activity welcome = host.launch();
            show(welcome);
            host.grantAsked(welcome);
            host.idle(3000);
            Activity next;
            // follow returns null once the app has started no further activity, which ends this
            // run.
            while ((next = host.follow()) != null) {
                host.idle(1500);
                show(next);
            }
        }
    }

    private void show(Activity activity) throws IOException {
        String name = activity.getClass().getSimpleName();
        System.out.println("--- " + name);
        View root = activity.getWindow().getDecorView();
        print(root);
        write(root, name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != printed) {
            printed = dialog;
            System.out.println("--- dialog");
            print(dialog.getWindow().getDecorView());
            write(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText shows its hint, so the output lists the prompts of empty fields.
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private void write(View root, String name) throws IOException {
        // A view that has not been laid out has zero size, and Bitmap.createBitmap rejects a zero
        // width or height, so such a view is skipped and uses no number.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // ++shot numbers files from 01, and %02d pads the number, so the 10th capture of
        // TabActivity becomes 10-TabActivity.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [" + file + "]");
    }
}
