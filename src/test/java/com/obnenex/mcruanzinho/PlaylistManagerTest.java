package com.obnenex.mcruanzinho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The five playlist managers, driven by the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        Host.reset();
    }

    /** A manager with the static names its screen calls. */
    private static final class Manager {
        final Class<?> type;
        final String screen;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;

        Manager(Class<?> type, String prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
            this.type = type;
            this.screen = type.getSimpleName().replace("_PlaylistManager", "");
            this.prefix = prefix;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
        }

        String extra(String name) {
            return prefix.replace(screen + ".", "") + "extra." + name;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audio408597_PlaylistManager.class, Audio408597_PlaylistManager.getPrefix(),
                Audio408597_PlaylistManager::setPlaylist, Audio408597_PlaylistManager::getPlaylist),
        new Manager(Audio408599_PlaylistManager.class, Audio408599_PlaylistManager.getPrefix(),
                Audio408599_PlaylistManager::setCurrentPlaylist, Audio408599_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio408601_PlaylistManager.class, Audio408601_PlaylistManager.getPrefix(),
                Audio408601_PlaylistManager::setPlaylist, Audio408601_PlaylistManager::getPlaylist),
        new Manager(Audio409590_PlaylistManager.class, Audio409590_PlaylistManager.getPrefix(),
                Audio409590_PlaylistManager::setLoadedPlaylist, Audio409590_PlaylistManager::getLoadedPlaylist),
        new Manager(Audio414427_PlaylistManager.class, Audio414427_PlaylistManager.getPrefix(),
                Audio414427_PlaylistManager::setPlaylist, Audio414427_PlaylistManager::getPlaylist),
    };

    private void listen(Manager m) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(m.prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(m.extra("STATUS"));
                received.add(intent.getAction().substring(m.prefix.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** The screen's expandPlaylist(): the stub in the manager's slot, then EXPAND with the screen's arrays. */
    private Intent expand(Manager m, long timestamp) {
        Playlist.PlaylistBuilder stub = new Playlist.PlaylistBuilder(app);
        stub.id = m.screen + "/playlist";
        stub.className = m.screen;
        stub.timestamp = timestamp;
        m.setPlaylist.accept(stub.build());
        Intent intent = new Intent(m.prefix + "action.EXPAND", null, app, m.type);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String name = m.screen + "_track_" + array.toLowerCase().replace("track_", "");
            intent.putExtra(m.extra(array + "_RES_ID"), app.getResources().getIdentifier(name, "array",
                    app.getPackageName()));
        }
        return intent.putExtra(m.extra("FILENAME"), m.screen + "_playlist.json")
                .putExtra(m.extra("SAVE_AFTER_EXPANDING"), true);
    }

    private void load(Manager m) {
        app.startService(new Intent(m.prefix + "action.LOAD", null, app, m.type)
                .putExtra(m.extra("FILENAME"), m.screen + "_playlist.json")
                .putExtra(m.extra("MAX_AGE_MILLISECS"), DAY));
        Host.run();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsScreensPlaylist() {
        for (Manager m : MANAGERS) {
            listen(m);
            load(m);
            app.startService(expand(m, System.currentTimeMillis()));
            Host.run();
            Playlist expanded = m.getPlaylist.get();
            int tracks = app.getResources().getStringArray(app.getResources().getIdentifier(
                    m.screen + "_track_files", "array", app.getPackageName())).length;
            assertEquals(m.screen, tracks, expanded.size());
            m.setPlaylist.accept(null);
            load(m);
            assertTrue(m.getPlaylist.get().isIdentical(expanded));
            assertEquals("FRESH", app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), 0)
                    .getString("STATUS", null));

            app.startService(expand(m, System.currentTimeMillis() - 2 * DAY));
            Host.run();
            load(m);
            assertEquals(m.screen, List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                    "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), received);
            received.clear();
        }
    }

    @Test
    public void aPlaylistFileThatCannotBeReadEndsTheLoadWithAnError() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m);
            java.nio.file.Files.write(app.getFileStreamPath(m.screen + "_playlist.json").toPath(), "{\"id\":".getBytes());
            load(m);
            assertEquals(m.screen, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
            assertEquals("ERROR_LOADING", app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), 0)
                    .getString("STATUS", null));
            received.clear();
        }
    }

    @Test
    public void cancelStopsARunningExpansion() {
        Manager m = MANAGERS[2];
        listen(m);
        Audio408601_PlaylistManager manager = Host.service(Audio408601_PlaylistManager.class);
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().contains("Audio408601_PlaylistManager"))
                worker = looper;
        shadowOf(worker).pause();
        manager.onStartCommand(expand(m, System.currentTimeMillis()), 0, 1);
        manager.onStartCommand(new Intent(m.prefix + "action.CANCEL", null, app, m.type), 0, 2);
        shadowOf(worker).unPause();
        Host.run();
        assertEquals("ERROR CANCELLED_EXPANDING", received.get(0));
        assertFalse(received.contains("PLAYLIST_EXPANDED"));
    }
}
