/*
 * Wraps Robolectric so that tests and the launcher get one device-like environment. The
 * constructor resets shared state first, then creates each service and registers its binder for
 * its bind actions. After that, settle and await push the app forward. Each pass hands queued
 * startService intents to the cached service instance, advances the main looper, and sleeps so
 * worker threads can make progress. service() keeps one instance per class, so bound and started
 * calls reach the same object.
 */
package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the device for tests and the start command: it creates the app's services
 * when they are started or bound, hands them their intents, gives the media player the media info
 * a device would find (every source plays for two seconds) and lets the main looper and the
 * worker threads run.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, filled lazily by service(), so binding and started intents
     * share state.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Grows with each delivery, so every onStartCommand call gets a new start id, beginning at 1.
     */
    private int startId;

    AppHost() {
        // A new process: no local broadcast receivers and no cache maps left by an earlier test.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (String cache : new String[]{"audio_cache.dat", "Audio540010_cache.dat", "Audio540011_cache.dat"}) {
            AudioCacheService.registerCacheMap(cache, null);
        }
        // Robolectric's MediaInfo takes a duration and a preparation delay, so every data source
        // prepares after 10 ms and lasts 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        // The services are created here, after the resets above, so anything their onCreate
        // registers lands in the fresh LocalBroadcastManager and not in the discarded one.
        bindable(AudioService.class, "id.pritafen.lagudiananicoffline.audio.action.START",
                "id.pritafen.lagudiananicoffline.audio.action.PLAY");
        bindable(AudioCacheService.class, "id.pritafen.lagudiananicoffline.AudioCache.action.START");
    }

    /**
     * The running instance of a service, created the way the system would create it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate the way the system would before the first intent or bind
            // reaches the service.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Lets bindService with the given actions connect to the service. Like the system, the host
     * also hands each bind intent to onStartCommand, so the services take START as "nothing".
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            // A bindService call is connected only when its intent has one of these actions and
            // this component.
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
        }
    }

    /**
     * Runs the app for the given time: started services get their intents, posted work runs and
     * the clock moves on.
     */
    void settle(long millis) {
        // Wall-clock deadline, while each pass moves the looper clock 50 ms but takes at least 20
        // ms of real time. Looper time therefore can run ahead of real time, and the do-while
        // makes at least one pass even for zero.
        long end = System.currentTimeMillis() + millis;
        do {
            Intent intent;
            // Drains every queued startService intent before the looper runs, so the work those
            // intents post is there when the clock moves.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep lets background threads, such as downloads and the server, run
                // between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        // A final idle runs whatever is due at the current looper time, so nothing posted during
        // the last pass is left waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app until the condition holds, for 30 s at most, then asserts it.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked before each 100 ms settle, so a condition already true returns
        // at once without running the app.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(100);
        }
        // Evaluated once more, so a condition that is still false after 30 s of real time fails
        // the test.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Starts the stand-in host on its port, waiting while another run holds the port.
     */
    static StubServer startServer() throws Exception {
        // Up to 101 attempts with 1 s between them. The BindException from attempt i == 100 is
        // rethrown, after about 100 s of waiting.
        for (int i = 0; ; i++) {
            try {
                return StubServer.start(StubServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
