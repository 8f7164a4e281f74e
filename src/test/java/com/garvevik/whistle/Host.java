/*
 * Lets tests run the app's services and screen on one thread. Each service class gets one lazily
 * built instance. Started intents are pulled from Robolectric's record and passed to
 * onStartCommand by hand, and bind requests are answered with binders fetched once at
 * construction. Every wait loops over idling the main looper, checking a condition and delivering
 * the next start, so worker threads can finish between loops.
 */
package com.garvevik.whistle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: runs one instance of each service, hands it every
 * intent the app starts and binds it for the app's bindService, and idles the main looper.
 * MediaPlayer is Robolectric's stand-in device, given half a second of sound for any source.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: the first lookup builds and creates the service, and later lookups
     * return the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Intents that are bound, compared by action, data, component and categories but not extras;
     * starts that match them are skipped.
     */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();
    private final List<ActivityController<Audio75027>> launched = new ArrayList<>();
    /**
     * Rises by one for each delivered intent, giving every onStartCommand call its own start id.
     */
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Both bound services are created here, so a screen a test launches binds to these same
        // instances.
        bindable(new Intent("com.garvevik.whistle.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Binds the service that intent names, as the app binds it.
     */
    private void bindable(Intent intent) {
        binds.add(new Intent.FilterComparison(intent));
        Service service = service(intent.getComponent().getClassName());
        // onBind runs once, and Robolectric hands that one binder to every matching bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    <S extends Service> S service(Class<S> type) {
        return type.cast(service(type.getName()));
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                // IntentService subclasses need buildIntentService; other services use
                // buildService.
                return IntentService.class.isAssignableFrom(type)
                        ? Robolectric.buildIntentService((Class<? extends IntentService>) type).create().get()
                        : Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                // An unknown class fails the test at once.
                throw new AssertionError(e);
            }
        });
    }

    ActivityController<Audio75027> launch() {
        ActivityController<Audio75027> controller = Robolectric.buildActivity(Audio75027.class).setup();
        launched.add(controller);
        settle();
        return controller;
    }

    /**
     * Closes the screens launched, so that none hears the next test's broadcasts: the broadcast
     * manager outlives a test.
     */
    void close() {
        for (ActivityController<Audio75027> controller : launched) {
            // Screens that a test has already destroyed are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Hands each started intent to its service and idles the main looper, until nothing has
     * happened for a while.
     */
    void settle() {
        // done never holds, so this returns after 300 ms with no started intent.
        runUntil(() -> false, 300);
    }

    /**
     * As settle, until done holds; fails after thirty seconds, time enough for a cold first run.
     */
    void runUntil(BooleanSupplier done) {
        // The quiet limit equals the deadline, so only done or the 30-second deadline ends this
        // wait.
        if (!runUntil(done, 30000)) {
            throw new AssertionError("timed out");
        }
    }

    private boolean runUntil(BooleanSupplier done, long quietMillis) {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Work posted to the main thread runs before done is checked, so results posted back
            // there count.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric records a bind as a start as well; Android starts no bound service.
            if ((intent != null) && !binds.contains(new Intent.FilterComparison(intent))) {
                // Delivering an intent resets the quiet timer.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                quietSince = System.currentTimeMillis();
            } else if (intent != null) {
                // A bind record is dropped without resetting the quiet timer, and the loop goes
                // straight on.
                continue;
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return false;
            } else {
                try {
                    // The 10 ms sleep gives worker threads and the HTTP server time to progress
                    // between polls.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return false;
    }
}
