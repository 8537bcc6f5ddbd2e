/*
 * Reads the key event from a media button intent, passes it straight to the default handling while
 * the service's ignoringButtons flag is set, and otherwise acts on it. Play/pause keys alternate
 * between asking the service to pause and restarting its player directly, tracked by the service's
 * pausedByButton flag. Next and play keys move to the next song, but only while the player is
 * already playing. Each handled press sets the flag and starts a one-second timer that clears it,
 * and every path returns the superclass result.
 */
package app.playlist;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallevio.actualmixplayer.PlayInBackground;

/**
 * Handles media button presses for the background service. After a press, ignoringButtons stays set
 * for about a second, so repeat presses are ignored.
 */
public class MediaButtonCallback extends MediaSession.Callback {
    
    public final PlayInBackground service;

    public MediaButtonCallback(PlayInBackground service) {
        this.service = service;
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        boolean nextKeyPressed;
        KeyEvent keyEvent;
        // The typed getParcelableExtra overload exists only from API 33, so older releases fall
        // back to the untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            keyEvent = mediaButtonIntent.getParcelableExtra(
                    Intent.EXTRA_KEY_EVENT, KeyEvent.class);
        } else {
            keyEvent = mediaButtonIntent.
                    getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        }
        // With no key event, nothing is changed and only the default handling runs.
        if (keyEvent != null) {
            int keyCode = keyEvent.getKeyCode();
            // While ignoringButtons is set, the event is passed straight to the default handling.
            if (service.ignoringButtons) {
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
            // Set before any action, so a second press arriving while this one is handled, or
            // within the next second, takes the early return above.
            service.ignoringButtons = true;
            // KEYCODE_MEDIA_PLAY is not counted here; it is handled together with the next key
            // below.
            boolean playOrPauseKeyPressed = (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) | (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE);
            try {
                if (playOrPauseKeyPressed) {
                    // Each press flips between pausing through the service and, once pausedByButton
                    // is set, resuming the player directly.
                    if (!service.pausedByButton) {
                        Intent pauseIntent = new Intent(service.getApplicationContext(), PlayInBackground.class);
                        pauseIntent.putExtra("pausesong", "pauseit");
                        service.startService(pauseIntent);
                        // Tell the activity to pause its progress timer
                        try {
                            Intent timerIntent = new Intent("changename");
                            timerIntent.putExtra("changename", "pausetimer");
                            LocalBroadcastManager.getInstance(service).sendBroadcast(timerIntent);
                        } catch (Exception ignored) {
                        }
                        service.pausedByButton = true;
                        // The thrown exception only leaves the try block, so the resume branch
                        // below cannot run in the same press right after pausedByButton was set;
                        // execution continues at the next-key check.
                        throw new Exception();
                    }
                    if (service.pausedByButton) {
                        service.mediaPlayer.start();
                        service.startPositionTimer();
                        service.pausedByButton = false;
                        // Tell the activity to resume its progress timer
                        try {
                            Intent timerIntent = new Intent("changename");
                            timerIntent.putExtra("changename", "resumetimer");
                            LocalBroadcastManager.getInstance(service).sendBroadcast(timerIntent);
                        } catch (Exception ignored) {
                        }
                        // Same exit as above, skipping nothing else but the rest of this block.
                        throw new Exception();
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                nextKeyPressed = (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT);
                // After a play/pause key neither condition matches, so this step does nothing. A
                // play key while paused also does nothing here, because isPlaying is false.
                if (nextKeyPressed | (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)) {
                    if (service.mediaPlayer.isPlaying()) {
                        PlayInBackground.playNextSong(service);
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                // Clears ignoringButtons after 1000 ms, ending the debounce window.
                new CountDownTimer(1000, 500) {

                    // The 500 ms tick is left empty; only the finish matters.
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        try {
                            service.ignoringButtons = false;
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
            } catch (Exception ignored) {
            }
        }
        return super.onMediaButtonEvent(mediaButtonIntent);
    }

    /**
     * The transport callbacks add nothing and defer to the platform's default behaviour.
     */
    @Override
    public void onPlay() {
        super.onPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
