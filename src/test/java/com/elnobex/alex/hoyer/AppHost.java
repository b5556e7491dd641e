/*
 * Test host that stands in for Android's service dispatch. It keeps one created instance per
 * service class and wires AudioCacheService's binder so binding returns that same instance.
 * Started intents are pulled from the shadow application and handed to their service on the test
 * thread. The main looper is drained after each intent, so the broadcasts they post arrive before
 * the caller continues.
 */
package com.elnobex.alex.hoyer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: plays Android's part for the services the app starts. Each started intent goes to
 * one running instance of its service, on the test's thread (an IntentService's onHandleIntent is
 * called directly), and the main looper runs the broadcasts that follow.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class, created on first use and kept for the host's lifetime, so service
     * state carries over between intents.
     */
    final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    final AudioCacheService cache;

    AppHost() throws Exception {
        // Must run before any service is created, so that service's receivers register with the
        // new manager.
        freshBroadcasts();
        cache = (AudioCacheService) service(AudioCacheService.class);
        // Makes bindService for AudioCacheService return this instance's binder, so bound clients
        // and delivered intents share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    Service service(Class<?> type) {
        Service service = running.get(type);
        if (service == null) {
            // create() runs onCreate once; later intents reuse the instance without re-creating
            // it.
            service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            running.put(type, service);
        }
        return service;
    }

    /**
     * Hands one intent to its service and runs the main looper.
     */
    void deliver(Intent intent) throws Exception {
        // Needs an explicit component; the class is loaded from its name.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = service(type);
        if (service instanceof IntentService) {
            // getDeclaredMethod searches only this exact class, so the service class must declare
            // onHandleIntent itself.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // Every delivery uses flags 0 and startId 1.
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    /**
     * Delivers every started intent, including those started while delivering, except those for
     * the skipped service types; returns how many were delivered.
     */
    int runStarted(Class<?>... skipped) throws Exception {
        int delivered = 0;
        // Idling first queues intents started by main-looper work that is already pending.
        idle();
        // The queue is re-read on each pass, so intents started during a delivery are handled too;
        // skipped intents are consumed, not requeued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            boolean skip = false;
            for (Class<?> type : skipped)
                skip |= type.getName().equals(intent.getComponent().getClassName());
            if (!skip) {
                deliver(intent);
                delivered++;
            }
        }
        return delivered;
    }

    /**
     * A new LocalBroadcastManager: the support library's singleton outlives Robolectric's reset,
     * with the receivers of earlier tests' services and activities.
     */
    static void freshBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static cleared, the next getInstance builds a new manager with no receivers.
        instance.set(null, null);
    }

    static void idle() {
        // Runs only main-looper tasks that are already due, then returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds.
     */
    static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Uses a wall-clock deadline; the sleep lets background threads progress between idles.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a condition that became true at the deadline still passes.
        return condition.call();
    }
}
