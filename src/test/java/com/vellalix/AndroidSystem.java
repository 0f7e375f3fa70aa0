/*
 * A test harness that stands in for Android's service scheduling under Robolectric. Services are
 * created lazily, once per class, and kept in a map, so starts and binds reach the same instance.
 * run alternates between draining the main looper and delivering queued start intents until both
 * are empty; await repeats run until a condition holds or ten seconds pass. A service must be made
 * bindable before the client calls bindService, so the shadow has a binder to return.
 */
package com.vellalix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the system's part, which Robolectric leaves out. External storage is mounted; the
 * services that the app starts run as Android runs them, one instance a class, and a client can
 * bind those made bindable; the main looper is idled.
 */
final class AndroidSystem {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Class<?>> bindable = new HashSet<>();
    /**
     * Incremented for each delivered start, so onStartCommand sees ids 1, 2, 3 and so on.
     */
    private int startId;

    AndroidSystem() {
        // Code that checks Environment.getExternalStorageState, such as StorageUtils.isAvailable,
        // then sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // create() runs onCreate only when the class is first needed; later calls return the same
        // instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /**
     * A client's bindService(new Intent(context, type), ...) gets the service's binder.
     */
    <T extends Service> T bindable(Class<T> type) {
        Intent intent = new Intent(app, type);
        // The binder comes from the service's own onBind, so the client gets what the service
        // hands out.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service(type).onBind(intent));
        bindable.add(type);
        return service(type);
    }

    /**
     * Idles the main looper and runs the started services until nothing is left to do.
     */
    void run() {
        do {
            // Idling runs posted main-thread work such as local broadcasts, and that work can
            // start more services, hence the loop.
            shadowOf(Looper.getMainLooper()).idle();
        } while (startNext());
    }

    private boolean startNext() {
        // getNextStartedService removes the intent from the queue, so each start is delivered
        // once.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) return false;
        try {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric records a bind's intent among the started ones too.
            if (!bindable.contains(type) || !intent.filterEquals(new Intent(app, type))) {
                // Reached for every intent except a bindable class's plain bind intent; one with
                // an action or data, even to the same class, differs under filterEquals (which
                // ignores extras) and is delivered.
                services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // True means an intent was taken, so run idles the looper again.
        return true;
    }

    /**
     * Runs until the condition holds: services work on threads of their own.
     */
    void await(BooleanSupplier condition) {
        // A ten-second deadline from the first call.
        long end = System.currentTimeMillis() + 10_000;
        // run happens once before the first check and again after every 10 ms sleep, so results
        // posted from service threads in between are delivered.
        for (run(); !condition.getAsBoolean(); run()) {
            // fail throws an AssertionError, which ends the test.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
