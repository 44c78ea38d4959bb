/*
 * Stand-in for the device that hosts the app, under Robolectric: it does the system's part that
 * Robolectric leaves to the host. It creates the app's services when they are bound or started and
 * hands them their intents, gives the media player the media info of the tracks (as a device would
 * have the files), keeps the media store (MediaStoreStandIn), runs the stand-in server for the
 * remote tracks, and lets time pass.
 */
package com.belvebex.onlinemusicnike.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.belvebex.onlinemusicnike.AudioCacheService;
import com.belvebex.onlinemusicnike.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class DeviceHost {

    /** The port that the screens' playlists name for the stand-in server. */
    public static final int SERVER_PORT = 8765;
    /** How long a track plays; a live stream plays on. */
    public static final int TRACK_MILLIS = 2000;
    private static final int LIVE_MILLIS = 24 * 3600 * 1000;

    private static StandInServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    /** The device's media store, which the rows set as a sound are inserted into. */
    public final MediaStoreStandIn mediaStore;

    public DeviceHost() {
        synchronized (DeviceHost.class) {
            if (server == null) {
                server = new StandInServer();
                try {
                    server.start(SERVER_PORT);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // Every source that does not end in /live gets the same 2 s length and no preparation
        // delay, whatever the file holds, whereas a device's MediaPlayer reads the duration from
        // the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").endsWith("/live") ? LIVE_MILLIS : TRACK_MILLIS, 0));
        mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
        bindable(AudioService.class, "com.belvebex.onlinemusicnike.audio.action.START");
        bindable(AudioCacheService.class, "com.belvebex.onlinemusicnike.AudioCache.action.START");
    }

    /** The running instance of a service of the app, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Destroys the services it created, as the system does when the app goes away, so that none
     * of them (nor their receivers on the app-wide LocalBroadcastManager) outlives the test.
     */
    public void destroyServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    private void bindable(Class<? extends Service> type, String action) {
        IBinder binder = service(type).onBind(new Intent(action));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, type), new ComponentName(app, type), binder);
    }

    /** Hands every started service its intents and runs the main thread, letting time pass. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** As run, until the condition holds; false when it did not hold in time. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags are always 0, and start ids come from one counter shared by all services,
            // whereas the system numbers each service's starts on its own.
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
