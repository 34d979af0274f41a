package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part for the app's services, which Robolectric does not run by itself: it
 * creates each service that the app starts or binds (by the intent's component), hands it the
 * started intents, and answers a bind with the service's own binder.
 */
public class ServiceDriver {
    /**
     * The driver that answers binds, replaced by each attach(). It is static so the
     * Instrumentation shadow can reach it.
     */
    private static ServiceDriver current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, Service> services = new LinkedHashMap<>();
    /**
     * Holds bound intents by identity until their echo in the started-service queue is skipped.
     */
    private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private int startId;

    /** Makes a new driver the one that answers the app's binds in this test. */
    public static ServiceDriver attach() {
        current = new ServiceDriver();
        return current;
    }

    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(new ComponentName(app, cls)));
    }

    private Service serviceFor(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = services.get(component);
        if (service == null) {
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                // Only onCreate runs here. Starts are handed over in run().
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component, service);
        }
        return service;
    }

    private IBinder bind(Intent intent) {
        bindIntents.add(intent);
        return serviceFor(intent).onBind(intent);
    }

    /**
     * Hands each started intent to its service, lets the IntentServices' workers finish and runs
     * the main looper, until nothing more is started.
     */
    public void run() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // A bound intent also shows up in this queue. It is removed and skipped once so a
                // bind is not taken as a start. Intents without a component go nowhere.
                if (intent.getComponent() != null && !bindIntents.remove(intent)) {
                    // startId counts up from 1 across all services of this driver.
                    serviceFor(intent).onStartCommand(intent, 0, ++startId);
                }
            }
            // Iterated over a copy, because idling a worker can start a service and add to the
            // map.
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // The worker looper of an IntentService, idled so onHandleIntent runs now.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            // Delivers what the workers posted back to the main thread, such as local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * The application of each test (robolectric.properties): as a new process would, it starts
     * with no LocalBroadcastManager, where an earlier test's one would still hold that test's
     * receivers, and with no cache maps registered by an earlier test's cache service.
     */
    public static class HostApplication extends Application {
        @Override
        public void onCreate() {
            // Must run before super.onCreate, so nothing in this test sees the earlier instance.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            super.onCreate();
        }
    }

    /** Robolectric's Instrumentation shadow, with binds answered by the attached driver. */
    @Implements(Instrumentation.class)
    public static class BindingShadow extends ShadowInstrumentation {
        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            // Intents without a component, or binds made with no driver attached, get
            // Robolectric's default answer.
            if (current == null || intent.getComponent() == null) {
                return super.getServiceConnectionDataWrapper(intent);
            }
            return new ServiceConnectionDataWrapper(intent.getComponent(), current.bind(intent));
        }
    }
}
