/*
 * Checks in the background whether the account service still accepts the stored session token, and
 * acts only on a 401 or 403 reply. In that case it clears the stored session and stops playback.
 * At most one check runs at a time, and a new one starts only once 60 seconds have passed since
 * the last start. The result is applied on the main thread.
 */
package com.echo.music.purple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class AccessCheck {
    private static long last;
    private static boolean busy;

    public static synchronized void check(Context context) {
        // Skips when a check is in flight or the last one began under 60000 ms ago; last == 0
        // means no check has started yet.
        if (busy || (SystemClock.elapsedRealtime() - last < 60000 && last != 0)) return;
        Context app = context.getApplicationContext();
        String token = AuthStore.token(app);
        if (token == null || token.isEmpty()) return;
        busy = true;
        last = SystemClock.elapsedRealtime();
        new Thread(() -> {
            boolean revoked = false;
            try {
                AuthApi.call("me", null, token);
            } catch (AuthApi.ApiError e) {
                revoked = e.status == 401 || e.status == 403;
            } catch (Exception e) {
                // Other failures leave the session as it is.
            }
            boolean finalRevoked = revoked;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Comparing tokens keeps a sign-in made while the request was running from being
                // cleared.
                if (finalRevoked && token.equals(AuthStore.token(app))) {
                    AuthStore.clear(app);
                    if (PlaybackService.active != null) PlaybackService.active.stopPlayback();
                }
                // busy is reset under the class lock because check() reads it while synchronized
                // on the same class.
                synchronized (AccessCheck.class) {
                    busy = false;
                }
            });
        }, "EchoAccessCheck").start();
    }
}
