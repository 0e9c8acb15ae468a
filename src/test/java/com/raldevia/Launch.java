/*
 * Runs the app from its launcher Intent without a device and reports where it ends up. start
 * follows each activity that the top one starts, until none starts within three seconds. It then
 * prints the visible text of the top activity and draws its window into a PNG.
 */
package com.raldevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldevia.codebase.SplashScreen;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (not a test): launches SplashScreen as Android does, builds each activity that the one
 * on top starts, then prints the activity on top with its visible text and saves target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppHost {

    @Test
    public void start() throws Exception {
        Activity top = launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        // Each launch replaces top, so the loop stops on the first activity that starts nothing
        // more.
        for (Intent next = following(top); next != null; next = following(top)) {
            top = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        StringBuilder text = new StringBuilder();
        // Walks the views depth-first, so the text comes out in layout order.
        collectText(top.getWindow().getDecorView(), text);
        System.out.println("On top: " + top.getClass().getSimpleName() + "\nVisible text:" + text);

        View decor = top.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels rather than an empty bitmap.
        decor.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /** The activity that the one on top starts within three seconds, or null. */
    private static Intent following(Activity top) {
        // Polls every 50 ms for up to 3000 ms; returning null ends the chain in start.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private static void collectText(View view, StringBuilder text) {
        // EditText and Button are TextViews too, so typed input and button labels are printed;
        // hidden or empty views are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
