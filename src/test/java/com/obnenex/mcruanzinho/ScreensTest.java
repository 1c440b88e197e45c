/*
 * Drives each audio screen the way a user reaches it. setUp fakes the media duration, the tags of
 * the bundled tracks and mounted storage. open() clicks a launcher row and builds whichever
 * activity the launcher started, and the helpers lay out the track list, click views, pick
 * options-menu and context-menu items and read back text. The fields controller and screen hold
 * the activity under test; open() and each recreate() replace screen, so later helpers act on the
 * newest instance. Each helper that acts calls Host.run() before returning, so the assertions that
 * follow see the effect.
 */
package com.obnenex.mcruanzinho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The audio screens' jobs, each started from the launcher as a user starts them, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final int LIVE = 4;   // Audio414427's row in the launcher
    /**
     * Drives the screen's lifecycle; recreate() and the closing pause().stop().destroy() both go
     * through it.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() {
        Host.reset();
        // the host's part: the media's duration, the tags of the bundled tracks, the device's storage
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Every file-descriptor source is turned into the key "asset", so the one artist entry
        // added below is what the bundled tracks' tags read as, on every screen.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "MC Ruanzinho");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.service(AudioService.class);
    }

    /**
     * Starts from the package's real launch intent, clicks the given launcher row and builds the
     * exact activity class named in the intent the launcher started. The mapping from row to
     * screen is therefore the app's own, not the test's.
     */
    private Activity open(int row) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.obnenex.mcruanzinho")).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.screens)).performItemClick(row);
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            // A screen class that cannot be loaded fails the test as an assertion rather than as a
            // checked exception.
            throw new AssertionError(e);
        }
        Host.run();
        return screen = controller.get();
    }

    /**
     * RecyclerView creates no child views until it is measured and laid out, so each call forces a
     * 480 by 800 pass first; without it findViewByPosition returns null. Positions outside that
     * area are not laid out and also give null.
     */
    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        Host.run();
    }

    private void menu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        Host.run();
    }

    /**
     * A long press is expected to show an AlertDialog of actions. Each entry whose text equals the
     * given string resource is clicked; if none matches, nothing is clicked and the later
     * assertions fail instead.
     */
    private void contextMenu(int position, int itemTitle) {
        row(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(itemTitle)))
                shadowOf(items).performItemClick(i);
        }
        Host.run();
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    @Test
    public void theLauncherOpensEachScreenWithItsTracksWhichPlayAndShowTheirInfo() {
        // Launcher rows 0 to 4 in order: each screen's title, and the title of its second track at
        // position 1.
        String[] titles = { "Top Songs", "New Songs", "Remixes", "Classics", "Live" };
        String[] secondTracks = { "Baile", "Lançamento", "Remix 2", "Clássico 2", "Ao Vivo 2" };
        for (int i = 0; i < titles.length; i++) {
            open(i);
            assertEquals(titles[i], screen.getTitle().toString());
            assertEquals(secondTracks[i], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
            row(1).performClick();
            Host.run();
            assertEquals(AudioService.PlaybackState.Playing, player().getState());
            assertEquals(secondTracks[i], text(R.id.track_title));
            contextMenu(1, R.string.audio_context_menu_track_info);   // each screen's own track-info callbacks
            // Tags are read in the background, so the test waits until the dialog holds the artist
            // view before reading it.
            Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
            assertEquals(secondTracks[i], dialogText(R.id.title_text));
            // The artist comes from the single metadata entry set up for the "asset" key; the
            // screen title serves as the failure message.
            assertEquals(titles[i], "MC Ruanzinho", dialogText(R.id.artist_text));
            // The screen is torn down fully, so the next open() starts from a fresh activity.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theControlsActOnThePlayer() {
        open(LIVE);
        row(0).performClick();
        Host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Ao Vivo 1", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // Advancing the main looper's clock by 2 s moves playback from 0 to about 2000 ms of the
        // 5000 ms track. The elapsed label then reads 0:02 and the bar's progress, counted in
        // milliseconds, is at least 2000.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        click(R.id.next);
        assertEquals("Ao Vivo 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Ao Vivo 1", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Replays a user's drag: touch starts, progress moves to 4000 with fromUser true, touch is
        // released. The player's position must then be at least 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(4000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Host.run();
        assertTrue(player().getPosition() >= 4000);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Check marks are applied when the menu is prepared, so the menu is rebuilt before the item is
     * read from the toolbar's menu.
     */
    private boolean checked(int itemId) {
        screen.invalidateOptionsMenu();   // as opening the menu does
        Host.run();
        return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId)
                .isChecked();
    }

    @Test
    public void shuffleAndRepeatReachThePlayerAndAreKept() {
        open(LIVE);
        row(0).performClick();
        Host.run();
        // Each indicator tap announces its new mode in a toast and reaches the player: one tap
        // turns shuffle on, and one tap sets repeat to the current track.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_single));
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode_off));
        controller.pause().stop().destroy();

        // A new instance of the same screen must come back with the last repeat and shuffle
        // choices.
        open(LIVE);
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(checked(R.id.shuffle_mode_off));
    }

    private String sharedText() {
        // Sharing is expected to start an ACTION_SEND activity whose text names the chosen track.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheTrack() {
        open(LIVE);
        // Sharing from a row's context menu names that row even before anything plays, while the
        // menu's share item names the playing track.
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Ao Vivo 2", sharedText());
        row(0).performClick();
        Host.run();
        menu(R.id.share);
        assertEquals("Listening to Ao Vivo 1", sharedText());
    }

    private String dialogText(int viewId) {
        // Reads from the most recent dialog, which must still be showing, so a dismissed dialog
        // fails here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTitleDescriptionAndTags() {
        open(LIVE);
        contextMenu(1, R.string.audio_context_menu_track_info);
        Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Ao Vivo 2", dialogText(R.id.title_text));
        assertEquals("Recorded live, part two", dialogText(R.id.description_text));
        assertEquals("MC Ruanzinho", dialogText(R.id.artist_text));
    }

    @Test
    public void turningTheScreenWhileTheTrackInfoIsReadAndThePlaylistLoadsKeepsTheTrackInfo() throws Exception {
        // Collects the background tasks handed to the replaced executor, so the info dialog's tag
        // reading cannot finish before the screen is recreated. The list lives across all five
        // screens.
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) {
            open(i);
            String title = ((TextView) row(1).findViewById(R.id.row_title)).getText().toString();
            ShadowPausedAsyncTask.overrideExecutor(held::add);   // the tags are still being read
            contextMenu(1, R.string.audio_context_menu_track_info);
            // Each screen's playlist manager is looked up as the screen's class name plus
            // _PlaylistManager and asked for its static prefix. The preferences file is that
            // prefix without its last character.
            String prefix = (String) Class.forName(screen.getClass().getName() + "_PlaylistManager")
                    .getMethod("getPrefix").invoke(null);
            screen.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                    .putString("STATUS", "LOADING").commit();   // its manager is loading the playlist
            // Only tasks queued after this point, during recreation and the dialog's re-show, are
            // run below; tasks held earlier stay unrun.
            int before = held.size();
            // The dialog id is remembered before recreation, so the same dialog can be shown on
            // the new instance.
            int progressDialog = shadowOf(screen).getLastShownDialogId();
            screen = controller.recreate().get();
            screen.showDialog(progressDialog);   // restored as Android does it; Robolectric does not restore dialogs
            // Restores the normal AsyncTask executor, so the tasks run below, and any tasks they
            // start, execute instead of being held.
            ShadowPausedAsyncTask.reset();
            for (Runnable task : held.subList(before, held.size()))
                task.run();
            // The restored info dialog must end up showing the same track's title as before the
            // turn.
            Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            assertEquals(title, dialogText(R.id.title_text));
            controller.pause().stop().destroy();
        }
    }

    /** The user's switch in the system's "modify system settings" screen (the host's part). */
    private static void allowWriteSettings(boolean allowed) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Denied is modeled as MODE_ERRORED for the app's own uid and package name.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsSoundAsksForWriteSettingsFirstThenChangesTheDefaultSound() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted but settings writes are denied, so choosing the ringtone must first
        // show a dialog. Its positive button sends the user to the system screen for this package,
        // and no ringtone is set yet.
        allowWriteSettings(false);
        open(LIVE);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:com.obnenex.mcruanzinho"), request.intent.getData());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Once the user allows it, the result delivered back to the screen lets the pending
        // ringtone choice complete.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.run();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);

        // Write access is already allowed here, so these two choices set their sounds directly.
        // Three distinct URIs show that each kind of sound got its own entry.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(ringtone, notification, alarm)).size());
    }

    @Test
    public void goToCurrentTrackAndUpToTheLauncher() {
        open(LIVE);
        // With nothing played yet, the go-to-current action only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        assertTrue((((AndromoActivity) screen).getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up starts the launcher with CLEAR_TOP and finishes this screen.
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void turningTheScreenKeepsThePlaylistThePlayerAndTheTrackInfo() {
        open(LIVE);
        // Plays the third track, pauses it and opens the second track's info. It then checks that
        // the list, the player state and the dialog all survive a configuration change.
        row(2).performClick();
        Host.run();
        click(R.id.pause);
        contextMenu(1, R.string.audio_context_menu_track_info);
        Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        screen = controller.recreate().get();
        Host.run();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Ao Vivo 3", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals("Ao Vivo 2", dialogText(R.id.title_text));
    }
}
