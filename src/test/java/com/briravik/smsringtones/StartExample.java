/*
 * Native graphics mode lets root.draw put real pixels into each bitmap, and a line is printed for
 * every screen reached so a run can be followed in the console.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app as the launcher does, goes through every tab, and writes a PNG of each screen
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void startsAndShowsEveryTab() throws IOException {
        Activity splash = host.launchSplash();
        snap(splash, "splash");
        System.out.println("reached " + splash.getClass().getSimpleName());

        // Nine seconds covers the splash timer, so MainActivity is already the next started
        // activity.
        host.idle(Duration.ofSeconds(9));
        MainActivity main = (MainActivity) host.startNext(splash);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            // One second per tab lets the selected page settle before it is drawn.
            host.idle(Duration.ofSeconds(1));
            snap(main, "tab" + i);
            System.out.println("reached MainActivity, tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        // The loop follows whatever count the layout has; the count of six is checked only after
        // every tab is captured.
        assertEquals(6, tabs.getTabCount());
    }

    private static void snap(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored because an existing directory also returns false.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
