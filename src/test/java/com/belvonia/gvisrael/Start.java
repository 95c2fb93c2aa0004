/*
 * The start: runs the dialer as a user opens it, through Robolectric's real activity lifecycle
 * (create, start, resume), prints the texts on screen and writes target/screen.png. Not a test.
 * Usage: mvn -B -q test-compile exec:exec [-Dcallback=NUMBER]
 */
package com.belvonia.gvisrael;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Runs the nested Screen class through JUnitCore so that Robolectric's runner hosts it. main hands
 * an optional callback number over to it in the system property callback_number, and Screen adds
 * that to the launch intent as an extra. The process then exits with 0 on success and with 1 after
 * printing every failure trace.
 */
public class Start {
    public static void main(String[] args) {
        // An empty first argument is ignored, so the property stays unset and no extra is added.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("callback_number", args[0]);
        Result r = JUnitCore.runClasses(Screen.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test public void run() throws Exception {
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            String cb = System.getProperty("callback_number");
            if (cb != null) launch.putExtra("callback_number", cb);
            // visible() attaches the window so the decor view has a laid-out size for the bitmap
            // below.
            MainActivity a = Robolectric.buildActivity(MainActivity.class, launch)
                    .create().start().resume().visible().get();
            View root = a.getWindow().getDecorView();
            print(root);
            // Both sizes come from that layout, and Bitmap.createBitmap throws if either one is
            // zero.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        }

        private static void print(View v) {
            // A hidden or gone view cuts off its whole subtree, so children of an invisible group
            // are never printed.
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                System.out.println(((TextView) v).getText().toString().replace("\u200e", ""));
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
