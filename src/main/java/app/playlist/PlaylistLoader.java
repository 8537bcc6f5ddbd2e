/*
 * Processes one imported entry per 30 ms timer. Each run resolves the next line of songLines to a
 * content URI, adds its artist and title to tagsText or records its position in unresolvedIndexes,
 * then hands off to MainActivity.refreshListView. When no line is left, or listChanged is cleared,
 * it finishes instead. It drops the unresolved lines from nowplaying.txt, appends the new titles
 * to nowplaying_tags.txt, saves the named list copies, rewrites the shuffle order and song count,
 * and dismisses the snackbar. selectedIndex, songCount, songLines, tagsText, unresolvedIndexes and
 * importedCount are shared on the activity and must be set before the first run.
 */
package app.playlist;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.jallevio.actualmixplayer.MainActivity;

public class PlaylistLoader implements Runnable {
    public final MainActivity activity;

    public PlaylistLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try
        {
            // The timer only delays the work by about 30 ms; ticks are ignored and all work
            // happens in onFinish.
            new CountDownTimer(30, 10) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    // A next line exists while selectedIndex is at most songCount - 2; e.g. with 5
                    // lines, index 3 advances to 4, the last line, and index 4 goes to the
                    // finishing branch.
                    if (activity.selectedIndex <= activity.songCount - 2 && activity.listChanged) {
                        activity.selectedIndex++;
                        try {
                            activity.importedText = activity.songLines[activity.selectedIndex];
                            if (!activity.importedText.contains("content://com.android")) {
                                if (activity.importedText.contains("/")) {
                                    // Takes the text after the last slash; for "/music/a.mp3"
                                    // this gives "a.mp3", and for "/music/b.ogg" "b.ogg".
                                    activity.importedText=activity.importedText.substring(activity.importedText.lastIndexOf("/") + 1);
                                }// if
                            }//if
                            try {
                                // A bare number is taken as a MediaStore audio id; e.g. "42" gives
                                // the external audio content URI with "/42" appended. Any other
                                // text throws here and is resolved in the catch block below.
                                activity.songId= Integer.parseInt(activity.importedText);
                                activity.songUri = MediaStore.Audio.Media.getContentUri("external");
                                activity.songUri = Uri.parse(activity.songUri.toString()+"/"+activity.songId);
                            } catch (Exception e) {
                                if (!activity.importedText.contains("content://com.android")) {
                                    // The lookup tries external storage first, then internal; if
                                    // both return null, songUri stays null.
                                    activity.songUri = activity.findExternalUri(activity.importedText);
                                    if (activity.songUri == null) activity.songUri = activity.findInternalUri(activity.importedText);
                                } else {
                                    activity.songUri = Uri.parse(activity.importedText);
                                }//if
                                // remember the index of an entry that could not be resolved
                                if (activity.songUri==null)  activity.unresolvedIndexes = activity.unresolvedIndexes + (activity.selectedIndex+activity.importedCount) + "\n";
                            }//end try
                            if (activity.songUri!=null) {
                                activity.metadataRetriever.setDataSource(activity.getApplicationContext() , activity.songUri);
                                activity.songTitle = activity.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                activity.songTitle = activity.songTitle + " - " + activity.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                // String concatenation turns a missing tag into the text "null",
                                // so a missing artist or title shows up as "null - " or " - null";
                                // the | operator evaluates both tests, which have no side effects.
                                if (activity.songTitle.contains("null - ") | activity.songTitle.contains(" - null")) {
                                    // The fallback starts from the raw list line, not the cut
                                    // name. Only a line that is a plain non-negative number is
                                    // replaced by its MediaStore DISPLAY_NAME, and only when the
                                    // query finds a row; other lines keep their full text.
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
                                    } catch (Exception ignored) {}
                                }//if
                                // A title that is still a content URI gets one more metadata read,
                                // then the document's file name.
                                if (activity.songTitle.contains("content://com.android")) {
                                    activity.metadataRetriever.setDataSource(activity.getApplicationContext(), activity.songUri);
                                    activity.songTitle = activity.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                    activity.songTitle = activity.songTitle + " - " + activity.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                    if (activity.songTitle.contains("null - ") | activity.songTitle.contains(" - null")) {
                                        DocumentFile file = DocumentFile.fromSingleUri(activity.getBaseContext(), activity.songUri);
                                        activity.songTitle = file.getName();
                                    }//if
                                }//if
                                // Each pass turns a run of n spaces into ceil(n/2) spaces, so five
                                // passes bring any run of up to 32 spaces down to one; e.g. 8
                                // becomes 4, then 2, then 1.
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                activity.songTitle = activity.songTitle.replace("  "," ");
                                // Removes ".mp3" wherever it appears, so a fallback path title
                                // such as "/music/a.mp3" ends up as "/music/a".
                                activity.songTitle = activity.songTitle.replace(".mp3", "");
                                // A title is added only when a URI was found, so a failed entry
                                // adds no tags line while its number sits in unresolvedIndexes.
                                activity.tagsText = activity.tagsText + activity.songTitle + "\n";
                            }//if
                        } catch (Exception e) {
                            // an entry that fails on the way is dropped like an unresolvable one
                            activity.unresolvedIndexes = activity.unresolvedIndexes + (activity.selectedIndex+activity.importedCount) + "\n";
                        }
                        // Runs after every entry, whether it resolved or not.
                        MainActivity.refreshListView(activity);
                    }else{
                        // Once listChanged is cleared, any later run comes straight to this
                        // branch.
                        activity.listChanged = false;
                        String listText = activity.readFileText(activity.folderPath + "nowplaying.txt");
                        if (!activity.unresolvedIndexes.equals("")) {
                            // drop the entries whose index was recorded as unresolvable
                            String[] lines = activity.unresolvedIndexes.split("\n");
                            String[] songs = listText.split("\n");
                            listText = "";
                            for (int i = 0; i < songs.length; i++) {
                                boolean unresolved = false;
                                // unresolvedIndexes holds one number per line with a trailing "\n";
                                // split drops the trailing empty piece, so each item parses.
                                for (int j = 0; j < lines.length; j++)  if (i == Integer.parseInt(lines[j])) unresolved = true;
                                if (!unresolved) listText = listText + songs[i] + "\n";
                            }//for
                        }//if
                        activity.nowPlayingText = activity.readFileText(activity.folderPath + "nowplaying_tags.txt");
                        // The old tags come first, and the titles gathered by the earlier runs
                        // follow.
                        activity.tagsText = activity.nowPlayingText + activity.tagsText;
                        activity.writeTextFile(activity.folderPath + "nowplaying_tags.txt" , activity.tagsText);
                        activity.nowPlayingText = listText;
                        String[] lines = listText.split("\n");
                        // selectedIndex now marks the last kept line. An empty list still splits
                        // into one empty item, which gives selectedIndex 0 and songCount 1.
                        activity.selectedIndex = lines.length - 1;
                        activity.writeTextFile(activity.folderPath + "nowplaying.txt" , activity.nowPlayingText);
                        // When a list name is set, the same texts also go to <name>.lst and
                        // <name>.tags in folderPath.
                        if (!activity.currentListName.equals("")) {
                            activity.writeTextFile(activity.folderPath + activity.currentListName + ".lst" , activity.nowPlayingText);
                            activity.writeTextFile(activity.folderPath + activity.currentListName + ".tags" , activity.tagsText);
                        }//if
                        activity.showNowPlayingList();
                        String shuffleText = "";
                        // The shuffle order is reset to plain order, 0 through selectedIndex, one
                        // number per line.
                        for (int i = 0; i <= activity.selectedIndex; i++) shuffleText = shuffleText + String.valueOf(i) + "\n";
                        activity.writeTextFile(activity.folderPath + "shuffleplaying.txt" , shuffleText);
                        activity.songCount = activity.selectedIndex + 1;
                        activity.preferences.edit().putInt("songCount",activity.songCount).apply();
                        try {
                            // Any exception from dismissing the snackbar is ignored, so this last
                            // step cannot stop the finish.
                            activity.snackbar.dismiss();
                        }catch (Exception ignored){}
                    }//if
                }
            }.start();
        } catch (Exception ignored) {}
    }
}
