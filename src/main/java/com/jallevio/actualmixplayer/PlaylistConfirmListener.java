package com.jallevio.actualmixplayer;

import android.content.DialogInterface;

import java.io.File;

/**
 * Replaces the now playing list with the saved list at the given position once the user picks Yes.
 */
public class PlaylistConfirmListener implements DialogInterface.OnClickListener {

    // Enclosing class and parameter passed in
    public final PlaylistItemClickListener outer;
    public final int position;

    public PlaylistConfirmListener(PlaylistItemClickListener outer, int position) {
        this.outer = outer;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stop playback
        outer.activity.findViewById(R.id.b_stop).performClick();

        // Reset to start of list
        outer.activity.songNumber = 0;
        // Playback restarts from the first song of the new list, and the reset is persisted so a
        // restart does not resume at an old index.
        outer.activity.preferences.edit().putInt("songNumber", outer.activity.songNumber).apply();

        // Load to now playing list and update saved meta-data
        try {
            // Set the requested list as pending, store name as current
            outer.activity.pendingPath = outer.activity.folderPath + outer.activity.savedListNames.get(position) + ".lst";
            outer.activity.preferences.edit().putString("currentList", outer.activity.savedListNames.get(position)).apply();
            outer.activity.currentListName = outer.activity.savedListNames.get(position);

            // Delete existing song and tags list files
            new File(outer.activity.folderPath + "nowplaying.txt").delete();
            new File(outer.activity.folderPath + "nowplaying_tags.txt").delete();
            new File(outer.activity.folderPath + "shuffleplaying.txt").delete();

            // Clear the adapter
            outer.listView.setAdapter(null);
        } catch (Exception e) {
        }

        // Load the list on the UI thread
        outer.activity.runOnUiThread(new PlaylistLoadTask(this));

        // Now close this dialog and the saved playlist
        dialog.dismiss();
        // Both dialogs are closed here, even if the step above threw.
        outer.dialog.dismiss();
    }

}
