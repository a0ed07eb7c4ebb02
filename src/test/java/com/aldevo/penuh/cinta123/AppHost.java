/*
 * Services are created once per class and kept in running. deliver hands a start intent to the
 * matching service. settle switches between the main looper, pending started services and
 * IntentService worker loopers until none has work left, and destroys the services that stopped
 * themselves.
 */
package com.aldevo.penuh.cinta123;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: it runs the services that the app starts
 * (an IntentService on its own worker thread, until it stops itself), hands out the AudioService
 * binder, and runs the main thread until nothing is left to do. AsyncTasks run where they are
 * executed.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /**
     * One controller per service class; insertion order sets the order in which idleWorkers visits
     * them.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Grows by one with each delivered intent, so every start gets a new id.
     */
    private int startId;

    AppHost() {
        // doInBackground runs on the thread that calls execute, not on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset descriptors are named by their start offset, the same name that clip builds, so
        // the shadows can match them.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        audio = service(AudioService.class);
        // Binding to AudioService from anywhere in the app returns the binder of this same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
    }

    /** How the MediaPlayer and MediaMetadataRetriever shadows know an asset clip. */
    DataSource clip(String assetPath) throws IOException {
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(assetPath)) {
            return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
        }
    }

    /** The entry of a row's context menu that has the given title. */
    static MenuItem contextMenuItem(Activity screen, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ItemContextMenuListener) screen).onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        // No entry has that title.
        return null;
    }

    /** The launcher activities of the manifest, in its order. */
    List<Class<? extends Activity>> launcherActivities() throws ClassNotFoundException {
        // Limited to this package, so only the app's own launcher activities are listed.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<Class<? extends Activity>> screens = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            screens.add(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
        }
        return screens;
    }

    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        ActivityController<A> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        // The first request creates the service; later requests return the same instance.
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main thread and the started services until all is done. */
    void settle() {
        // At most 200 rounds. Each round idles the main looper, then delivers one started service
        // or, when none is pending, idles the workers. It returns once a round finds neither a
        // started intent nor a worker that stopped itself.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
            } else if (!idleWorkers()) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            // Flags are 0, and the service is created first if it is not running.
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets each IntentService finish its queue; one that stopped itself is destroyed. */
    private boolean idleWorkers() {
        boolean any = false;
        // Iterates over a copy because stopped services are removed from running inside the loop.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
            Service service = entry.getValue().get();
            if (service instanceof IntentService) {
                // Runs every message queued on the worker thread, that is, every intent the
                // service has been given.
                shadowOf(workerLooper((IntentService) service)).idle();
                if (shadowOf(service).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    running.remove(entry.getKey());
                    any = true;
                }
            }
        }
        return any;
    }

    static Looper workerLooper(IntentService service) {
        try {
            // The worker looper is read from a private IntentService field; a missing field fails
            // the test.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
