/*
 * Drives playback from the main screen: play/pause, stop, next, previous, shuffle, the time bar
 * and taps on rows. Clicks go through AppTestBase.click, which hands each service start to the one
 * PlayInBackground. The assertions can therefore read both the screen and the service's
 * MediaPlayer, whose source URI ends in the id played. Durations come from the media info that
 * addSong registers.
 */
package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class PlaybackTest extends AppTestBase {

    @Test
    public void playPauseResumeAndStop() throws Exception {
        seedList();
        launch();

        click(R.id.b_pp);
        assertEquals("Ann - Alpha", text(R.id.tv_song_name));
        // alpha's 100000 ms shows as 1:40.
        assertEquals("1:40", text(R.id.tv_duration));
        assertEquals(R.drawable.ic_pause, imageOf(R.id.b_pp));
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(alpha, playedId());
        // Two seconds of looper time move the progress text to 0:02.
        idle(2000);
        assertEquals("0:02", text(R.id.tv_progress));

        click(R.id.b_pp);
        assertEquals(R.drawable.ic_play, imageOf(R.id.b_pp));
        assertFalse(service.mediaPlayer.isPlaying());

        click(R.id.b_pp);
        assertEquals(R.drawable.ic_pause, imageOf(R.id.b_pp));
        assertTrue(service.mediaPlayer.isPlaying());
        // Resuming after the pause keeps the same song.
        assertEquals(alpha, playedId());

        click(R.id.b_stop);
        // Stop clears the song name and resets the duration text to 0:00.
        assertEquals("", text(R.id.tv_song_name));
        assertEquals("0:00", text(R.id.tv_duration));
        assertEquals(R.drawable.ic_play, imageOf(R.id.b_pp));
        assertFalse(service.mediaPlayer.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);

        // Previous from the first song wraps to the last, gamma, whose label is its file name as
        // it has no tags.
        click(R.id.b_previous);
        assertEquals("gamma", text(R.id.tv_song_name));
        assertEquals(gamma, playedId());

        click(R.id.b_next);
        assertEquals("Ann - Alpha", text(R.id.tv_song_name));
        assertEquals(alpha, playedId());

        // beta is listed by file name, yet it plays by its library id, and its 120000 ms shows as
        // 2:00.
        click(R.id.b_next);
        assertEquals("Bo - Beta", text(R.id.tv_song_name));
        assertEquals("2:00", text(R.id.tv_duration));
        assertEquals(beta, playedId());
    }

    @Test
    public void aListedPathOfAnOggFilePlaysByItsFileName() throws Exception {
        seedList();
        long delta = addSong("delta.ogg", "Di", "Delta", 90000);
        // A full path in the list is matched to the library by its file name, delta.ogg.
        write("nowplaying.txt", "/storage/emulated/0/Music/delta.ogg\n" + alpha + "\n");
        write("nowplaying_tags.txt", "Di - Delta\nAnn - Alpha\n");
        launch();

        click(R.id.b_pp);
        assertEquals("Di - Delta", text(R.id.tv_song_name));
        assertEquals(delta, playedId());

        click(R.id.b_next);
        // Two nexts in the two-song list come back round to delta.
        click(R.id.b_next);
        assertEquals("Di - Delta", text(R.id.tv_song_name));
        assertEquals(delta, playedId());
    }

    @Test
    public void nextInShuffleModePlaysAndRemovesAnIndexOfTheShuffleFile() throws Exception {
        seedList();
        // The shuffle file holds positions 1 (beta) and 2 (gamma). Next draws one of them at
        // random and removes it, so the test accepts either draw and checks that the other is what
        // remains.
        write("shuffleplaying.txt", "1\n2\n");
        launch();
        click(R.id.b_shuffle);
        click(R.id.b_pp);

        click(R.id.b_next);

        String left = read("shuffleplaying.txt");
        assertTrue(left.equals("1\n") || left.equals("2\n"));
        boolean betaPicked = left.equals("2\n");
        assertEquals(betaPicked ? "Bo - Beta" : "gamma", text(R.id.tv_song_name));
        assertEquals(betaPicked ? beta : gamma, playedId());
    }

    @Test
    public void touchingTheTimeBarSeeksThePlayer() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);

        View bar = activity.findViewById(R.id.pb_time);
        long now = SystemClock.uptimeMillis();
        // A touch at half the bar's width seeks to half of alpha's 100000 ms, which is 50000.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        // The seek reaches the player as a service start, so it is delivered before the check.
        deliverServices();
        idle(0);

        assertEquals(50000, service.mediaPlayer.getCurrentPosition());
        assertEquals("0:50", text(R.id.tv_progress));
    }

    @Test
    public void shuffleToggleSwitchesIconPreferenceAndPlayedSongsItem() throws Exception {
        seedList();
        launch();
        assertFalse(visibleMenuItems().contains("Played songs"));

        click(R.id.b_shuffle);
        assertTrue(activity.preferences.getBoolean("isShuffle", false));
        assertEquals(R.drawable.ic_shuffle, imageOf(R.id.b_shuffle));
        assertTrue(visibleMenuItems().contains("Played songs"));

        click(R.id.b_shuffle);
        // The default is true here, so the assertion passes only if false was stored under
        // isShuffle.
        assertFalse(activity.preferences.getBoolean("isShuffle", true));
        assertEquals(R.drawable.ic_repeat, imageOf(R.id.b_shuffle));
        assertFalse(visibleMenuItems().contains("Played songs"));
    }

    @Test
    public void tappingARowPlaysThatSong() throws Exception {
        seedList();
        launch();

        // Row 1 is beta; the tap starts the service, and that start must be delivered before the
        // player is checked.
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(1);
        idle(0);
        deliverServices();

        assertEquals("Bo - Beta", text(R.id.tv_song_name));
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(beta, playedId());
    }
}
