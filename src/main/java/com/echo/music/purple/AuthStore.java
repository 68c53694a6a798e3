/*
 * Keeps the signed-in session encrypted in private shared preferences under an AES-GCM key held in
 * the Android Keystore, with the decrypted copy cached in memory. save() checks the server's
 * sign-in reply, encrypts a reduced session object and caches it. session() decrypts it on first
 * use and returns it only while unexpired. clear() drops both copies, and any read failure or
 * expiry also clears them.
 */
package com.echo.music.purple;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class AuthStore {
    /**
     * Alias of the Keystore key that encrypts the stored session.
     */
    private static final String KEY = "echo-account-session-v1";
    /**
     * Decrypted session shared by every method here; null until first read or save, and again
     * after clear().
     */
    private static JSONObject cached;

    /**
     * Returns the existing Keystore key, or on first use generates a 256-bit AES key limited to
     * GCM without padding.
     */
    static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public static synchronized JSONObject session(Context context) {
        try {
            if (cached == null) {
                SharedPreferences preferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
                String stored = preferences.getString("session", null);
                if (stored == null) return null;
                // Stored value: 12-byte IV followed by the GCM ciphertext.
                byte[] packed = Base64.decode(stored, Base64.NO_WRAP);
                // 29 bytes is the shortest valid value: 12 bytes of IV, 16 bytes of GCM tag and at
                // least 1 byte of data.
                if (packed.length < 29) throw new Exception("Invalid session");
                byte[] iv = Arrays.copyOfRange(packed, 0, 12);
                byte[] data = Arrays.copyOfRange(packed, 12, packed.length);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag is checked during decryption, so altered data or a replaced key
                // throws and the session is cleared.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
                cached = new JSONObject(new String(cipher.doFinal(data), "UTF-8"));
            }
            // expires is in milliseconds and is rechecked on each call, even when cached; a
            // missing value reads as 0 and counts as expired.
            if (cached.optLong("expires") > System.currentTimeMillis()) return cached;
            clear(context);
            return null;
        } catch (Exception error) {
            clear(context);
            return null;
        }
    }

    /**
     * Missing fields throw JSONException before any write, so a bad reply leaves the stored
     * session unchanged.
     */
    public static synchronized void save(Context context, JSONObject response) throws Exception {
        JSONObject user = response.getJSONObject("user");
        String id = user.getString("id");
        String token = response.getString("token");
        long expires = response.getLong("expires");
        // id must be 36 characters of lowercase hex and hyphens, token 64 lowercase hex
        // characters, and expiry must be in the future.
        if (!id.matches("[a-f0-9-]{36}") || !token.matches("[a-f0-9]{64}")
                || expires <= System.currentTimeMillis()) {
            throw new Exception("Invalid account session");
        }
        JSONObject session = new JSONObject();
        session.put("id", id);
        session.put("username", user.getString("username"));
        session.put("token", token);
        session.put("expires", expires);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher chooses one; getIV reads it back and it is stored in
        // front of the ciphertext, the layout session() expects.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] data = cipher.doFinal(session.toString().getBytes("UTF-8"));
        byte[] iv = cipher.getIV();
        byte[] packed = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, packed, 0, iv.length);
        System.arraycopy(data, 0, packed, iv.length, data.length);
        SharedPreferences.Editor editor = context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit();
        // commit() writes synchronously, and the cache is set only after the write succeeds, so
        // memory never holds a session that was not stored.
        if (!editor.putString("session", Base64.encodeToString(packed, Base64.NO_WRAP)).commit())
            throw new Exception("Could not save sign-in. Try again.");
        cached = session;
    }

    public static synchronized void clear(Context context) {
        cached = null;
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().remove("session").commit();
    }

    /**
     * account() and token() go through session(), so once the session expires they return null and
     * it is cleared.
     */
    public static String account(Context context) {
        JSONObject session = session(context);
        return session == null ? null : session.optString("id");
    }

    public static String token(Context context) {
        JSONObject session = session(context);
        return session == null ? null : session.optString("token");
    }
}
