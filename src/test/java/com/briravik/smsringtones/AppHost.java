package com.briravik.smsringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;


import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part, played for Robolectric: it runs the startup provider, knows the app's raw
 * sounds, starts the activities that the app asks for and lets time pass. No app code is here.
 */
public class AppHost extends ExternalResource {
    final List<MediaPlayer> players = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        // androidx.startup keeps its initializer for the whole sandbox; a new app gets a new one.
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Closes every activity, so the process lifecycle ends stopped as on a real device. */
    @Override
    protected void after() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        idle(Duration.ofSeconds(1));
    }

    Context app() {
        return RuntimeEnvironment.getApplication();
    }

    <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /** The launcher's start: the splash, then the MainActivity that it opens. */
    MainActivity startApp() {
        Activity splash = launch(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        idle(Duration.ofSeconds(9));
        return (MainActivity) startNext(splash);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user does on the system's "modify system settings" screen. */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The raw sound of the last player created, and whether it plays. */
    String lastSound() {
        ShadowMediaPlayer shadow = shadowOf(players.get(players.size() - 1));
        return shadow.getSourceResId() != 0
                ? app().getResources().getResourceEntryName(shadow.getSourceResId())
                : shadow.getSourceUri().getLastPathSegment();
    }

    boolean lastPlays() {
        return shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }
}
