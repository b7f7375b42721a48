/*
 * Launches the app as the launcher would, with the stub server running, then follows each activity
 * a screen starts until no started intent with a component remains, and reports the last screen.
 * The report has three parts: the activity's class, a parent-first dump of its visible text views
 * and its clickable views that carry an id, and a PNG of its decor view drawn at the configured
 * 360×640 dp size. The NATIVE graphics mode is what lets the drawing produce real pixels.
 */
package com.bramelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start (README): the host's part only. With the stand-in server running, it starts the app in
 * Robolectric as the manifest's launcher intent would, follows the screens it opens, and shows the
 * one that comes up: its activity, the texts and controls on it, and a PNG (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // setup() runs create, start and resume, so the splash screen has already started whatever
        // comes next when the loop below reads it.
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, TestSupport.launchIntent()).setup().get();
        // A permission request is started too, with no component: the screen stays.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null
                && next.getComponent() != null; ) {
            // The started intent names its target by class name; asSubclass throws
            // ClassCastException if that class is not an Activity. Each built activity replaces
            // the last, so the loop ends on the screen where the chain stops.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        // Runs pending main-looper work so that the screen's posted updates are in its views
        // before they are printed and drawn.
        TestSupport.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(root);
        // The decor view was measured and laid out during setup, so its width and height follow
        // the qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, because the
        // return comes before the recursion.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so they print their text and hint here.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (hint: " + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + hint);
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
