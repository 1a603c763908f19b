package com.briravik.smsringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.google.android.material.tabs.TabLayout;


import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part, played for Robolectric: it runs the startup provider, has a media store and
 * contacts, knows the app's raw sounds, starts the activities that the app asks for and lets time
 * pass. No app code is here.
 */
public class AppHost extends ExternalResource {
    /**
     * Every player created during the test, in creation order. last() is the newest one.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        // androidx.startup keeps its initializer for the whole sandbox; a new app gets a new one.
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        // Cleared before the provider is set up, so it builds a new initializer for this test's
        // application.
        initializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class);
        // One provider class serves both authorities. Each is its own instance with its own
        // database.
        Robolectric.buildContentProvider(HostProvider.class).create(MediaStore.AUTHORITY);
        Robolectric.buildContentProvider(HostProvider.class).create(ContactsContract.AUTHORITY);
        // Every source reports 300 ms of length and no preparation delay, so idling past 300 ms
        // ends a single play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Writing settings starts out denied. Tests grant it with allowWriteSettings(true).
        allowWriteSettings(false);
    }

    /** Closes every activity, so the process lifecycle ends stopped as on a real device. */
    @Override
    protected void after() {
        // Newest first, as a back stack unwinds.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            // Skips activities that close() or the app has already destroyed.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Lets the lifecycle's posted and delayed work run.
        idle(Duration.ofSeconds(1));
    }

    /** The user leaves the activity for good: it is paused, stopped and destroyed. */
    void close(Activity activity) {
        // The controller stays in the list, and after() skips it as destroyed.
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
    }

    Context app() {
        return RuntimeEnvironment.getApplication();
    }

    <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        controllers.add(controller);
        // setup() takes the activity through create, start and resume, and makes it visible.
        return controller.setup().get();
    }

    /** The launcher's start of the manifest's launcher activity. */
    Activity launchSplash() {
        return launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The launcher's start: the splash, then the MainActivity that it opens. */
    MainActivity startApp() {
        Activity splash = launchSplash();
        // Nine seconds of main-looper time are taken to cover the splash's wait before it starts
        // MainActivity.
        idle(Duration.ofSeconds(9));
        return (MainActivity) startNext(splash);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    Activity startNext(Activity from) {
        // The result is discarded. The call only takes the for-result record off its queue.
        shadowOf(from).getNextStartedActivityForResult();
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            // Needs an explicit intent. For an implicit one, getComponent() is null.
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main thread run, as the app's own threads post to it, until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries with 10 ms sleeps: about 5 seconds of real time before failing.
        for (int tries = 0; tries < 500; tries++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // A real sleep, because the app's other threads run on real time, not on the paused
            // looper clock.
            Thread.sleep(10);
        }
        throw new AssertionError("the app did not get there");
    }

    /** Taps a tab and returns its page. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T showTab(MainActivity main, int position) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(position).select();
        idle();
        // FragmentStateAdapter tags each page "f" plus its item id, which by default is its
        // position.
        return (T) main.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** Taps the gear icon of a row on All sounds and returns the "save as" dialog. */
    Dialog openSaveAs(MainActivity main, int row) {
        Fragment allSounds = showTab(main, 0);
        ListView list = allSounds.requireView().findViewById(R.id.listView);
        // List children count from the first visible row, so the row is shifted by it.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.gearIcon).performClick();
        idle();
        // The "save as" dialog lives in the sound list's child fragment manager under this tag.
        return ((DialogFragment) allSounds.getChildFragmentManager().findFragmentByTag("customDialog")).getDialog();
    }

    void idle(Duration duration) {
        // Moves the paused main-looper clock forward and runs each task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    void idle() {
        // Runs only the tasks already due. The clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user does on the system's "modify system settings" screen. */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The raw sound of the last player created, whether it plays and whether it loops. */
    String lastSound() {
        ShadowMediaPlayer shadow = shadowOf(last());
        // A player is made from a resource id or from a Uri. An id of 0 means it came from a Uri.
        return shadow.getSourceResId() != 0
                ? app().getResources().getResourceEntryName(shadow.getSourceResId())
                : shadow.getSourceUri().getLastPathSegment();
    }

    boolean lastPlays() {
        return shadowOf(last()).getState() == ShadowMediaPlayer.State.STARTED;
    }

    boolean lastLoops() {
        return last().isLooping();
    }

    private MediaPlayer last() {
        // Throws when no player has been created yet.
        return players.get(players.size() - 1);
    }
}
