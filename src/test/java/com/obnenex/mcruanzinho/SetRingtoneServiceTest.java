/*
 * Starts SetRingtoneService with a bundled track, a kind of sound and an empty folder. It records
 * the outcome the service broadcasts locally, then checks the device's default sound and the media
 * store row that sound points to. setAs() registers a receiver before starting the service, so
 * each call adds one word, RINGTONE_SET or ERROR, to results in call order.
 */
package com.obnenex.mcruanzinho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Common prefix of the service's extras and broadcast actions; results keep only the part
     * after it.
     */
    private static final String P = "com.obnenex.mcruanzinho.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        Host.reset();
    }

    private void setAs(String url, int type) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver unregisters itself on its first broadcast, so it records at most one result
        // and a later setAs() cannot record twice.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
            }
        }, filter);
        AudioItem item = new AudioItem(url, "Remix 1", "", AudioItem.TrackType.ASSET);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "").putExtra(P + "RINGTONE_TYPE", type));
        Host.run();
    }

    @Test
    public void setsABundledTrackAsEachKindOfSound() {
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            setAs("audio/track1.wav", types[i]);
            assertEquals("RINGTONE_SET", results.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default sound's URI must resolve to a media store row. That row's file path must
            // hold a copy of a fixed byte length, and its flag for this kind of sound must be 1.
            try (Cursor entry = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(entry.moveToFirst());
                File copy = new File(entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DATA)));
                assertEquals(16044, copy.length());
                assertEquals(1, entry.getInt(entry.getColumnIndex(flags[i])));
            }
        }
    }

    @Test
    public void aBadItemGivesError() {
        // An asset path that does not exist yields only ERROR, with no RINGTONE_SET.
        setAs("audio/missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), results);
    }
}
