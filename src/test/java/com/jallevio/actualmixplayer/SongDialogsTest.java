package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SongDialogsTest extends AppTestBase {
    private long alpha, beta, gamma;

    private void seedIdList() throws Exception {
        alpha = addSong("alpha.mp3", "Ann", "Alpha", 100000);
        beta = addSong("beta.mp3", "Bo", "Beta", 120000);
        gamma = addSong("gamma.mp3", "Cid", "Gamma", 95000);
        write("nowplaying.txt", alpha + "\n" + beta + "\n" + gamma + "\n");
        write("nowplaying_tags.txt", "Ann - Alpha\nBo - Beta\nCid - Gamma\n");
    }

    private ListView dialogList() {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.playedListsView);
    }

    private void assertPlaying(String name, String duration, long id) {
        assertEquals(name, ((TextView) activity.findViewById(R.id.tv_song_name)).getText().toString());
        assertEquals(duration, ((TextView) activity.findViewById(R.id.tv_duration)).getText().toString());
        deliverServices();
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(MediaStore.Audio.Media.getContentUri("external") + "/" + id, shadowOf(service.mediaPlayer).getSourceUri().toString());
    }

    @Test
    public void playingSongsLongPressPlaysThatSong() throws Exception {
        seedIdList();
        launch();

        shadowOf(activity).clickMenuItem(R.id.playing_songs);
        longPress(dialogList(), "Bo - Beta");
        choosePopupItem(R.id.play_playing);

        assertPlaying("Bo - Beta", "2:00", beta);
    }

    @Test
    public void playedSongsLongPressPlaysThatSong() throws Exception {
        seedIdList();
        write("shuffleplaying.txt", "1\n");
        launch();
        activity.findViewById(R.id.b_shuffle).performClick();

        shadowOf(activity).clickMenuItem(R.id.played_songs);
        assertEquals(2, dialogList().getCount());
        longPress(dialogList(), "Cid - Gamma");
        choosePopupItem(R.id.play_played);

        assertPlaying("Cid - Gamma", "1:35", gamma);
    }
}
