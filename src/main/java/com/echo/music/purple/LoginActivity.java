/*
 * Shows a sign-in and account-creation screen built entirely in code, and opens ToneActivity once
 * a session is confirmed. On creation it draws the layout and, if AuthStore holds a saved session,
 * verifies it with AuthApi's "me" call before opening the player. Network calls run on one
 * background thread, and each result is posted back to the main thread through handler, where the
 * views are changed. The signup flag picks the form mode and its labels, and busy locks the
 * controls while a request is in flight.
 */
package com.echo.music.purple;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Palette for the background, primary text, secondary text and accent; each Color.rgb call
     * packs its triple into an opaque ARGB int.
     */
    int bg = Color.rgb(17, 10, 29), fg = Color.rgb(245, 237, 255), muted = Color.rgb(179, 157, 202), cyan = Color.rgb(197, 142, 255);
    /**
     * signup selects the form mode; busy is set through setBusy and makes authenticate and the
     * mode switch ignore taps while a request runs.
     */
    boolean signup = false, busy = false;
    LinearLayout root, form;
    TextView heading, description, message;
    EditText username, password, confirm;
    Button submit, switchMode;
    /**
     * The single worker runs requests one at a time in submission order; handler posts results to
     * the main looper because views may only be changed on that thread.
     */
    ExecutorService worker = Executors.newSingleThreadExecutor(); Handler handler = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
        // build must run before checkSession, since checkSession changes the views through
        // setBusy.
        build(); JSONObject saved = AuthStore.session(this); if (saved != null) checkSession(saved);
    }
    /**
     * Converts density-independent pixels to pixels, truncating the result; for example, 28 dp at
     * density 2.75 gives 77.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
    TextView text(String value, int size, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); return t; }

    void build() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(bg);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(28), dp(42), dp(28), dp(32));
        scroll.addView(root); setContentView(scroll);
        // Adds the top and bottom system-bar insets to the base padding so the content clears the
        // bars; the padding is recomputed from the base values each time, so repeated dispatches
        // do not pile up.
        scroll.setOnApplyWindowInsetsListener((View v, WindowInsets insets) -> {
            root.setPadding(dp(28), dp(42) + insets.getSystemWindowInsetTop(), dp(28), dp(32) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView app = text("CMT", 25, cyan); app.setTypeface(null, android.graphics.Typeface.BOLD); root.addView(app);
        heading = text("Welcome back.", 32, fg); heading.setTypeface(null, android.graphics.Typeface.BOLD);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams head = new LinearLayout.LayoutParams(-1, -2); head.setMargins(0, dp(38), 0, dp(12)); root.addView(heading, head);
        description = text("Sign in to open your music player.", 16, muted); root.addView(description);
        form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams formLp = new LinearLayout.LayoutParams(-1, -2); formLp.setMargins(0, dp(25), 0, 0); root.addView(form, formLp);
        // The 32-character filter matches the longest name that the pattern in authenticate
        // accepts.
        username = field("Username", false); username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); username.setSingleLine(); username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)}); username.setAutofillHints("username");
        password = field("Password", true); password.setAutofillHints("password"); password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        // The confirmation field stays hidden until the mode switch turns signup on.
        confirm = field("Confirm password", true); confirm.setVisibility(View.GONE); confirm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        message = text("", 14, Color.rgb(255, 178, 170)); message.setPadding(0, dp(15), 0, dp(15)); root.addView(message);
        submit = new Button(this); submit.setText("Sign in"); submit.setTextSize(16); submit.setAllCaps(false); submit.setTextColor(bg);
        submit.setBackgroundTintList(ColorStateList.valueOf(cyan)); root.addView(submit, new LinearLayout.LayoutParams(-1, dp(55)));
        submit.setOnClickListener((view) -> authenticate());
        switchMode = new Button(this); switchMode.setText("New here? Create an account"); switchMode.setTextSize(14); switchMode.setAllCaps(false); switchMode.setTextColor(cyan);
        switchMode.setBackgroundTintList(ColorStateList.valueOf(bg));
        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(-1, dp(58)); switchLp.setMargins(0, dp(12), 0, dp(24)); root.addView(switchMode, switchLp);
        // Switching mode is refused while busy; it swaps every label to the other mode and clears
        // the message and both password fields, but keeps the username.
        switchMode.setOnClickListener((view) -> { if (busy) return; signup = !signup; heading.setText(signup ? "Make it yours." : "Welcome back."); description.setText(signup ? "Choose a username and a password with at least 12 characters." : "Sign in to open your music player."); confirm.setVisibility(signup ? View.VISIBLE : View.GONE); submit.setText(signup ? "Create account" : "Sign in"); switchMode.setText(signup ? "Already registered? Sign in" : "New here? Create an account"); message.setText(""); password.setText(""); confirm.setText(""); });
        root.addView(text("Internet is required for signup and login.\nYour local music stays on this phone.\n\nKeep your password safe. Password recovery is not included in this version.", 12, muted));
    }
    /**
     * Creates a styled single-line input and appends it to form, so the order of the field calls
     * sets the order on screen.
     */
    EditText field(String hint, boolean secure) {
        EditText input = new EditText(this); input.setHint(hint); input.setTextSize(16); input.setTextColor(fg); input.setHintTextColor(muted); input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | (secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0)); input.setPadding(dp(12), dp(9), dp(12), dp(9));
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(); background.setColor(Color.rgb(36, 23, 53)); background.setCornerRadius(dp(7)); background.setStroke(dp(1), Color.rgb(97, 65, 121)); input.setBackground(background);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(56)); lp.setMargins(0, dp(10), 0, dp(7)); form.addView(input, lp); return input;
    }
    /**
     * Enables or disables all inputs together; when busy is cleared the label argument is ignored
     * and the submit button falls back to the current mode's label.
     */
    void setBusy(boolean value, String label) { busy = value; username.setEnabled(!value); password.setEnabled(!value); confirm.setEnabled(!value); submit.setEnabled(!value); switchMode.setEnabled(!value); submit.setText(value ? label : (signup ? "Create account" : "Sign in")); }
    void checkSession(JSONObject saved) {
        // The token is read on the main thread before the work is queued.
        setBusy(true, "Checking session…"); String token = saved.optString("token");
        // The session counts as valid only if the server's user id equals the saved id; a mismatch
        // is handled like a 401. On 401 or 403 the saved session is cleared and the message shown;
        // other API errors and network failures still open the player while a session remains
        // stored, so a saved login also works offline.
        worker.execute(() -> { try { JSONObject result = AuthApi.call("me", null, token); if (!result.getJSONObject("user").getString("id").equals(saved.optString("id"))) throw new AuthApi.ApiError("Please sign in again.", 401); handler.post(this::openPlayer); } catch (AuthApi.ApiError error) { handler.post(() -> { if (error.status == 401 || error.status == 403) AuthStore.clear(this); if (error.status != 401 && error.status != 403 && AuthStore.session(this) != null) openPlayer(); else { setBusy(false, ""); message.setText(error.getMessage()); } }); } catch (Exception error) { handler.post(() -> { if (AuthStore.session(LoginActivity.this) != null) openPlayer(); else { setBusy(false, ""); message.setText("Connect to the internet and sign in."); } }); } });
    }
    void authenticate() {
        // The username is trimmed and lower-cased with Locale.ROOT so the result does not depend
        // on the device language.
        if (busy) return; String name = username.getText().toString().trim().toLowerCase(Locale.ROOT); String pass = password.getText().toString();
        // The first character must be a letter or digit, followed by 2 to 31 letters, digits,
        // underscores, dots or dashes, for 3 to 32 characters in all; for example, "ab" fails and
        // "a.b" passes.
        if (!name.matches("[a-z0-9][a-z0-9_.-]{2,31}")) { message.setText("Use 3–32 characters: letters, numbers, dot, dash or underscore."); return; }
        // Sign-in only needs a non-empty password; signup needs 12 or more characters, so an
        // 11-character password is rejected there.
        if (pass.isEmpty() || (signup && pass.length() < 12)) { message.setText(signup ? "Your password needs at least 12 characters." : "Enter your password."); return; }
        if (signup && !pass.equals(confirm.getText().toString())) { message.setText("The passwords do not match."); return; }
        // name, pass and path are captured as locals so the background task never reads the views.
        message.setText(""); setBusy(true, signup ? "Creating account…" : "Signing in…"); String path = signup ? "signup" : "login";
        // A "pending" status means the account was created but is not yet approved, so the screen
        // drops back to sign-in mode without saving a session. Any other success is stored through
        // AuthStore before the player opens. API errors show the server's message, and other
        // failures show a connectivity hint.
        worker.execute(() -> { try { JSONObject auth = new JSONObject(); auth.put("username", name); auth.put("password", pass); JSONObject result = AuthApi.call(path, auth, null); if ("pending".equals(result.optString("status"))) { handler.post(() -> { signup = false; heading.setText("Waiting for approval."); description.setText("The administrator must approve your account before you can sign in."); confirm.setVisibility(View.GONE); password.setText(""); confirm.setText(""); switchMode.setText("New here? Create an account"); setBusy(false, ""); message.setText("Account created. Sign in after administrator approval."); }); return; } AuthStore.save(this, result); handler.post(() -> { password.setText(""); confirm.setText(""); openPlayer(); }); } catch (AuthApi.ApiError error) { handler.post(() -> { setBusy(false, ""); message.setText(error.getMessage()); }); } catch (Exception error) { handler.post(() -> { setBusy(false, ""); message.setText("Could not sign in. Check your internet connection and try again."); }); } });
    }
    /**
     * Skips navigation if the activity is already finishing or destroyed, as when a result arrives
     * late; the flags start ToneActivity in a fresh task and clear this one.
     */
    void openPlayer() { if (isFinishing() || isDestroyed()) return; startActivity(new Intent(this, ToneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish(); }
    /**
     * Drops posts still queued on the main thread and shuts the worker down, interrupting any
     * running request.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); }
}
