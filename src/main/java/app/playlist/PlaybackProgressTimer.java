/*
 * A one-shot countdown that, on finishing while the activity is playing, advances its position one
 * second past the time bar's progress. It refreshes the time display and starts the next timer, so
 * the chain continues until isPlaying becomes false.
 */
package app.playlist;

import android.os.CountDownTimer;

import com.jallevio.actualmixplayer.MainActivity;

public class PlaybackProgressTimer extends CountDownTimer {
    
    public final MainActivity activity;

    public PlaybackProgressTimer(MainActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
    
    @Override
    public void onFinish() {
        try {
            if (activity.isPlaying) {
                activity.playPosition = activity.timeBar.getProgress();
                activity.playPosition += 1000;
                // For example, with a 180000 ms song and progress 179500, the new position 180500
                // is past the end and wraps to 0.
                if (activity.playPosition > activity.songDuration) {
                    activity.playPosition = 0;
                }
                MainActivity.updateTimeDisplay(activity, activity.songDuration, activity.playPosition);
                MainActivity.startProgressTimer(activity);
            }
        } catch (Exception ignored) {
        }
    }
}
