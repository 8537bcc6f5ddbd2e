/*
 * Checks adding songs through the document picker. Each test puts songs in the media library with
 * addSong and launches the app. It then feeds a picker result back through pick and reads the list
 * files the app writes. pickSeveral wraps several document URIs in ClipData, while a single song
 * comes back as the intent's data, so both result shapes are covered. The second test makes
 * reading one song's metadata throw and expects that song to be skipped.
 */
package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

public class AddSongsTest extends AppTestBase {

    /**
     * Builds a document URI of the shape the picker returns; the id after the encoded colon is the
     * MediaStore id from addSong, which the app is expected to write into nowplaying.txt.
     */
    private Uri picked(long id) {
        return Uri.parse("content://com.android.providers.media.documents/document/audio%3A" + id);
    }

    private void pick(Intent result) {
        shadowOf(activity).clickMenuItem(R.id.menu_picker_any);
        // The picker must be started for result with request code 4532; receiveResult hands the
        // result back under that same code, so the app's handler only sees it if the codes match.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4532, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // Runs the main looper 1000 ms so the app finishes handling the result before the files
        // are read.
        idle(1000);
    }

    /** Picks the songs in one go, as the picker hands several documents back in its ClipData. */
    private void pickSeveral(long... ids) {
        // ClipData takes its first item in the constructor, so the loop adds the rest from index
        // 1; ids must hold at least one id.
        ClipData clip = new ClipData("songs", new String[]{"audio/mpeg"}, new ClipData.Item(picked(ids[0])));
        for (int i = 1; i < ids.length; i++) clip.addItem(new ClipData.Item(picked(ids[i])));
        Intent several = new Intent();
        several.setClipData(clip);
        pick(several);
    }

    @Test
    public void pickedSongsAreAppendedAndLabelled() throws Exception {
        long alpha = addSong("alpha.mp3", "Ann", "Alpha", 100000);
        long beta = addSong("beta.mp3", null, null, 120000);
        long gamma = addSong("gamma.mp3", "Cid", "Gamma", 90000);
        launch();

        pickSeveral(alpha, beta);
        assertEquals(alpha + "\n" + beta + "\n", read("nowplaying.txt"));
        // beta has no artist or title tag, so its label falls back to its display name without the
        // extension.
        assertEquals("Ann - Alpha\nbeta\n", read("nowplaying_tags.txt"));

        // A single pick arrives as the intent's data instead of ClipData, and is appended after
        // the two earlier songs.
        pick(new Intent().setData(picked(gamma)));
        assertEquals(alpha + "\n" + beta + "\n" + gamma + "\n", read("nowplaying.txt"));
        assertEquals("Ann - Alpha\nbeta\nCid - Gamma\n", read("nowplaying_tags.txt"));
        assertEquals(Arrays.asList("Ann - Alpha", "beta", "Cid - Gamma"), rows(activity.findViewById(R.id.listView)));
        // The shuffle file holds every position, 0 to 2, of the three-song list.
        assertEquals("0\n1\n2\n", read("shuffleplaying.txt"));
    }

    @Test
    public void aPickedSongWhoseTagsCannotBeReadIsLeftOutOfAnEmptyList() throws Exception {
        long alpha = addSong("alpha.mp3", "Ann", "Alpha", 100000);
        long broken = addSong("broken.mp3", "Bo", "Broken", 120000);
        // The retriever throws for broken's media content URI, so reading its tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app,
                Uri.parse(MediaStore.Audio.Media.getContentUri("external") + "/" + broken)), new IllegalArgumentException());
        long gamma = addSong("gamma.mp3", "Cid", "Gamma", 90000);
        launch();

        pickSeveral(alpha, broken, gamma);

        // Only the two readable songs are written, in the order they were picked.
        assertEquals(alpha + "\n" + gamma + "\n", read("nowplaying.txt"));
        assertEquals("Ann - Alpha\nCid - Gamma\n", read("nowplaying_tags.txt"));
    }
}
