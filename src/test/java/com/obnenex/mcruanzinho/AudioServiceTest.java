package com.obnenex.mcruanzinho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService driven as the screens drive it: bound, then PLAY / PAUSE / NEXT / ... intents and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.obnenex.mcruanzinho.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Host.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(P + "extra.STATE"))
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                else
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        Host.service(AudioService.class);
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.run();
        playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio408601_track_files,
                R.array.Audio408601_track_titles, R.array.Audio408601_track_descriptions,
                R.array.Audio408601_track_types).build();
    }

    private void send(String action, int index) {
        service.setPlaylist(playlist);
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        Host.run();
    }

    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Host.run();
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Remix 1", service.getNowPlayingText());
        assertEquals(5000, service.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, service.getPosition());

        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(1000, service.getPosition());
        service.seekTo(3000);
        Host.run();
        assertEquals(3000, service.getPosition());

        send(service.getNextAction(), 0);
        assertEquals("Remix 2", service.getCurrentItem().title);
        send(service.getPrevAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void followsTheRepeatModeAfterTheLastTrack() {
        send(service.getPlayAction(), 2);
        playToEnd();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states.clear();
        playToEnd();
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        while (service.isPlaying()) {
            assertTrue(played.add(playlist.getCurrentIndex()));
            playToEnd();
        }
        assertEquals(Set.of(0, 1, 2), played);
    }

    @Test
    public void aRemoteFileIsStreamedUnlessTheOfflineCacheHasIt() {
        String url = "http://localhost/remix.mp3";
        playlist = new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {url}, new String[] {"Remote"},
                null, new String[] {"file"}).build();
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isStreaming());

        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(url, app.getFileStreamPath("remix.mp3").getPath());
        cache.setState(url, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            send(service.getStopAction(), 0);
            send(service.getPlayAction(), 0);
            assertTrue(service.isPlaying() && !service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInErrorAndStopped() {
        playlist = new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {"audio/missing.wav"},
                new String[] {"Missing"}, null, new String[] {"asset"}).build();
        send(service.getPlayAction(), 0);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Missing"));
        assertEquals(List.of("Preparing", "Stopped"), states);
        assertNull(service.getCurrentItem());
    }
}
