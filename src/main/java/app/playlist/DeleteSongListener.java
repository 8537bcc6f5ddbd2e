/*
 * Handles the popup menu's delete item for one song: after a Yes in a confirm dialog it stops
 * playback, removes the song's line from the now-playing tags and list files, rewrites the shuffle
 * index file and saved counts, then reloads the activity's list state and redraws it. The listener
 * holds only the activity and the text to match. Every file and field it touches lives on
 * MainActivity and is reached through folderPath, readFileText and writeTextFile.
 */
package app.playlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.jallevio.actualmixplayer.MainActivity;
import com.jallevio.actualmixplayer.R;

public class DeleteSongListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    /**
     * Compared for equality with whole lines of nowplaying_tags.txt, so it only matches a line
     * with exactly this text.
     */
    public final String songPath;

    public DeleteSongListener(MainActivity activity, String songPath) {
        this.activity = activity;
        this.songPath = songPath;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.delete_file) {
            try {
                // Nothing is removed until Yes is pressed; No or cancelling the dialog leaves all
                // files as they were.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Please confirm")
                        .setMessage("Are you sure?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Triggers the stop button's own click handler before any file
                                    // is changed.
                                    View view = activity.findViewById(R.id.b_stop);
                                    view.performClick();
                                    String fileText = activity.readFileText(activity.folderPath + "nowplaying_tags.txt");
                                    // split drops trailing empty strings, so a file ending in a
                                    // newline gives one item per line; e.g. "a\nb\n" gives ["a",
                                    // "b"].
                                    String[] songs = fileText.split("\n");
                                    int deleteIndex = -1;
                                    for (int i = 0; i < songs.length; i++) {
                                        String song = songs[i];
                                        // The last matching line wins; with no match deleteIndex stays
                                        // -1 and no line is removed.
                                        if (songPath.equals(song)) deleteIndex = i;
                                    }//for
                                    // The tags file is rebuilt from every line except deleteIndex,
                                    // each line ending in a newline.
                                    fileText = "";
                                    for (int i = 0; i < songs.length; i++)
                                        if (i != deleteIndex) fileText = fileText + songs[i] + "\n";
                                    activity.writeTextFile(activity.folderPath + "nowplaying_tags.txt", fileText);
                                    // The same index is removed from nowplaying.txt, so this
                                    // relies on line i of the tags file describing line i of the
                                    // list file.
                                    fileText = activity.readFileText(activity.folderPath + "nowplaying.txt");
                                    songs = fileText.split("\n");
                                    activity.songCount = songs.length;
                                    fileText = "";
                                    for (int i = 0; i < songs.length; i++)
                                        if (i != deleteIndex) fileText = fileText + songs[i] + "\n";
                                    activity.writeTextFile(activity.folderPath + "nowplaying.txt", fileText);
                                    fileText = "";
                                    // The count is set one below the line count read just above;
                                    // e.g. 5 lines give songCount 4, and shuffleplaying.txt then
                                    // holds 0 to 3 in plain order.
                                    activity.songCount = songs.length - 1;
                                    for (int i = 0; i < activity.songCount; i++) fileText = fileText + i + "\n";
                                    activity.writeTextFile(activity.folderPath + "shuffleplaying.txt", fileText);
                                    // Each value is saved through its own editor with apply(),
                                    // which writes to disk asynchronously.
                                    activity.preferences.edit().putInt("songCount", activity.songCount).apply();
                                    activity.preferences.edit().putBoolean("isPlaying", activity.isPlaying).apply();
                                    activity.preferences.edit().putBoolean("isPaused", activity.isPaused).apply();
                                    ((ListView) activity.findViewById(R.id.listView)).setAdapter(null);
                                    activity.nowPlayingText = activity.readFileText(activity.folderPath + "nowplaying.txt");
                                    activity.songLines = activity.nowPlayingText.split("\n");
                                    activity.songCount = activity.songLines.length;
                                    activity.listChanged = false;
                                    activity.tagsText = activity.readFileText(activity.folderPath + "nowplaying_tags.txt");
                                    activity.showNowPlayingList();
                                } catch (Exception ignored) {
                                }
                                // Reached whether or not the steps above threw, since their
                                // exceptions are swallowed; any file written before a failure
                                // stays written.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Styling comes after show() because an AlertDialog creates its window content and
                // buttons when it is shown; getButton before that returns null.
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            } catch (Exception e) {
            }
        }//if
        return true;
    }
}
