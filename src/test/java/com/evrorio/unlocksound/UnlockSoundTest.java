/*
 * Robolectric tests drive MainActivity and the UnlockCheck service inside one simulated
 * application. The playlist lives in shared preferences as URIs, each followed by "|". A small
 * content provider supplies the display names for those URIs, and ShadowMediaPlayer plays only the
 * two registered sources. The list helpers idle the main looper before reading rows, so posted
 * adapter changes are visible. switchOn starts the service from the exact Intent the activity
 * issued. The tests then check playback, saved preferences, dialogs and broadcast actions.
 */
package com.evrorio.unlocksound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnlockSoundTest {
    /**
     * Both URIs use the authority "docs" that setUp registers, so their display names resolve
     * through Docs as "a.mp3" and "b.ogg".
     */
    private static final String A = "content://docs/a.mp3";
    private static final String B = "content://docs/b.ogg";
    /**
     * Preferences, the content resolver, broadcasts and persisted permissions are all read through
     * this one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A document provider, as the host has one: each URI's display name is its last segment. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * The write and type operations do nothing, because the tests only read display names.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Without this registration the activity's name lookups for A and B would find no provider
        // for "docs".
        Robolectric.setupContentProvider(Docs.class, "docs");
        // The host plays only the sources it knows.
        ShadowMediaPlayer.addMediaInfo(source(A), new MediaInfo(1000, 0));
        // MediaInfo(1000, 0) gives each clip a 1000 ms duration and no preparation delay, so a 2
        // second idle runs past the end of the clip.
        ShadowMediaPlayer.addMediaInfo(source(B), new MediaInfo(1000, 0));
    }

    /**
     * The source is built from the same context and URI the app uses, so it matches the key
     * ShadowMediaPlayer records when the player is given that URI.
     */
    private DataSource source(String uri) {
        return DataSource.toDataSource(app, Uri.parse(uri));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.evrorio.unlocksound.prefs", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so the playlist is in place before the activity or service
     * reads it. Two sounds are stored as "A|B|".
     */
    private void save(String playlist) {
        prefs().edit().putString("audioList", playlist).commit();
    }

    private String saved() {
        return prefs().getString("audioList", null);
    }

    private MainActivity open() {
        // setup takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling first lets any queued adapter refresh lay out the rows before they are counted.
     */
    private static ListView list(MainActivity activity) {
        idle();
        return activity.findViewById(R.id.list);
    }

    /**
     * getChildAt returns null for a row that is not laid out, so row must be below the child
     * count.
     */
    private static ImageButton button(MainActivity activity, int row, int id) {
        return list(activity).getChildAt(row).findViewById(id);
    }

    /**
     * The resource id the drawable was built from tells R.drawable.play apart from
     * R.drawable.stop.
     */
    private static int icon(MainActivity activity, int row) {
        return shadowOf(button(activity, row, R.id.playbutton).getDrawable()).getCreatedFromResId();
    }

    /**
     * Matches on visible text and clicks the first match; if nothing matches, get(0) throws.
     */
    private static void press(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private static Switch onOff(MainActivity activity) {
        return activity.findViewById(R.id.Switch_OnOff);
    }

    /**
     * All broadcasts sent since the test began are included, so contains also accepts actions sent
     * earlier.
     */
    private List<String> sent() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static ShadowMediaPlayer.State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    /** Switches on, then starts the service from the Intent that the activity started, as Android does. */
    private static ServiceController<UnlockCheck> switchOn(MainActivity activity) {
        onOff(activity).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        // The Intent is checked to target UnlockCheck before the service is built from it.
        assertEquals(UnlockCheck.class.getName(), started.getComponent().getClassName());
        ServiceController<UnlockCheck> service = Robolectric.buildService(UnlockCheck.class, started);
        // The command is delivered with flags 0 and start id 1, as after a normal start.
        service.create().startCommand(0, 1);
        idle();
        return service;
    }

    @Test
    public void opensWithTheSavedPlaylist() {
        save(A + "|" + B + "|");
        MainActivity activity = open();

        ListView list = list(activity);
        assertEquals(2, list.getChildCount());
        assertEquals("a.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.listviewtext)).getText());
        assertEquals("b.ogg", ((TextView) list.getChildAt(1).findViewById(R.id.listviewtext)).getText());
        // Rows that are not playing show the play icon and carry their own remove button.
        assertEquals(R.drawable.play, icon(activity, 1));
        assertNotNull(button(activity, 1, R.id.xbutton));
        assertFalse(onOff(activity).isChecked());
    }

    @Test
    public void folderButtonAddsTheChosenSound() {
        MainActivity activity = open();
        press(activity, "Folder");

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("audio/*"));

        // Returning RESULT_OK with A as the data plays the user's choice in the picker.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(A)));
        assertEquals(A + "|", saved());
        // The picked URI must keep a persisted read grant, so it stays playable after a restart.
        assertEquals(Uri.parse(A), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("a.mp3", ((TextView) list(activity).getChildAt(0).findViewById(R.id.listviewtext)).getText());
        assertTrue(sent().contains("com.evrorio.unlocksound.RELOAD_AUDIOURI"));
    }

    @Test
    public void playButtonPreviewsUntilPressedAgainOrTheClipEnds() {
        save(A + "|");
        MainActivity activity = open();

        button(activity, 0, R.id.playbutton).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(activity.mediaPlayer));
        assertEquals(R.drawable.stop, icon(activity, 0));

        button(activity, 0, R.id.playbutton).performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, state(activity.mediaPlayer));
        assertEquals(R.drawable.play, icon(activity, 0));

        button(activity, 0, R.id.playbutton).performClick();
        // Two seconds covers the 1000 ms clip, so completion resets both the player and the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.IDLE, state(activity.mediaPlayer));
        assertEquals(R.drawable.play, icon(activity, 0));
    }

    @Test
    public void startingAnotherRowStopsTheFirst() {
        save(A + "|" + B + "|");
        MainActivity activity = open();

        button(activity, 0, R.id.playbutton).performClick();
        button(activity, 1, R.id.playbutton).performClick();
        assertEquals(R.drawable.play, icon(activity, 0));
        assertEquals(R.drawable.stop, icon(activity, 1));
        // The single player now holds B's source, not a second player.
        assertEquals(source(B), shadowOf(activity.mediaPlayer).getDataSource());

        // A row whose file can't be played keeps its play icon.
        ShadowMediaPlayer.addException(source(A), new IOException("unreadable"));
        // Preparing A now throws, so the click stops B and then fails on A. Both rows end with the
        // play icon.
        button(activity, 0, R.id.playbutton).performClick();
        assertEquals(R.drawable.play, icon(activity, 0));
        assertEquals(R.drawable.play, icon(activity, 1));
    }

    @Test
    public void xButtonRemovesTheSoundAndTheRunningServiceFollows() {
        save(A + "|" + B + "|");
        MainActivity activity = open();
        // The service starts with both sounds, so the removals can be checked against its
        // in-memory list.
        UnlockCheck service = switchOn(activity).get();

        button(activity, 0, R.id.xbutton).performClick();
        idle();
        assertEquals(B + "|", saved());
        assertEquals(1, list(activity).getChildCount());
        // The service's list changes without a restart, so the activity must notify it after
        // saving.
        assertEquals(Arrays.asList(B), service.audioList);

        // Removing the last sound switches the service off.
        button(activity, 0, R.id.xbutton).performClick();
        idle();
        // The emptied playlist is saved as "", not removed.
        assertEquals("", saved());
        assertEquals(0, list(activity).getChildCount());
        assertFalse(onOff(activity).isChecked());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void switchOnStartsTheService() {
        save(A + "|");
        MainActivity activity = open();
        UnlockCheck service = switchOn(activity).get();

        assertTrue(sent().contains("com.evrorio.unlocksound.SWITCH_ON"));
        assertEquals(Arrays.asList(A), service.audioList);
    }

    @Test
    public void switchOnWithAnEmptyPlaylistTurnsBackOff() {
        MainActivity activity = open();
        onOff(activity).performClick();
        idle();

        assertEquals("No Audio", dialogTitle());
        assertFalse(onOff(activity).isChecked());
        // Without audio the switch is reset and no service start is requested.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void switchOffStopsTheService() {
        save(A + "|");
        MainActivity activity = open();
        ServiceController<UnlockCheck> controller = switchOn(activity);
        UnlockCheck service = controller.get();

        onOff(activity).performClick();
        idle();
        assertTrue(sent().contains("com.evrorio.unlocksound.SWITCH_OFF"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Destroying the service must release its player and unregister the screen-on receiver, or
        // unlocks would still play sound.
        controller.destroy();
        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
    }

    @Test
    public void openingShowsARunningServiceAsOn() {
        save(A + "|");
        // The service runs before the activity exists, so only the heartbeat broadcast can tell
        // the activity it is on.
        Robolectric.buildService(UnlockCheck.class, new Intent(app, UnlockCheck.class)).create().startCommand(0, 1);
        MainActivity activity = open();
        idle();

        assertTrue(sent().contains("com.evrorio.unlocksound.GET_HEARTBEAT"));
        assertTrue(onOff(activity).isChecked());
        // The switch shows the running service without starting a second one.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void runningServicePlaysOnEachScreenOnAndRereadsThePlaylist() {
        save(A + "|");
        MainActivity activity = open();
        UnlockCheck service = switchOn(activity).get();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // One screen-on broadcast starts playback of the saved sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, state(service.mediaPlayer));
        assertEquals(source(A), shadowOf(service.mediaPlayer).getDataSource());

        save(B + "|");
        // The reload broadcast makes the running service read the playlist again before the next
        // screen-on.
        app.sendBroadcast(new Intent("com.evrorio.unlocksound.RELOAD_AUDIOURI"));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(source(B), shadowOf(service.mediaPlayer).getDataSource());

        // Restarted by the system after the playlist was emptied, the service lives through a screen-on.
        save("");
        // Built without the activity's Intent and started with id 2, like a start by the system.
        // The player must stay idle on an empty playlist rather than fail.
        UnlockCheck restarted = Robolectric.buildService(UnlockCheck.class).create().startCommand(0, 2).get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(ShadowMediaPlayer.State.IDLE, state(restarted.mediaPlayer));
    }

    @Test
    public void helpButtonShowsHelp() {
        press(open(), "Help");
        assertEquals("Help:", dialogTitle());
    }

    @Test
    public void unreadablePreferencesShowTheLoadingError() {
        // An int under the string key makes getString throw ClassCastException, which the activity
        // reports as a loading error.
        prefs().edit().putInt("audioList", 7).commit();
        MainActivity activity = open();

        assertEquals("Loading Error", dialogTitle());
        assertEquals(0, list(activity).getChildCount());
    }

    @Test
    public void bannerLoadsThroughTheAdStandIn() {
        MainActivity activity = open();
        AdView banner = activity.findViewById(R.id.adView);
        // A non-null request field shows the activity called loadAd on the banner.
        assertNotNull(ReflectionHelpers.getField(banner, "request"));
        // This is the application id the activity passed to MobileAds.initialize.
        assertEquals("ca-app-pub-0000000000000000~0000000000",
                ReflectionHelpers.getStaticField(MobileAds.class, "applicationCode"));
    }
}
