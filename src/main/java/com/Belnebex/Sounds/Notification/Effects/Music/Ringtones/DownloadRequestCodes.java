package com.Belnebex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for download PendingIntents, a new one each call
 */

public final class DownloadRequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private DownloadRequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
