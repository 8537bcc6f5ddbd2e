/*
 * Robolectric tests for the playing-songs and played-songs dialogs, which open from the options
 * menu. Each test long-presses a dialog row and picks a popup action. It then checks the
 * now-playing name and duration labels, that the service's media player is playing, and the played
 * id. The helpers come from AppTestBase, and seedList supplies the alpha, beta and gamma songs.
 */
package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class SongDialogsTest extends AppTestBase {
    /**
     * Reads the latest alert dialog on each call, so it returns the list of whichever dialog the
     * last menu click opened; both dialogs use the playedListsView id.
     */
    private ListView dialogList() {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.playedListsView);
    }

    /**
     * The labels are checked before deliverServices, while the player state and played id are read
     * only after the services are delivered.
     */
    private void assertPlaying(String name, String duration, long id) {
        assertEquals(name, text(R.id.tv_song_name));
        assertEquals(duration, text(R.id.tv_duration));
        deliverServices();
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(id, playedId());
    }

    @Test
    public void playingSongsLongPressPlaysThatSong() throws Exception {
        seedList();
        launch();

        shadowOf(activity).clickMenuItem(R.id.playing_songs);
        longPress(dialogList(), "Bo - Beta");
        choosePopupItem(R.id.play_playing);

        assertPlaying("Bo - Beta", "2:00", beta);
        // Taking the activity through pause, stop, restart and resume checks that the chosen song
        // survives the lifecycle, so next moves from Bo - Beta to gamma.
        controller.pause().stop().restart().resume();
        click(R.id.b_next);
        assertPlaying("gamma", "1:35", gamma);
    }

    @Test
    public void playedSongsLongPressPlaysThatSong() throws Exception {
        seedList();
        // Only index 1 (Bo - Beta) stays in the shuffle set, so the played dialog lists the other
        // two rows.
        write("shuffleplaying.txt", "1\n");
        launch();
        click(R.id.b_shuffle);

        shadowOf(activity).clickMenuItem(R.id.played_songs);
        assertEquals(Arrays.asList("Ann - Alpha", "gamma"), rows(dialogList()));
        longPress(dialogList(), "gamma");
        choosePopupItem(R.id.play_played);

        assertPlaying("gamma", "1:35", gamma);
    }

    @Test
    public void aPlayedSongListedByPathPlaysAndNextFollowsItAfterComingBack() throws Exception {
        seedList();
        long delta = addSong("delta.ogg", "Di", "Delta", 90000);
        // The second entry is a file path rather than an id, so the play action from the played
        // dialog must resolve a path entry.
        write("nowplaying.txt", alpha + "\n/storage/emulated/0/Music/delta.ogg\nbeta.mp3\n");
        write("nowplaying_tags.txt", "Ann - Alpha\nDi - Delta\nBo - Beta\n");
        write("shuffleplaying.txt", "0\n");
        launch();
        click(R.id.b_shuffle);

        shadowOf(activity).clickMenuItem(R.id.played_songs);
        longPress(dialogList(), "Di - Delta");
        choosePopupItem(R.id.play_played);
        assertPlaying("Di - Delta", "1:30", delta);

        controller.pause().stop().restart().resume();
        assertEquals("Di - Delta", text(R.id.tv_song_name));
        // Shuffle is switched off before next, so next follows list order from Di - Delta to Bo -
        // Beta.
        click(R.id.b_shuffle);
        click(R.id.b_next);
        assertPlaying("Bo - Beta", "2:00", beta);
    }

    @Test
    public void aPlayedSongPutBackIntoTheShuffleSetLeavesThePlayedSongs() throws Exception {
        seedList();
        write("shuffleplaying.txt", "1\n");
        launch();
        click(R.id.b_shuffle);

        shadowOf(activity).clickMenuItem(R.id.played_songs);
        longPress(dialogList(), "gamma");
        choosePopupItem(R.id.to_playing_songs);
        // Putting gamma back appends its index 2 after the existing 1 in the shuffle file.
        assertEquals("1\n2", read("shuffleplaying.txt"));

        // Lets the dialog refresh before its rows are read; gamma then appears only in the
        // playing-songs dialog.
        idle(600);
        assertEquals(Arrays.asList("Ann - Alpha"), rows(dialogList()));
        shadowOf(activity).clickMenuItem(R.id.playing_songs);
        assertEquals(Arrays.asList("Bo - Beta", "gamma"), rows(dialogList()));
    }
}
