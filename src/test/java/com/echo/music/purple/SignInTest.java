/*
 * Drives LoginActivity and the session's life cycle against the AccountService that TestApp starts
 * for each test: sign-up, pending approval, checks made before any request, restoring a stored
 * session, revocation and sign-out. Replies arrive off the main thread, so steps wait with await
 * on busy or isFinishing instead of asserting right after a click.
 */
package com.echo.music.purple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends TestApp {
    LoginActivity open() { return Robolectric.buildActivity(LoginActivity.class).setup().get(); }

    /**
     * Fills confirm with the same password so the helper serves sign-up too, where the second
     * field must match.
     */
    void submit(LoginActivity login, String name, String password) { login.username.setText(name); login.password.setText(password); login.confirm.setText(password); login.submit.performClick(); }

    @Test public void signUpOpensThePlayerAndStoresTheSessionEncrypted() throws Exception {
        LoginActivity login = open();
        // switchMode puts the form in sign-up mode.
        login.switchMode.performClick();
        submit(login, "New.User", PASSWORD);
        await(login::isFinishing);
        assertEquals(ToneActivity.class.getName(), next(login));
        String stored = app.getSharedPreferences("auth", 0).getString("session", "");
        // The stored value must not show the name, either as plain text or after Base64 decoding.
        // ISO-8859-1 maps each byte to one character, so any bytes decode.
        assertFalse(stored.contains("new.user") || new String(Base64.decode(stored, Base64.NO_WRAP), "ISO-8859-1").contains("new.user"));
        // Clearing the cache makes session() read and decrypt the stored value, not return the
        // object saved in memory.
        reset(AuthStore.class, "cached");
        // Names are stored lowercased: "New.User" becomes "new.user".
        assertEquals("new.user", AuthStore.session(app).getString("username"));
    }

    @Test public void pendingSignUpReturnsToSignInAndStoresNothing() throws Exception {
        // With approval required, sign-up returns a pending account and no session.
        accounts.approval = true;
        LoginActivity login = open();
        login.switchMode.performClick();
        submit(login, "waiting", PASSWORD);
        await(() -> !login.busy);
        assertEquals("Waiting for approval.", login.heading.getText().toString());
        assertEquals("Account created. Sign in after administrator approval.", login.message.getText().toString());
        assertEquals("Sign in", login.submit.getText().toString());
        assertFalse(app.getSharedPreferences("auth", 0).contains("session"));
    }

    @Test public void signInShowsTheServerErrorAndCatchesMistakesBeforeAnyRequest() throws Exception {
        // The account exists on the server but nothing is saved locally.
        signIn("alice"); AuthStore.clear(app);
        LoginActivity login = open();
        // "ab" is below the 3-character minimum and is rejected locally: busy never becomes true.
        submit(login, "ab", PASSWORD);
        assertFalse(login.busy);
        assertEquals("Use 3–32 characters: letters, numbers, dot, dash or underscore.", login.message.getText().toString());
        submit(login, "alice", "");
        assertFalse(login.busy);
        assertEquals("Enter your password.", login.message.getText().toString());
        submit(login, "alice", "wrong password");
        await(() -> !login.busy);
        assertEquals("Wrong username or password.", login.message.getText().toString());
        assertNull(AuthStore.session(app));
    }

    @Test public void storedSessionIsRestoredWhenMeAgreesClearedOn401AndKeptOffline() throws Exception {
        String token = signIn("bob").getString("token");
        LoginActivity login = open();
        await(login::isFinishing);
        assertEquals(ToneActivity.class.getName(), next(login));
        // Revoking the token makes the next "me" check answer 401.
        AuthApi.call("logout", new JSONObject(), token);
        LoginActivity refused = open();
        await(() -> !refused.busy);
        // On a 401 the stored session is cleared and the user is asked to sign in again.
        assertEquals("Please sign in again.", refused.message.getText().toString());
        assertNull(AuthStore.session(app));
        AuthStore.save(app, AuthApi.call("login", new JSONObject().put("username", "bob").put("password", PASSWORD), null));
        // With the server down, the stored session is kept and ToneActivity still opens.
        accounts.stop();
        LoginActivity offline = open();
        await(offline::isFinishing);
        assertEquals(ToneActivity.class.getName(), next(offline));
    }

    @Test public void revokedSessionIsClearedAndTheScreenGoesToSignIn() throws Exception {
        String token = signIn("carol").getString("token");
        AuthApi.call("logout", new JSONObject(), token);
        ToneActivity tone = Robolectric.buildActivity(ToneActivity.class).setup().get();
        await(tone::isFinishing);
        assertNull(AuthStore.session(app));
        assertEquals(LoginActivity.class.getName(), next(tone));
        JSONObject user = new JSONObject().put("id", "00000000-0000-0000-0000-000000000000").put("username", "erin");
        // The session expires 50 ms after saving. After sleeping 100 ms, session() returns null
        // and also removes the stored entry.
        AuthStore.save(app, new JSONObject().put("user", user).put("token", "ab".repeat(32)).put("expires", System.currentTimeMillis() + 50));
        Thread.sleep(100);
        assertNull(AuthStore.session(app));
        assertFalse(app.getSharedPreferences("auth", 0).contains("session"));
    }

    @Test public void signOutClearsTheSessionEndsTheTokenAndShowsSignIn() throws Exception {
        String token = signIn("dave").getString("token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.menu();
        // Menu item 6 is sign-out, followed by its confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AuthStore.session(app));
        assertEquals(LoginActivity.class.getName(), next(main));
        // The server may end the token after the screen changes, so await polls "me" until it
        // answers 401.
        await(() -> { try { AuthApi.call("me", null, token); return false; } catch (AuthApi.ApiError e) { return e.status == 401; } catch (Exception e) { return false; } });
    }
}
