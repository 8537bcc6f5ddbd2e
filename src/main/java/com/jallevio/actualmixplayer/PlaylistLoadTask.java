package com.jallevio.actualmixplayer;

import java.io.File;

// Load and setup the selected playlist
public class PlaylistLoadTask implements Runnable {

    // Enclosing class
    public final PlaylistConfirmListener confirmListener;

    public PlaylistLoadTask(PlaylistConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Copies the pending list into nowplaying.txt and rebuilds the song lines, tags and shuffle
     * order from it.
     */
    @Override
    public void run() {
        // Create shuffle plain sequential index list
        String shuffleText = "";

        try {

            // No song is selected and tags are treated as needing a rebuild until a tags file is
            // found.
            confirmListener.outer.activity.selectedIndex = -1;
            confirmListener.outer.activity.listChanged = true;
            confirmListener.outer.activity.tagsText = "";

            // Save the selected list to nowplaying and populate songLines
            confirmListener.outer.activity.nowPlayingText = confirmListener.outer.activity.readFileText(confirmListener.outer.activity.pendingPath);
            confirmListener.outer.activity.writeTextFile(confirmListener.outer.activity.folderPath + "nowplaying.txt", confirmListener.outer.activity.nowPlayingText);
            // One song per line, so the song count is the number of lines. A trailing newline adds
            // no extra entry, because split drops trailing empty strings.
            confirmListener.outer.activity.songLines = confirmListener.outer.activity.nowPlayingText.split("\n");
            confirmListener.outer.activity.songCount = confirmListener.outer.activity.songLines.length;

            // Next load associated tag library if it exists
            if ((new File(confirmListener.outer.activity.folderPath + confirmListener.outer.activity.savedListNames.get(confirmListener.position) + ".tags")).exists()) {
                // tags exist so use them
                confirmListener.outer.activity.listChanged = false;                                          // Don't need to build tags
                confirmListener.outer.activity.tagsText = confirmListener.outer.activity.readFileText(confirmListener.outer.activity.folderPath + confirmListener.outer.activity.savedListNames.get(confirmListener.position) + ".tags");
                confirmListener.outer.activity.writeTextFile(confirmListener.outer.activity.folderPath + "nowplaying_tags.txt", confirmListener.outer.activity.tagsText);

                // Show the now playing list
                confirmListener.outer.activity.showNowPlayingList();

                // Set the total number of songs in this list and update the view of the current queue
                for (int i = 0; i < confirmListener.outer.activity.songCount; i++)
                    shuffleText += i + "\n";                // Line numbers to store to file

                // Store the shuffle ordering and number of songs now playing to prefs
                confirmListener.outer.activity.writeTextFile(confirmListener.outer.activity.folderPath + "shuffleplaying.txt", shuffleText);
                confirmListener.outer.activity.preferences.edit().putInt("songCount", confirmListener.outer.activity.songCount).apply();

                // Finally show the new playlist
                confirmListener.outer.activity.showNowPlayingList();
            } else {
                // No tags file, refresh the now playing list and notify the user
                MainActivity.rebuildListView(confirmListener.outer.activity);
                confirmListener.outer.activity.snackbar = confirmListener.outer.activity.makeSnackbar(confirmListener.outer.activity.findViewById(R.id.activity_main), confirmListener.outer.activity.getResources().getString(R.string.str_2));
                confirmListener.outer.activity.snackbar.show();
            }
        } catch (Exception e) {
        }
    }
}
