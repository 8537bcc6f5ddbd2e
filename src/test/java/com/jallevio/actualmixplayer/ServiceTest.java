/*
 * Tests PlayInBackground's own work: moving on when a song ends, shuffle draws, a play request
 * after stop and media buttons from the session callback. It also covers reporting the position to
 * a returning activity, and the back button. Time runs forward with idle so the player completes
 * songs. Service starts reach the one service instance through deliverServices, and the song
 * number and position come back through the activity's preferences.
 */
package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;

import app.playlist.MediaButtonCallback;

public class ServiceTest extends AppTestBase {

    /** Presses a media button as the service's session hands it to its callback. */
    private void press(MediaButtonCallback callback, int keyCode) {
        // The callback may throw IllegalStateException once its framework handling runs outside a
        // session; the test swallows it and checks the outcome afterwards.
        try {
            callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        } catch (IllegalStateException outsideTheSession) {
            // the framework's own handling wants the call to come from the session
        }
        // Starts made while handling the button go to the service, and a second of looper time
        // lets the screen catch up.
        deliverServices();
        idle(1000);
    }

    @Test
    public void aFinishedSongMovesToTheNextInOrderAndTheScreenFollows() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);

        // 100 s is alpha's full length, so the player completes and moves on to beta, song number
        // 1.
        idle(100000);

        assertEquals(beta, playedId());
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(1, activity.preferences.getInt("songNumber", -1));
        assertEquals("Bo - Beta", text(R.id.tv_song_name));
        assertEquals("2:00", text(R.id.tv_duration));
    }

    @Test
    public void aFinishedSongInShuffleModeDrawsFromAndRefillsTheShuffleFile() throws Exception {
        seedList();
        // A shuffle file holding only position 1 forces the first draw to beta and leaves the file
        // empty.
        write("shuffleplaying.txt", "1\n");
        launch();
        click(R.id.b_shuffle);
        click(R.id.b_pp);

        idle(100000);
        assertEquals(beta, playedId());
        assertEquals("", read("shuffleplaying.txt"));
        assertEquals("Bo - Beta", text(R.id.tv_song_name));

        // 120 s finishes beta; with the file empty it is refilled and one index is drawn and
        // removed, so two of the three indexes remain and the drawn one is not among them.
        idle(120000);
        int picked = activity.preferences.getInt("songNumber", -1);
        assertEquals(new long[]{alpha, beta, gamma}[picked], playedId());
        String left = read("shuffleplaying.txt");
        assertEquals(2, left.split("\n").length);
        // Prefixing a newline lets the check match the picked index as a whole line, the first
        // line included.
        assertFalse(("\n" + left).contains("\n" + picked + "\n"));
    }

    @Test
    public void aPlayRequestAfterAStopPlaysTheCurrentSongAgain() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);
        click(R.id.b_next);
        click(R.id.b_stop);
        assertFalse(service.mediaPlayer.isPlaying());

        // A start with playsong=playit asks the stopped service to play, and it plays the current
        // song, beta after the earlier next.
        app.startService(new Intent(app, PlayInBackground.class).putExtra("playsong", "playit"));
        deliverServices();

        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(beta, playedId());
    }

    @Test
    public void mediaButtonsPauseResumeAndSkip() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);
        // The callback is built directly on the service rather than reached through a media
        // session.
        MediaButtonCallback callback = new MediaButtonCallback(service);

        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.mediaPlayer.isPlaying());

        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(alpha, playedId());

        press(callback, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(beta, playedId());
        assertEquals("Bo - Beta", text(R.id.tv_song_name));
    }

    @Test
    public void aMediaButtonPauseRightAfterNextOrPreviousStopsTheScreensProgress() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);
        MediaButtonCallback callback = new MediaButtonCallback(service);
        idle(500);

        click(R.id.b_next);
        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(3000);
        // Pausing right after a skip stops the screen's progress, so three seconds later it still
        // shows 0:00.
        assertEquals("0:00", text(R.id.tv_progress));

        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(500);
        click(R.id.b_previous);
        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(3000);
        assertEquals("0:00", text(R.id.tv_progress));
    }

    @Test
    public void afterAMediaButtonPauseAndPlayTheServiceReportsTheCurrentPosition() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);
        idle(2500);
        // The activity is stopped, so on return the position it shows comes from what the service
        // reports.
        controller.pause().stop();
        MediaButtonCallback callback = new MediaButtonCallback(service);

        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(2000);
        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(10000);
        controller.restart().resume();
        deliverServices();

        int reported = activity.preferences.getInt("Position", -1);
        int now = service.mediaPlayer.getCurrentPosition();
        // The reported position must not be ahead of the player and may trail it by at most 1000
        // ms.
        assertTrue(reported + " at " + now, reported <= now && now - reported <= 1000);
    }

    @Test
    public void comingBackShowsTheSongAndThePositionTheServiceReports() throws Exception {
        seedList();
        launch();
        click(R.id.b_pp);
        idle(5000);

        controller.pause().stop();
        idle(20000);
        controller.restart().resume();
        deliverServices();
        int reported = activity.preferences.getInt("Position", -1);
        // On return the activity stores the service's playbackPosition under Position.
        assertEquals(service.playbackPosition, reported);
        idle(1000);

        // Playback continued in the background through the 20 s the activity was stopped.
        assertTrue(reported >= 20000);
        assertEquals("Ann - Alpha", text(R.id.tv_song_name));
        assertEquals(activity.formatTime(reported), text(R.id.tv_progress));
    }

    @Test
    public void backMovesTheTaskToTheBack() {
        launch();

        // Back moves the task to the back instead of finishing the activity.
        activity.onBackPressed();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
