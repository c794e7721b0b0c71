package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for clients in this process; it holds its service weakly so a leaked binder does not
 * keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
