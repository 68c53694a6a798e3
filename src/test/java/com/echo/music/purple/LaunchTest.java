/*
 * Launches screens under Robolectric and checks what a user first meets: LoginActivity shows the
 * sign-in form, ToneActivity with no saved session hands off to LoginActivity and finishes, and
 * every packaged drawable and raw resource loads. Each test builds its own activity with setup()
 * and relies on TestApp's per-test reset.
 */
package com.echo.music.purple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.View;
import java.io.InputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends TestApp {
    @Test public void launcherShowsTheSignInForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Welcome back.", login.heading.getText().toString());
        assertEquals("Sign in", login.submit.getText().toString());
        assertEquals(View.VISIBLE, login.password.getVisibility());
        // In sign-in mode the confirm field is hidden; SignInTest fills it only for sign-up after
        // switchMode.
        assertEquals(View.GONE, login.confirm.getVisibility());
    }

    @Test public void toneScreenWithoutSessionGoesToSignIn() {
        ToneActivity tone = Robolectric.buildActivity(ToneActivity.class).setup().get();
        // TestApp signs no one in here, so with no session ToneActivity must start LoginActivity
        // at once.
        assertEquals(LoginActivity.class.getName(), shadowOf(tone).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tone.isFinishing());
    }

    @Test public void everyDrawableAndRawOpens() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Reflection over R.drawable and R.raw covers every resource id, new ones included, and
        // uses the field name as the failure message, so a failure names the broken file.
        for (Field field : R.drawable.class.getFields()) assertNotNull(field.getName(), resources.getDrawable(field.getInt(null), null));
        // read() >= 0 needs at least one byte, so an empty raw file fails too.
        for (Field field : R.raw.class.getFields()) try (InputStream input = resources.openRawResource(field.getInt(null))) { assertTrue(field.getName(), input.read() >= 0); }
        assertEquals("CMT", RuntimeEnvironment.getApplication().getApplicationInfo().loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString());
    }
}
