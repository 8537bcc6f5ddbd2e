/*
 * Rebuilds tags for the current list one entry per 30 ms timer. Each run resolves the next
 * songLines entry, adds its title to tagsText or records its position in unresolvedIndexes, then
 * passes control to MainActivity.rebuildListView. It differs from PlaylistLoader in three ways: it
 * cuts every entry to the text after its last slash, it has no content-URI branch, and its
 * fallback title is a file name stripped of its path and its .mp3, .ogg or .wav extension. The
 * finishing branch filters nowplaying.txt, merges the tags, writes the named list copies, resets
 * the shuffle order and count, and dismisses the snackbar, using the same shared activity state.
 */
package app.playlist;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;

import com.jallevio.actualmixplayer.MainActivity;

public class PlaylistRebuilder implements Runnable {
    public final MainActivity activity;

    public PlaylistRebuilder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try
        {
            // Only onFinish does any work, after about 30 ms.
            new CountDownTimer(30, 10) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    // Advances while a next line exists and listChanged is set; with 3 lines,
                    // index 1 moves to 2, and index 2 finishes.
                    if (activity.selectedIndex <= activity.songCount - 2 && activity.listChanged) {
                        activity.selectedIndex++;
                        try {
                            activity.importedText = activity.songLines[activity.selectedIndex];
                            if (activity.importedText.contains("/")) {
                                // "/x/song.mp3" becomes "song.mp3" and "/x/song.ogg" "song.ogg".
                                activity.importedText=activity.importedText.substring(activity.importedText.lastIndexOf("/") + 1);
                            }// if
                            try {
                                // A non-number throws and goes to a name lookup, external first,
                                // then internal. If both return null, the position is recorded and
                                // no title is added.
                                activity.songId= Integer.parseInt(activity.importedText);
                                activity.songUri = MediaStore.Audio.Media.getContentUri("external");
                                activity.songUri = Uri.parse(activity.songUri.toString()+"/"+activity.songId);
                            } catch (Exception e) {
                                activity.songUri = activity.findExternalUri(activity.importedText);
                                if (activity.songUri == null) activity.songUri = activity.findInternalUri(activity.importedText);
                                // remember the index of an entry that could not be resolved
                                if (activity.songUri==null)  activity.unresolvedIndexes = activity.unresolvedIndexes + (activity.selectedIndex+activity.importedCount) + "\n";
                            }//end try
                            if (activity.songUri!=null) {
                                activity.metadataRetriever.setDataSource(activity.getApplicationContext() , activity.songUri);
                                activity.songTitle = activity.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                activity.songTitle = activity.songTitle + " - " + activity.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                // Missing tags appear as the text "null" after concatenation,
                                // which these two tests catch.
                                if (activity.songTitle.contains("null - ") | activity.songTitle.contains(" - null")) {
                                    // The fallback starts from the raw line. A bare non-negative
                                    // number is replaced by its MediaStore DISPLAY_NAME when the
                                    // query finds a row.
                                    activity.songTitle = activity.songLines[activity.selectedIndex];
                                    try {
                                        int mediaId = Integer.parseInt(activity.songTitle);
                                        if (mediaId > -1) {
                                            String[] projection = {
                                                    MediaStore.MediaColumns.TITLE,
                                                    MediaStore.MediaColumns.DISPLAY_NAME,
                                                    MediaStore.MediaColumns.ARTIST
                                            };
                                            Uri uri = MediaStore.Audio.Media.getContentUri("external");
                                            Cursor cursor = activity.getContentResolver().query(uri, projection, "_id=?", new String[]{activity.songTitle}, null);
                                            if (cursor != null && cursor.moveToFirst()) {
                                                int displayNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                                                activity.songTitle = cursor.getString(displayNameColumn);
                                                cursor.close();
                                            }//if
                                        }//if
                                    } catch (Exception ignored) {
                                    }
                                    // Keeps the text between the last slash and the last
                                    // extension; "/music/My Song.mp3" gives "My Song". With no
                                    // slash, lastIndexOf returns -1, so the cut starts at 0.
                                    if (activity.songTitle.contains(".mp3")) activity.songTitle = activity.songTitle.substring(activity.songTitle.lastIndexOf("/") + 1, activity.songTitle.lastIndexOf(".mp3"));
                                    if (activity.songTitle.contains(".ogg")) activity.songTitle = activity.songTitle.substring(activity.songTitle.lastIndexOf("/") + 1, activity.songTitle.lastIndexOf(".ogg"));
                                    if (activity.songTitle.contains(".wav")) activity.songTitle = activity.songTitle.substring(activity.songTitle.lastIndexOf("/") + 1, activity.songTitle.lastIndexOf(".wav"));
                                }//if
                                // Five halving passes collapse runs of up to 32 spaces to one;
                                // e.g. 6 becomes 3, then 2, then 1.
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                // Tags grow only for resolved entries, so an unresolved entry
                                // leaves no tags line.
                                activity.tagsText = activity.tagsText + activity.songTitle + "\n";
                            }//if
                        } catch (Exception e) {
                            // an entry that fails on the way is dropped like an unresolvable one
                            activity.unresolvedIndexes = activity.unresolvedIndexes + (activity.selectedIndex+activity.importedCount) + "\n";
                        }
                        // Runs after each entry, whether it resolved or not.
                        MainActivity.rebuildListView(activity);
                    }else{
                        // With listChanged cleared, any later run comes straight here.
                        activity.listChanged = false;
                        String listText = activity.readFileText(activity.folderPath + "nowplaying.txt");
                        if (!activity.unresolvedIndexes.equals("")) {
                            // drop the entries whose index was recorded as unresolvable
                            String[] lines = activity.unresolvedIndexes.split("\n");
                            String[] songs = listText.split("\n");
                            listText = "";
                            for (int i = 0; i < songs.length; i++) {
                                boolean unresolved = false;
                                for (int j = 0; j < lines.length; j++)
                                    if (i == Integer.parseInt(lines[j])) unresolved = true;
                                if (!unresolved) listText = listText + songs[i] + "\n";
                            }//for
                        }//if
                        activity.nowPlayingText = activity.readFileText(activity.folderPath + "nowplaying_tags.txt");
                        // The existing tags stay first, and this pass's titles are appended after
                        // them.
                        activity.tagsText = activity.nowPlayingText + activity.tagsText;
                        activity.writeTextFile(activity.folderPath + "nowplaying_tags.txt" , activity.tagsText);
                        activity.nowPlayingText = listText;
                        String[] lines = activity.nowPlayingText.split("\n");
                        // Points at the last kept line; an empty list splits into one empty item,
                        // so this gives 0 and songCount 1.
                        activity.selectedIndex = lines.length - 1;
                        activity.writeTextFile(activity.folderPath + "nowplaying.txt" , activity.nowPlayingText);
                        // A named list is also saved as <name>.lst and <name>.tags.
                        if (!activity.currentListName.equals("")) {
                            activity.writeTextFile(activity.folderPath + activity.currentListName + ".lst" , activity.nowPlayingText);
                            activity.writeTextFile(activity.folderPath + activity.currentListName + ".tags" , activity.tagsText);
                        }//if
                        activity.showNowPlayingList();
                        String shuffleText = "";
                        // The shuffle order is reset to 0 through selectedIndex.
                        for (int i = 0; i <= activity.selectedIndex; i++) shuffleText = shuffleText + String.valueOf(i) + "\n";
                        activity.writeTextFile(activity.folderPath + "shuffleplaying.txt" , shuffleText);
                        activity.songCount = activity.selectedIndex + 1;
                        activity.preferences.edit().putInt("songCount",activity.songCount).apply();
                        try {
                            // Exceptions from dismissing the snackbar are ignored.
                            activity.snackbar.dismiss();
                        }catch (Exception ignored){}
                    }//if
                }
            }.start();
        } catch (Exception ignored) {}
    }
}
