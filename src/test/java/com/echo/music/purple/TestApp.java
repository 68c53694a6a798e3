package com.echo.music.purple;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import account.AccountService;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test begins clean: the app's static state reset, a fresh key store and account service stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestApp {
    static final String PASSWORD = "correct horse battery";
    Application app = RuntimeEnvironment.getApplication();
    AccountService accounts;

    @Before public void begin() throws Exception {
        reset(AuthStore.class, "cached"); reset(MusicStore.class, "songs", "playlists", "activeAccount"); reset(AccessCheck.class, "last", "busy");
        PlaybackService.active = null;
        Security.removeProvider("AndroidKeyStore"); Security.addProvider(new AndroidKeyStoreProvider());
        // Android's own http handler (OkHttp, in android-all), as on a phone: the JDK's drops the body of a 401.
        try { URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new com.android.okhttp.HttpHandler() : null); } catch (Error alreadySet) {}
        URL base = new URL(AuthApi.BASE); accounts = new AccountService(base.getHost(), base.getPort(), false).start();
    }

    @After public void end() { accounts.stop(); }

    static void reset(Class<?> type, String... names) throws Exception {
        for (String name : names) { Field field = type.getDeclaredField(name); field.setAccessible(true); Class<?> kind = field.getType(); field.set(null, kind == boolean.class ? (Object) false : kind == long.class ? (Object) 0L : null); }
    }

    /** A new account at the stand-in, its session saved through AuthStore as sign-up does. */
    JSONObject signIn(String name) throws Exception {
        JSONObject session = AuthApi.call("signup", new JSONObject().put("username", name).put("password", PASSWORD), null);
        AuthStore.save(app, session);
        return session;
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30); }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first view under root of that type, with that text unless text is null. */
    @SuppressWarnings("unchecked") static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return (T) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { T found = find(((ViewGroup) root).getChildAt(i), type, text); if (found != null) return found; }
        return null;
    }

    /** The next screen that activity opened, passing over intents for other apps (the document picker). */
    static String next(Activity activity) { Intent intent; while ((intent = shadowOf(activity).getNextStartedActivity()) != null) if (intent.getComponent() != null) return intent.getComponent().getClassName(); return null; }
}
