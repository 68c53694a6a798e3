/*
 * Keeps each signed-in account's songs and playlist names as JSON arrays cached in static fields
 * and stored in a SharedPreferences file per account. Most operations call init first, which
 * reloads the cache only when the account reported by AuthStore differs from the cached one.
 * Changes end with save, which writes both arrays back and increments revision. Song objects
 * returned by songs and find are the cached instances, so favorite, rename and membership edit
 * them in place before saving. Songs and playlists from the older MainActivity preferences can be
 * merged once into the current account.
 */
package com.echo.music.purple;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicStore {
    /**
     * revision counts loads and saves; songs and playlists cache the arrays for activeAccount, the
     * account they were read for.
     */
    public static int revision = 0; private static JSONArray songs, playlists; private static String activeAccount;
    static void init(Context c) {
        // Throws when no account is signed in, so each caller must run after login.
        String account = AuthStore.account(c); if (account == null) throw new IllegalStateException("Sign in to access your library");
        // A cached library for the same account is reused; a different account is loaded from its
        // own preferences file.
        if (songs != null && account.equals(activeAccount)) return; activeAccount = account;
        // Stored text that fails to parse yields an empty library instead of an exception.
        try { SharedPreferences p = c.getSharedPreferences("music_" + account, Context.MODE_PRIVATE); songs = new JSONArray(p.getString("songs", "[]")); playlists = new JSONArray(p.getString("playlists", "[]")); }
        catch (Exception e) { songs = new JSONArray(); playlists = new JSONArray(); }
        revision++;
    }
    public static java.io.File musicDirectory(Context c) { String account = AuthStore.account(c); if (account == null) throw new IllegalStateException("Sign in first"); return new java.io.File(c.getFilesDir(), "music/" + account); }
    /**
     * Legacy data is reported when the MainActivity preferences hold a non-empty song list and no
     * account has yet been recorded as its owner.
     */
    public static boolean hasLegacy(Context c) { return !c.getSharedPreferences("auth_migration", Context.MODE_PRIVATE).contains("legacy_owner") && !c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("songs", "[]").equals("[]"); }
    public static synchronized void importLegacy(Context c) throws Exception {
        // init runs first so that the check and the merge apply to the signed-in account.
        init(c); if (!hasLegacy(c)) return; SharedPreferences old = c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        JSONArray importedSongs = new JSONArray(old.getString("songs","[]")), importedPlaylists = new JSONArray(old.getString("playlists","[]"));
        // Songs are matched by uri, so any already in the library are not added twice; on the next
        // line playlist names already present are skipped.
        for (int i = 0; i < importedSongs.length(); i++) { JSONObject importedSong = importedSongs.optJSONObject(i); if (importedSong != null && find(c, importedSong.optString("uri")) == null) songs.put(importedSong); }
        for (int i = 0; i < importedPlaylists.length(); i++) if (!playlists(c).contains(importedPlaylists.optString(i))) playlists.put(importedPlaylists.optString(i));
        // commit writes synchronously, so the owner marker and the emptied old lists are stored
        // before returning; the recorded legacy_owner makes hasLegacy false afterwards and lets
        // remove delete migrated files.
        save(c); c.getSharedPreferences("auth_migration", Context.MODE_PRIVATE).edit().putString("legacy_owner", activeAccount).commit(); old.edit().putString("songs","[]").putString("playlists","[]").commit();
    }
    /**
     * Entries that are not objects are skipped; the list holds the cached objects themselves.
     */
    public static synchronized ArrayList<JSONObject> songs(Context c) { init(c); ArrayList<JSONObject> result = new ArrayList<>(); for (int i = 0; i < songs.length(); i++) { JSONObject song = songs.optJSONObject(i); if (song != null) result.add(song); } return result; }
    public static synchronized ArrayList<String> playlists(Context c) { init(c); ArrayList<String> names = new ArrayList<>(); for (int i = 0; i < playlists.length(); i++) names.add(playlists.optString(i)); return names; }
    /**
     * Linear scan by uri that returns null when nothing matches.
     */
    public static synchronized JSONObject find(Context c, String uri) { for (JSONObject song : songs(c)) if (song.optString("uri").equals(uri)) return song; return null; }
    /**
     * apply writes in the background; revision grows so code comparing revisions can see that the
     * library changed.
     */
    public static synchronized void save(Context c) { init(c); c.getSharedPreferences("music_" + activeAccount, Context.MODE_PRIVATE).edit().putString("songs", songs.toString()).putString("playlists", playlists.toString()).apply(); revision++; }
    /**
     * Known uris are ignored. The persistable read grant keeps the document readable after
     * restarts, and the provider's display name becomes the title, with "Audio file" as the
     * fallback.
     */
    public static synchronized void importDocument(Context c, Uri uri) throws Exception { init(c); if (find(c, uri.toString()) != null) return; c.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); String name = "Audio file"; try (Cursor cursor = c.getContentResolver().query(uri, null, null, null, null)) { if (cursor != null && cursor.moveToFirst()) { int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (column >= 0) name = cursor.getString(column); } } add(c, uri.toString(), name); }
    /**
     * Only the last extension is stripped, so "song.live.mp3" becomes "song.live"; new songs start
     * unfavorited and in no playlists.
     */
    public static synchronized void add(Context c, String uri, String name) throws Exception { init(c); JSONObject song = new JSONObject(); song.put("uri", uri); song.put("title", name.replaceFirst("\\.[^.]+$", "")); song.put("favorite", false); song.put("playlists", new JSONArray()); songs.put(song); save(c); }
    public static synchronized void favorite(Context c, JSONObject song) throws Exception { song.put("favorite", !song.optBoolean("favorite")); save(c); }
    public static synchronized void rename(Context c, JSONObject song, String title) throws Exception { song.put("title", title); save(c); }
    /**
     * Rejects empty names, the two reserved view names and exact duplicates; returns true only
     * when a playlist was created.
     */
    public static synchronized boolean playlist(Context c, String name) { init(c); if (name.isEmpty() || name.equals("All songs") || name.equals("Favorites") || playlists(c).contains(name)) return false; playlists.put(name); save(c); return true; }
    /**
     * Toggles membership: removes the playlist name if the song has it, otherwise appends it, and
     * returns true when the song is now in the playlist; a missing playlists array is created
     * first.
     */
    public static synchronized boolean membership(Context c, JSONObject song, String playlist) throws Exception { JSONArray inside = song.optJSONArray("playlists"); if (inside == null) { inside = new JSONArray(); song.put("playlists", inside); } boolean found = false; for (int i = 0; i < inside.length(); i++) if (inside.optString(i).equals(playlist)) { inside.remove(i); found = true; break; } if (!found) inside.put(playlist); save(c); return !found; }
    // Deletes the file only if it lies in this account's music directory, or is a legacy file migrated to this account.
    public static synchronized void remove(Context c, JSONObject song) { init(c); String uri = song.optString("uri"); for (int i = 0; i < songs.length(); i++) if (songs.optJSONObject(i).optString("uri").equals(uri)) { songs.remove(i); break; } if (uri.startsWith("file:")) try { java.io.File file = new java.io.File(Uri.parse(uri).getPath()); boolean owned = file.getCanonicalPath().startsWith(musicDirectory(c).getCanonicalPath() + java.io.File.separator); boolean migrated = activeAccount.equals(c.getSharedPreferences("auth_migration", Context.MODE_PRIVATE).getString("legacy_owner", "")) && file.getParentFile().getCanonicalPath().equals(new java.io.File(c.getFilesDir(), "music").getCanonicalPath()); if (owned || migrated) file.delete(); } catch (Exception ignored) {} save(c); }
}
