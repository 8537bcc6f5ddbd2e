/*
 * Responds to the now-playing popup by starting the chosen song. It finds the song's line in
 * nowplaying_tags.txt, takes the entry on the same line of nowplaying.txt, stops current playback
 * and resolves the entry to a URI. It then fills the activity's name and duration labels, resets
 * the position, records song number and playing state in the activity and its preferences, and
 * asks PlayInBackground to play the entry. Any exception silently abandons the remaining steps.
 * Every menu item is reported as handled.
 */
package app.playlist;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.documentfile.provider.DocumentFile;

import com.jallevio.actualmixplayer.MainActivity;
import com.jallevio.actualmixplayer.PlayInBackground;
import com.jallevio.actualmixplayer.R;

public class NowPlayingMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final MainActivity activity;
    
    public final String songPath;

    public NowPlayingMenuListener(MainActivity activity, String songPath) {
        this.activity = activity;
        this.songPath = songPath;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.play_playing) {
            try {
                String string;
                String[] songArray;
                // Stays -1 when no tag matches; songArray[-1] then throws and the outer catch
                // drops the whole click.
                int targetIndex = -1;
                String tagsText = activity.readFileText(activity.folderPath + "nowplaying_tags.txt");
                String[] songTags = tagsText.split("\n");
                // The loop does not stop at the first match, so with duplicate tags the last
                // matching line is used.
                for (int e = 0; e < songTags.length; ++e) {
                    String tag = songTags[e];
                    if (this.songPath.equals(tag)) {
                        targetIndex = e;
                    }
                }
                string = activity.readFileText(activity.folderPath + "nowplaying.txt");
                songArray = string.split("\n");
                // songCount becomes the number of lines in nowplaying.txt, and nowplaying_tags.txt
                // must line up with it index for index.
                activity.songCount = songArray.length;
                string = songArray[targetIndex];
                // Clicking the stop button first ends the previous track before the new one is set
                // up.
                activity.findViewById(R.id.b_stop).performClick();
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                // The entry is resolved as a MediaStore id, then a content URI, then a file name;
                // a path is cut to its file name ("/music/a.mp3" gives "a.mp3").
                try {
                    // For example, the entry "42" becomes the external audio content URI followed
                    // by "/42"; a non-numeric entry throws and takes the fallback.
                    activity.songUri = Uri.parse(MediaStore.Audio.Media.getContentUri("external") + "/" + Integer.parseInt(string));
                } catch (Exception e) {
                    if (!string.contains("content://com.android")) {
                        if (string.contains("/")) {
                            string = string.substring(string.lastIndexOf("/") + 1);
                        }
                        // The internal volume is searched first, and the external volume only if
                        // it gives null.
                        activity.songUri = MainActivity.findMediaUri(activity, activity.contentResolver, string, "internal");
                        if (activity.songUri == null) {
                            activity.songUri = MainActivity.findMediaUri(activity, activity.contentResolver, string, "external");
                        }
                    } else {
                        activity.songUri = Uri.parse(string);
                    }
                }
                metadataRetriever.setDataSource(activity.getApplicationContext(), activity.songUri);
                // String concatenation turns a missing tag into the text "null", which the next
                // check looks for.
                String metadataText = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " + metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (metadataText.contains("null - ") | metadataText.contains(" - null")) {
                    try {
                        // A numeric entry is looked up by _id for its display name; a non-numeric
                        // entry throws, and a negative one, like a missing row, falls back to the
                        // raw entry text.
                        if (Integer.parseInt(string) > -1) {
                            String[] projection = new String[]{"title",
                                    "_display_name", "artist"};
                            Cursor cursor = activity.getContentResolver().query(
                                    MediaStore.Audio.Media.getContentUri("external"), projection, "_id=?",
                                    new String[]{string}, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                metadataText = cursor.getString(cursor.getColumnIndex("_display_name"));
                                try {
                                    cursor.close();
                                } catch (Exception ignored) {
                                }
                            } else {
                                metadataText = string;
                            }
                        } else {
                            metadataText = string;
                        }
                    } catch (Exception e) {
                        metadataText = string;
                    }
                    // When the raw entry is itself a content URI, metadata is retried with the
                    // activity's own retriever, then the document's file name is used.
                    if (metadataText.contains("content://com.android")) {
                        activity.metadataRetriever.setDataSource(activity.getApplicationContext(), activity.songUri);
                        metadataText = activity.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " + activity.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (metadataText.contains("null - ") | metadataText.contains(" - null")) {
                            metadataText = DocumentFile.fromSingleUri(activity.getBaseContext(), activity.songUri).getName();
                        }
                    }
                    // Each replace halves runs of double spaces, so "a" followed by four spaces
                    // and "b.mp3" becomes "a b" after two passes and the ".mp3" removal.
                    metadataText = metadataText.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                }
                activity.songNameText.setText(metadataText);
                // The duration still comes from the first retriever, which is released only after
                // this read.
                metadataText = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                metadataRetriever.release();
                // A missing duration makes parseInt throw here, leaving the name label set but
                // skipping the playback start.
                int trackDurationMs = Integer.parseInt(metadataText);
                metadataText = activity.formatTime(trackDurationMs);
                activity.durationText.setText(metadataText);
                activity.songDuration = trackDurationMs;
                activity.playPosition = 0;
                MainActivity.updateTimeDisplay(activity, trackDurationMs, activity.playPosition);
                activity.isPlaying = true;
                // The song number is the matched line index within the now-playing list.
                activity.songNumber = targetIndex;
                activity.preferences.edit().putInt("songNumber", activity.songNumber).apply();
                activity.preferences.edit().putBoolean("isPlaying", activity.isPlaying).apply();
                MainActivity.startProgressTimer(activity);
                activity.playPauseButton.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_pause));
                Intent playerIntent = new Intent(activity, PlayInBackground.class);
                playerIntent.putExtra("playfromuri", "playituri");
                // The service receives the entry text, which is already cut to a file name when it
                // contained a path.
                playerIntent.putExtra("file_name", string);
                activity.startService(playerIntent);
            } catch (Exception ignored) {
            }
        }
        return true;
    }
}
