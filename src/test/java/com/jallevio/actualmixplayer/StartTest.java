/*
 * Robolectric tests of what MainActivity restores or rebuilds at launch from nowplaying.txt,
 * nowplaying_tags.txt, shuffleplaying.txt and the myOptions preferences. They also cover the
 * rotating image view and where clicking it leads. When no tags file exists, one test builds the
 * activity by hand. This lets it watch the snackbar and the step-by-step growth of tagsText before
 * the activity starts.
 */
package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class StartTest extends AppTestBase {

    @Test
    public void launchShowsTheSavedTagsAsTheListRows() throws Exception {
        // Entries are song ids or file names; when a tags file exists, its lines become the row
        // labels as written.
        write("nowplaying.txt", "12\nb.mp3\n");
        write("nowplaying_tags.txt", "Artist One - Song A\nb\n");

        launch();

        assertEquals(Arrays.asList("Artist One - Song A", "b"), rows(activity.findViewById(R.id.listView)));
    }

    @Test
    public void withoutTagsTheLabelsAreRebuiltStepByStep() throws Exception {
        long alpha = addSong("alpha.mp3", "Ann", "Alpha", 100000);
        addSong("beta.mp3", null, null, 120000);
        // missing.mp3 matches no added song, so the rebuild drops it from nowplaying.txt.
        write("nowplaying.txt", alpha + "\nbeta.mp3\nmissing.mp3\n");

        // Only create runs here, so the state in the middle of the rebuild can be read before
        // start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        activity = controller.get();
        Snackbar snackbar = activity.snackbar;
        assertTrue(snackbar.isShownOrQueued());
        assertEquals(app.getString(R.string.str_2), ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals("", activity.tagsText);
        // A short idle builds one label, which shows the rebuild adds one line per step.
        idle(40);
        assertEquals("Ann - Alpha\n", activity.tagsText);
        controller.start().postCreate(null).resume().visible();

        idle(1000);
        // beta has no artist or title, so its label falls back to the file name without its
        // extension.
        assertEquals("Ann - Alpha\nbeta\n", read("nowplaying_tags.txt"));
        assertEquals(alpha + "\nbeta.mp3\n", read("nowplaying.txt"));
        // The shuffle file is rewritten with one index per surviving row, 0 and 1.
        assertEquals("0\n1\n", read("shuffleplaying.txt"));
        assertEquals(Arrays.asList("Ann - Alpha", "beta"), rows(activity.findViewById(R.id.listView)));
        assertFalse(snackbar.isShownOrQueued());
    }

    @Test
    public void theRebuildLabelsAnOggPathByItsFileName() throws Exception {
        addSong("delta.ogg", "Di", "Delta", 90000);
        long alpha = addSong("alpha.mp3", "Ann", "Alpha", 100000);
        // The ogg entry is a full path, and its label comes from the tags of the song with that
        // file name.
        write("nowplaying.txt", "/storage/emulated/0/Music/delta.ogg\n" + alpha + "\n");

        launch();
        idle(1000);

        assertEquals("Di - Delta\nAnn - Alpha\n", read("nowplaying_tags.txt"));
        assertEquals("/storage/emulated/0/Music/delta.ogg\n" + alpha + "\n", read("nowplaying.txt"));
    }

    @Test
    public void theShuffleIconIsRestored() throws Exception {
        // The preference is written before launch so that onCreate can read it when restoring the
        // icon.
        app.getSharedPreferences("myOptions", Context.MODE_PRIVATE).edit().putBoolean("isShuffle", true).apply();

        launch();

        assertEquals(R.drawable.ic_shuffle, imageOf(R.id.b_shuffle));
    }

    @Test
    public void adImagesRotateAndOpenTheStorePageOfTheImageShown() throws Exception {
        launch();

        // Each 30000 ms idle moves the image view on by one picture.
        idle(30000);
        assertEquals(R.drawable.bhydrat, imageOf(R.id.imageAdView));
        idle(30000);
        assertEquals(R.drawable.bclass, imageOf(R.id.imageAdView));

        // The click opens a view intent for the store page matching the picture currently shown.
        activity.findViewById(R.id.imageAdView).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.apptwo", store.getDataString());
    }
}
