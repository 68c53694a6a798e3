/*
 * Drives MainActivity as a signed-in user would. Documents come from the Documents provider under
 * authority "docs", music is added through the real "+ Add music" button and a simulated picker
 * result, and the library is read back from the libraryRows views. Playback is checked by handing
 * the service intents MainActivity started to PlaybackService by hand in deliver, then advancing
 * the main looper clock. Wi-Fi transfer is tested over real sockets to the port the activity
 * opened. The dialog helpers act on the latest AlertDialog, so steps must run in the order a user
 * takes them.
 */
package com.echo.music.purple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Phone-sized qualifiers, so layouts are measured as on a 411 × 891 dp screen.
 */
@Config(qualifiers = "w411dp-h891dp")
public class MusicTest extends TestApp {
    /** The phone's documents, as a picker's provider serves them: named by their last path segment. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME}); cursor.addRow(new Object[]{uri.getLastPathSegment()}); return cursor; }
        /**
         * Every document reports audio/mpeg, whatever its name, including "b.side.flac".
         */
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Writes are no-ops: insert gives null, delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    /**
     * Built fresh in openMusic for each test, after a session exists.
     */
    MainActivity main;

    /**
     * Order matters: the session is saved before MainActivity is built, and the provider and media
     * info are in place before any pick or play.
     */
    @Before public void openMusic() throws Exception {
        signIn("listener");
        Robolectric.setupContentProvider(Documents.class, "docs");
        // Every source lasts 600000 ms (10 minutes) with no preparation delay. The playback test
        // counts on this: 11 minutes of clock moves one song on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Uri doc(String name) { return Uri.parse("content://docs/" + Uri.encode(name)); }
    /** Adds music as a user does: the button, then the picker's result. */
    void pick(String... names) {
        // The click starts the picker for a result, and the next line answers that request.
        find(main.getWindow().getDecorView(), Button.class, "+ Add music").performClick();
        // The first name opens the ClipData and the rest are added as items, so names must not be
        // empty.
        Intent data = new Intent(); data.setClipData(ClipData.newRawUri("", doc(names[0])));
        for (int i = 1; i < names.length; i++) data.getClipData().addItem(new ClipData.Item(doc(names[i])));
        // Replays the very intent the activity started, so the result carries the request code the
        // activity expects.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    List<String> rows() { List<String> titles = new ArrayList<>(); for (int i = 1; i < main.libraryRows.getChildCount(); i++) if (main.libraryRows.getChildAt(i) instanceof LinearLayout) titles.add(((TextView) ((LinearLayout) main.libraryRows.getChildAt(i)).getChildAt(0)).getText().toString()); return titles; }
    /**
     * The +1 skips the header. A missing title gives index -1 and so child 0, the header, which is
     * not a LinearLayout, so the cast throws.
     */
    LinearLayout row(String title) { return (LinearLayout) main.libraryRows.getChildAt(rows().indexOf(title) + 1); }
    /**
     * Searches only the newest AlertDialog, so call it right after the step that opened the
     * dialog.
     */
    View dialogView(Class<? extends View> type, String text) { return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), type, text); }
    /**
     * Ignores text and returns the first view of that type in the library dialog.
     */
    View libraryView(Class<? extends View> type) { return find(main.libraryDialog.getWindow().getDecorView(), type, null); }
    /**
     * idle() runs the work the click posted to the main looper before the test reads state.
     */
    void clickItem(int index) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index); idle(); }
    void confirm(int button) { ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); idle(); }
    /**
     * Matches by content description, not text. With no match, get(0) throws.
     */
    ImageButton control(String description) { ArrayList<View> found = new ArrayList<>(); main.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); return (ImageButton) found.get(0); }

    /** Runs the service as Android would, with the very intents MainActivity sent. */
    PlaybackService deliver() {
        // Robolectric only records startService intents, so the loop replays each one in the order
        // sent.
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedService()) != null) {
            // Builds the service only while PlaybackService.active is null, relying on create() to
            // set it; later intents reach the same instance.
            if (PlaybackService.active == null) Robolectric.buildService(PlaybackService.class, intent).create();
            PlaybackService.active.onStartCommand(intent, 0, 1);
        }
        // Runs main-looper work the commands posted, such as player preparation, before the caller
        // asserts.
        idle();
        return PlaybackService.active;
    }

    /** Sends one raw request to the transfer server; returns the reply's status. */
    int send(String head, byte[] body) throws IOException {
        // Connects over loopback to the port the running transfer server reports.
        try (Socket socket = new Socket("127.0.0.1", main.transfer.port)) {
            // The blank line ends the headers, and the body follows raw.
            socket.getOutputStream().write((head + "\r\n\r\n").getBytes("UTF-8"));
            if (body != null) socket.getOutputStream().write(body);
            // readAllBytes waits until the server closes. Characters 9 to 12 of "HTTP/1.1 201
            // Created" are the status digits, since "HTTP/1.1 " is 9 characters.
            return Integer.parseInt(new String(socket.getInputStream().readAllBytes(), "UTF-8").substring(9, 12));
        }
    }

    @Test public void pickedDocumentsJoinTheLibraryTitledWithoutExtension() {
        // Only the last extension is dropped: "b.side.flac" becomes "b.side".
        pick("First Song.mp3", "b.side.flac");
        assertEquals("2 audio files added", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("First Song", "b.side"), rows());
    }

    @Test public void wifiTransferSavesUploadsAndRefusesBadOnes() throws Exception {
        Button wifi = find(main.getWindow().getDecorView(), Button.class, "Wi-Fi transfer");
        // The first click finds no Wi-Fi connection and gives only a toast.
        wifi.performClick();
        assertEquals("Connect your phone and computer to the same Wi-Fi first.", ShadowToast.getTextOfLatestToast());
        WifiInfo info = ShadowWifiInfo.newInstance(); shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        wifi.performClick();
        // The page lives under a path made of the random token, so the exact URL must appear in
        // the dialog.
        String url = "http://127.0.0.1:" + main.transfer.port + "/" + main.transfer.token + "/";
        assertNotNull(dialogView(TextView.class, url));
        try (InputStream page = new URL(url).openStream()) { assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Send to phone")); }
        String upload = "POST /" + main.transfer.token + "/upload?name=";
        assertEquals(201, send(upload + Uri.encode("One.mp3") + " HTTP/1.1\r\nContent-Length: 3", new byte[]{1, 2, 3}));
        assertEquals(201, send(upload + "Two.wav HTTP/1.1\r\nContent-Length: 2", new byte[]{4, 5}));
        // A wrong token gets 403 even when the name and length are valid.
        assertEquals(403, send("POST /wrong/upload?name=Three.mp3 HTTP/1.1\r\nContent-Length: 1", new byte[]{6}));
        assertEquals(415, send(upload + "notes.txt HTTP/1.1\r\nContent-Length: 1", new byte[]{7}));
        // No Content-Length gives 411 before any body is read.
        assertEquals(411, send(upload + "Four.mp3 HTTP/1.1", null));
        // 104857601 is one byte over 100 MiB (104857600). The 413 comes from the header alone, so
        // no body is sent.
        assertEquals(413, send(upload + "Five.mp3 HTTP/1.1\r\nContent-Length: 104857601", null));
        // Only the two 201 uploads are written; the four refused requests leave nothing behind.
        assertEquals(2, MusicStore.musicDirectory(app).listFiles().length);
        // Lets the posted library update run before the list is drawn again.
        idle(); main.showLibrary();
        assertEquals(List.of("One", "Two"), rows());
        // The positive button stops the server: transfer becomes null and later connections fail.
        AlertDialog transfer = main.transferDialog; transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        assertNull(main.transfer);
        assertThrows(IOException.class, () -> new URL(url).openStream().close());
    }

    @Test public void libraryFiltersSearchesAndKeepsPlaylistsAndFavorites() throws Exception {
        pick("Alpha.mp3", "Beta.mp3", "Gamma.mp3");
        // Child 1 of a row toggles favorite, which is why the Favorites filter later shows only
        // Beta.
        row("Beta").getChildAt(1).performClick();
        // "Favorites" clashes with the built-in filter and the second "Road" is a duplicate, so
        // both are refused and only one playlist exists.
        for (String name : new String[]{"Road", "Favorites", "Road"}) {
            main.newPlaylist(); ((EditText) dialogView(EditText.class, null)).setText(name); confirm(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("Choose a new playlist name", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Road"), MusicStore.playlists(app));
        // Right after the playlist is created the library shows no rows, so the filter is reset to
        // All songs.
        assertEquals(List.of(), rows());
        main.filter = "All songs"; main.showLibrary();
        // Menu item 2 toggles membership in Road. Gamma is added and then removed, so Road keeps
        // only Alpha, and the last toast reports the removal.
        for (String title : new String[]{"Alpha", "Gamma", "Gamma"}) { row(title).getChildAt(2).performClick(); clickItem(2); }
        assertEquals("Removed from playlist", ShadowToast.getTextOfLatestToast());
        ((Spinner) libraryView(Spinner.class)).setSelection(2); idle();
        // Spinner position 2 is the Road playlist.
        assertEquals(List.of("Alpha"), rows());
        ((Spinner) libraryView(Spinner.class)).setSelection(1); idle();
        // Position 1 is Favorites.
        assertEquals(List.of("Beta"), rows());
        ((Spinner) libraryView(Spinner.class)).setSelection(0); ((EditText) libraryView(EditText.class)).setText("AMM"); idle();
        // The search ignores case: "AMM" matches "Gamma" only.
        assertEquals(List.of("Gamma"), rows());
        // The header counts with the plural word even for one song.
        assertEquals("1 songs", ((TextView) main.libraryRows.getChildAt(0)).getText().toString());
        ((EditText) libraryView(EditText.class)).setText("zzz");
        // With no match, child 1 is the empty-library message instead of a row.
        assertEquals("No songs here yet. Add music from your phone or use Wi-Fi transfer.", ((TextView) main.libraryRows.getChildAt(1)).getText().toString());
        // Setting chosen directly and calling refreshPlayer shows the heart for Gamma without
        // starting playback.
        main.chosen = MusicStore.find(app, doc("Gamma.mp3").toString()); main.refreshPlayer();
        control("Add favorite").performClick();
        assertTrue(MusicStore.find(app, doc("Gamma.mp3").toString()).optBoolean("favorite"));
        assertEquals("Remove favorite", main.heart.getContentDescription().toString());
    }

    @Test public void renameAndRemoveKeepPhoneFilesButDeleteTransferredCopies() throws Exception {
        pick("Kept.mp3");
        // A file inside the app's music directory stands for a Wi-Fi transfer copy, unlike the
        // picked phone document.
        File copy = new File(MusicStore.musicDirectory(app), "copy.mp3"); copy.getParentFile().mkdirs(); assertTrue(copy.createNewFile());
        MusicStore.add(app, Uri.fromFile(copy).toString(), "Copy.mp3");
        main.showLibrary();
        // Menu item 0 is rename.
        row("Kept").getChildAt(2).performClick(); clickItem(0);
        ((EditText) dialogView(EditText.class, null)).setText("Renamed"); confirm(DialogInterface.BUTTON_POSITIVE);
        // The renamed song keeps its place before Copy.
        assertEquals(List.of("Renamed", "Copy"), rows());
        // Child 0 of a row starts playback through a service intent, which deliver then runs.
        row("Copy").getChildAt(0).performClick();
        PlaybackService service = deliver();
        assertTrue(service.playing());
        main.showLibrary();
        // Menu item 1 is remove, confirmed by the positive button; Copy is removed first while it
        // is playing.
        for (String title : new String[]{"Copy", "Renamed"}) { row(title).getChildAt(2).performClick(); clickItem(1); confirm(DialogInterface.BUTTON_POSITIVE); }
        assertEquals(List.of(), rows());
        // Removing the playing song clears the service's current song.
        assertNull(service.current);
        // The copy in the music directory is deleted from disk.
        assertFalse(copy.exists());
        // The picked phone document can still be read from its provider.
        try (Cursor kept = app.getContentResolver().query(doc("Kept.mp3"), null, null, null, null)) { assertTrue(kept.moveToFirst()); }
    }

    @Test public void playbackFollowsTheVisibleQueueWithPauseSkipsAndEnd() throws Exception {
        pick("One.mp3", "Two.mp3", "Three.mp3");
        row("One").getChildAt(0).performClick();
        PlaybackService service = deliver();
        assertEquals("One", service.current.optString("title"));
        assertTrue(service.playing());
        // Notification id 1, with actions in order while playing. The middle one reads Pause.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        List<String> actions = new ArrayList<>(); for (Notification.Action action : notification.actions) actions.add(action.title.toString());
        assertEquals(List.of("Previous", "Pause", "Next", "Stop"), actions);
        // refreshPlayer updates the control descriptions, so "Pause" and then "Play" can be found.
        // Both go through start intents, hence deliver().
        main.refreshPlayer(); control("Pause").performClick(); deliver();
        assertFalse(service.playing());
        main.refreshPlayer(); control("Play").performClick(); deliver();
        assertTrue(service.playing());
        // Skips and seeks take effect after only idle(), with no deliver() call.
        control("Next song").performClick(); idle();
        assertEquals("Two", service.current.optString("title"));
        control("Forward 10 seconds").performClick(); idle();
        assertEquals(10000, service.position());
        // At 10 s in, Previous restarts the same song at 0 instead of going back.
        control("Previous song").performClick(); idle();
        assertEquals("Two", service.current.optString("title"));
        assertEquals(0, service.position());
        // At position 0, Previous moves to the song before.
        control("Previous song").performClick(); idle();
        assertEquals("One", service.current.optString("title"));
        // From the first song, Previous wraps to the last, and Next from the last wraps to the
        // first.
        control("Previous song").performClick(); idle();
        assertEquals("Three", service.current.optString("title"));
        control("Next song").performClick(); idle();
        assertEquals("One", service.current.optString("title"));
        // One (600 s) ends and Two starts at the 10-minute mark, so after 11 minutes Two is 1
        // minute in and playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals("Two", service.current.optString("title"));
        assertTrue(service.playing());
        // At 31 minutes Two has ended (20) and so has Three (30). Playback stops at the end of the
        // queue with Three kept as current and its position back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertEquals("Three", service.current.optString("title"));
        assertFalse(service.playing());
        assertEquals(0, service.position());
    }

    @Test public void shuffleAndRepeatChosenWithoutTheServiceAreReadByIt() throws Exception {
        pick("Solo.mp3");
        // Both toggles are set before any service exists. One click on Repeat goes from off to all
        // songs.
        control("Shuffle: off").performClick();
        control("Repeat: off").performClick();
        assertEquals("Repeat: all songs", main.repeat.getContentDescription().toString());
        main.playSong(MusicStore.songs(app).get(0));
        PlaybackService service = deliver();
        // The new service picks up the choices at start: shuffle on, and repeat 1 for all songs.
        assertTrue(service.shuffle);
        assertEquals(1, service.repeat);
    }

    @Test public void sleepTimerPausesPlaybackAndVolumeSetsTheMusicStream() throws Exception {
        pick("Night.mp3");
        main.playSong(MusicStore.songs(app).get(0));
        PlaybackService service = deliver();
        // Timer item 1 is one minute. The text may show 0:59 if a tick has passed.
        main.timerText.performClick(); clickItem(1);
        main.refreshPlayer();
        assertTrue(main.timerText.getText().toString().matches("Stops in (1:00|0:59)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(service.playing());
        // At 61 s the timer has fired and playback is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(service.playing());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // From 0, a DPAD_RIGHT key raises the seek bar by its key step, and the listener sets the
        // music stream to the new progress.
        main.volume.setProgress(0); main.volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(main.volume.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Requiring a value different from the starting volume shows the change came from this key
        // press.
        assertTrue(main.volume.getProgress() > 0 && main.volume.getProgress() != before);
    }

    @Test public void revokedSessionStopsPlaybackAndLeavesTheScreen() throws Exception {
        pick("Last.mp3");
        main.playSong(MusicStore.songs(app).get(0));
        PlaybackService service = deliver();
        // Logs out on the server, so the saved token is now refused.
        AuthApi.call("logout", new JSONObject(), AuthStore.token(app));
        // 61 s of looper time, then await, give the app time to notice the revoked token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(main::isFinishing);
        assertNull(AuthStore.session(app));
        assertNull(service.current);
        // The service stopped itself rather than being stopped by the test.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(LoginActivity.class.getName(), next(main));
    }

    @Test public void earlierLibraryIsImportedOnceAndEachAccountHasItsOwn() throws Exception {
        JSONArray old = new JSONArray().put(new JSONObject().put("uri", "content://docs/Old.mp3").put("title", "Old").put("favorite", false).put("playlists", new JSONArray()));
        // The earlier library format lives in the "MainActivity" preferences under songs and
        // playlists.
        app.getSharedPreferences("MainActivity", 0).edit().putString("songs", old.toString()).putString("playlists", "[\"Old list\"]").commit();
        // A fresh activity sees that data and asks before importing it.
        MainActivity importing = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Keep your existing songs?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Existing library imported", ShadowToast.getTextOfLatestToast());
        assertEquals("Old", MusicStore.songs(importing).get(0).optString("title"));
        assertEquals(List.of("Old list"), MusicStore.playlists(app));
        // After import hasLegacy is false, so the question is not asked again.
        assertFalse(MusicStore.hasLegacy(app));
        File first = MusicStore.musicDirectory(app);
        // A second account gets an empty library and a different music directory.
        signIn("stranger");
        assertEquals(0, MusicStore.songs(app).size());
        assertFalse(first.equals(MusicStore.musicDirectory(app)));
    }
}
