/*
 * Walks every launcher activity that AppHost reports and uses one host for all of them. For each
 * screen it launches the activity and makes it visible, lets pending work run, and prints the
 * title and row texts. It then draws the window's decor view into an ARGB bitmap and writes that
 * bitmap as a PNG.
 */
package com.aldevo.penuh.cinta123;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android would, here in Robolectric: opens each launcher screen of the manifest,
 * prints its title and the rows it lists, and saves a picture of it as target/&lt;screen&gt;.png.
 * Run it with the README's start command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void openEachLauncherScreen() throws Exception {
        AppHost host = new AppHost();
        for (Class<? extends Activity> screen : host.launcherActivities()) {
            Activity activity = host.launch(screen).visible().get();
            host.settle();
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // getChildCount counts only the rows laid out as views, so rows scrolled off screen
            // are not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
                System.out.println("   " + (i + 1) + ". " + title.getText());
            }
            View root = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view, so the screen has to be visible and
            // settled first; createBitmap throws if the width or height is zero.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The target directory must already exist, or the FileOutputStream constructor throws.
            File file = new File("target", screen.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file);
        }
    }
}
