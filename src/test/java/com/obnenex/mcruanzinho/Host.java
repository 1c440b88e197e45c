package com.obnenex.mcruanzinho;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests (and in StartApp): Robolectric only records the services that the app starts and
 * binds; this runs them. A started service is created on its first intent and gets each intent through
 * onStartCommand; an IntentService is destroyed when it has stopped itself. A service is bindable once it runs.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    private static Application app;

    private Host() {
    }

    /** Starts a test as a new process would: the broadcast receivers of the last test's screens and services are gone. */
    public static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of a service, created (and made bindable) when it is not running. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> serviceClass) {
        if (app != RuntimeEnvironment.getApplication()) {   // a new test: forget the last test's services
            app = RuntimeEnvironment.getApplication();
            services.clear();
            lastStartIds.clear();
        }
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, null).create();
            services.put(serviceClass.getName(), controller);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                    controller.get().onBind(new Intent(app, serviceClass)));
        }
        return (T) controller.get();
    }

    /** Delivers every service intent that the app has started, and idles the loopers, until nothing is left. */
    public static void run() {
        runUntil(null);
    }

    /**
     * Runs services and loopers until the condition holds (without one: until nothing is left), for at most ten
     * seconds of real time. As on a device, the main thread does not wait for a service thread's running job: a
     * service that the app starts meanwhile (a CANCEL, say) gets its intent at once.
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (int i = 0; i < 10000; i++) {
            boolean working = working();
            stopFinished();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                start(intent);
                continue;
            }
            if (condition == null ? !working : condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError(condition == null ? "services still working" : "condition not reached in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("services keep starting each other");
    }

    /** Whether a service thread (a background looper) runs a job or has one due. */
    private static boolean working() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                return true;
        }
        return false;
    }

    private static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null)
            return;   // every service intent of the app is explicit
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        service(serviceClass);
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        lastStartIds.put(serviceClass.getName(), ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    private static synchronized void stopFinished() {
        services.entrySet().removeIf(e -> {
            Service service = e.getValue().get();
            Integer lastId = lastStartIds.get(e.getKey());
            boolean stopped = service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && lastId != null && shadowOf(service).getStopSelfId() == lastId;
            if (stopped)
                e.getValue().destroy();
            return stopped;
        });
    }
}
