/*
 * main hands the nested Launch class to JUnit, prints the stack trace of each failure and exits
 * with 0 on success and 1 otherwise. Launch opens the launcher on a phone-sized xhdpi screen and
 * registers a 1000 ms media entry for every track URL of every player. It then walks the window's
 * views for visible text and draws the decor view into a bitmap, which it saves as a PNG.
 */
package com.prilato.dragonball;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a user would: Robolectric stands in for the device and this class does the
 * host's part. It launches the launcher, prints the texts on its screen and writes a picture of it
 * to target/launcher.png.
 */
public class Start
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes the canvas draw real pixels, so the saved image shows the
     * rendered screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch
    {
        @Test
        public void launch() throws IOException
        {
            // the device's media: every track of every player can be played
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (Class<?> player : MainActivity.PLAYERS)
            {
                String id = PlayerHost.idOf(player);
                // Each player's track URLs come from its files_<id> string array.
                int files = launcher.getResources().getIdentifier("files_" + id, "array", launcher.getPackageName());
                for (String url : launcher.getResources().getStringArray(files))
                {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
                }
            }
            View screen = launcher.getWindow().getDecorView();
            printTexts(screen);
            // The bitmap takes the decor view's size, which exists because setup() has already
            // laid out the window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist; otherwise opening the file throws an
            // IOException and fails the test.
            try (FileOutputStream out = new FileOutputStream("target/launcher.png"))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/launcher.png");
        }

        private static void printTexts(View view)
        {
            // Walks the tree depth-first and prints only shown TextViews with text, which includes
            // buttons because they extend TextView.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
