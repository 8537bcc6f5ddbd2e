/*
 * Reacts to the storage permission outcome. Whichever callback runs first while the "firststart"
 * key is absent sets that key and shows the battery dialog one second later, so the dialog appears
 * once. Refusing access also shows a short toast.
 */
package app.playlist;

import android.os.CountDownTimer;
import android.widget.Toast;

import com.jallevio.actualmixplayer.MainActivity;

public class FirstStartListener implements PermissionRequester.StoragePermissionCallback {

    public final MainActivity activity;

    public FirstStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showPermissionWarning() {
        Toast.makeText(activity,"You may not be able to play music if you do not allow files access.", Toast.LENGTH_SHORT).show();
        if (!activity.preferences.contains("firststart")) {
            activity.preferences.edit().putBoolean("firststart",true).apply();
            // The 100 ms ticks do nothing; only onFinish after 1000 ms matters, and any exception
            // from showing the dialog is dropped.
            new CountDownTimer(1000, 100) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    try {
                        activity.showBatteryDialog();
                    } catch(Exception e){}
                }
            }.start();
        }
    }

    @Override
    public void onStorageReady() {
        // The same as the warning path minus the toast; because the key is set first, a later
        // callback of either kind schedules no second dialog.
        if (!activity.preferences.contains("firststart")) {
            activity.preferences.edit().putBoolean("firststart",true).apply();
            new CountDownTimer(1000, 100) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    try {
                        activity.showBatteryDialog();
                    } catch(Exception e){}
                }
            }.start();
        }
    }
}
