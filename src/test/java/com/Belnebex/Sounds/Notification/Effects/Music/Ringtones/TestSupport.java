package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part in tests: Robolectric records started and bound services without running them,
 * so this creates each service once, routes its started intents to onStartCommand and its binds
 * to onBind, and lets the loopers and worker threads run until nothing is left.
 */
final class TestSupport {

    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private static int startId;

    private TestSupport() {
    }

    /**
     * Readies the host for one test: the bound services exist, and every MediaPlayer source lasts
     * durationMs and prepares at once.
     */
    static void boot(int durationMs) {
        stopAll();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            IBinder binder = service.onBind(new Intent(app, cls));
            // The app binds with these actions; a bind is matched by action and component.
            for (String action : new String[]{"com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                    "com.Belnebex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START"}) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                        new ComponentName(app, cls), binder);
            }
        }
        return (T) service;
    }

    /**
     * Destroys every service the host created, clearing the static state they hold.
     */
    static void stopAll() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        Audio462610_PlaylistManager.setCurrentPlaylist(null);
        // LocalBroadcastManager is a static singleton: a fresh one keeps out the receivers of
        // activities an earlier test left registered.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Delivers started intents and runs the main looper and background loopers until a run of
     * rounds passes with nothing delivered and no AsyncTask at work, waiting for work on real
     * threads (IntentService workers, AsyncTasks, HTTP); 10 s at the most.
     */
    static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quietRounds = 0;
        for (int i = 0; i < 1000 && quietRounds < 30; i++) {
            boolean busy = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            idleWorkers();
            quietRounds = busy ? 0 : quietRounds + 1;
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs what waits on the background loopers (IntentService workers), leaving the main looper.
     */
    static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }
}
