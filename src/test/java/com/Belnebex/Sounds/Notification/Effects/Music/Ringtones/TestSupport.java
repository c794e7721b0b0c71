package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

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
    }

    /**
     * Delivers started intents and runs the main looper and background loopers until idle,
     * waiting a little for work on real threads (IntentService workers, AsyncTasks, HTTP).
     */
    static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }
}
