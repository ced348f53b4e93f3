package com.dranorex.fnddjtare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the program under Robolectric as its host: launches the launcher activity, lets it show
 * its playlist, prints the track titles on the screen and writes the screen to target/screen.png.
 * Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start() throws IOException
    {
        Host host = new Host();
        Audioplayer_Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();
        host.runUntil(() -> !AudioplayerActivityTest.shownTitles(activity).isEmpty()
                && activity.findViewById(R.id.panel).getVisibility() == View.GONE);
        System.out.println("Screen of " + activity.getString(R.string.app_name) + ":");
        for (String title : AudioplayerActivityTest.shownTitles(activity))
            System.out.println("  " + title);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
