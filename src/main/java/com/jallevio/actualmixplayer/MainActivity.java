/*
 * Drives the player's main screen and keeps the current playlist as plain text files in the app's
 * external files directory. nowplaying.txt holds one entry per line: a MediaStore id, a file name
 * or path, or a content URI. nowplaying_tags.txt holds the display label for the same line, and
 * shuffleplaying.txt holds the line indexes not yet played in the current shuffle round. Buttons,
 * list taps and the menu pick an entry, resolve it to a URI, read its metadata for the label and
 * duration, then send a command intent with string extras to the PlayInBackground service. The
 * service answers through the local "changename" broadcast. Play state, the current index and the
 * effect settings are mirrored into the "myOptions" preferences, so onResume and the helper
 * classes see the same values.
 */
package com.jallevio.actualmixplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.playlist.DeleteSongListener;
import app.playlist.FirstStartListener;
import app.playlist.NowPlayingMenuListener;
import app.playlist.PermissionRequester;
import app.playlist.PlaybackProgressTimer;
import app.playlist.PlayedSongsTimer;
import app.playlist.PlaylistLoader;
import app.playlist.PlaylistRebuilder;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * folderPath is the app's external files directory with a trailing slash, and every list, tags
     * and shuffle file path starts with it. It stays "" when that directory is unavailable, so
     * those paths become bare relative names. songLines holds the loaded playlist split into one
     * entry per line.
     */
    public String folderPath = "", songLines[];
    /**
     * isPlaying and isPaused together encode three states: playing (true, false), paused (false,
     * true) and stopped (false, false). Both are written to preferences after each change so
     * onResume can restore them. isShuffle switches Next and Previous from sequential steps to
     * random picks from shuffleplaying.txt. listChanged is raised whenever the list text is
     * replaced or appended to.
     */
    public boolean isPlaying = false, isPaused = false, isShuffle = false, listChanged = false;
    /**
     * songNumber is the zero-based line index of the current entry in nowplaying.txt, and
     * songCount is the number of lines last read from it. songDuration and playPosition are in
     * milliseconds, the unit of METADATA_KEY_DURATION. adIndex cycles 0, 1, 2 and selects both the
     * rotating image and the page opened on a click. The three ...Pos fields hold the effect seek
     * bar positions, restored from preferences with 1000 as the default.
     */
    public int songNumber = 0, songCount = 0, selectedIndex = -1, songDuration = 0, playPosition = 0, songId = -1, importedCount = 0, adIndex = 2, loudnessProgress = 0, bassBoostProgress = 0,
            virtualizerProgress = 0, loudnessPos = 1000, bassBoostPos = 1000, virtualizerPos = 1000;
    /**
     * nowPlayingText is a scratch buffer that many handlers reuse for different files (list, tags,
     * shuffle indexes, or labels built for a dialog). Its content is meaningful only right after
     * the assignment that precedes a use. importedText carries parsed entries from
     * onActivityResult into the Runnables it posts. currentListName mirrors the "currentList"
     * preference.
     */
    public String tagsText = "", spareText = "", importedText = "", nowPlayingText = "", pendingPath = "", currentListName = "", unresolvedIndexes = "", storeUrl = "", songTitle = "";
    /**
     * Opened once in onCreate, and every handler reads and writes state through it. The key
     * strings used below must keep their spelling to stay compatible with values already stored.
     */
    public SharedPreferences preferences;
    public static final int DEFAULT_CODE = 0;
    public TextView durationText, progressText, songNameText;
    public ProgressBar timeBar;
    public ImageButton playPauseButton, shuffleButton;
    /**
     * Holds the Played Songs dialog so that the popup menu opened from one of its rows can close
     * it after moving a song back into the shuffle list.
     */
    public AlertDialog playlistDialog;
    /**
     * The last URI resolved for playback or metadata; each handler overwrites it before use.
     */
    public Uri songUri = null;
    /**
     * Assigned from Arrays.asList, so the list has a fixed size: sorting works, but add or remove
     * would throw UnsupportedOperationException.
     */
    public List<String> savedListNames = new ArrayList<>();
    /**
     * progressTimer drives the elapsed-time display during playback. Handlers cancel it and set it
     * to null before starting a new one, so only one timer updates the views. adTimer schedules
     * the next image rotation.
     */
    public CountDownTimer progressTimer, adTimer;
    public ContentResolver contentResolver;
    public PermissionRequester permissionHelper;
    /**
     * Shared retriever used for content-URI fallback labels and by the broadcast receiver. It is
     * never released here, unlike the per-call retrievers the handlers create and release.
     */
    public MediaMetadataRetriever metadataRetriever;
    /**
     * The most recent snackbar, kept in a field so scanAllAudio can dismiss the one it showed.
     */
    public Snackbar snackbar;

    /**
     * Binds the views, reads the saved list, wires every control, restores the list view and
     * shuffle mode, positions the centre view, decides whether to show the rating prompt and
     * starts the image rotation. Playback itself never starts here; it begins only from a button
     * press or a list tap.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_title);
        setContentView(R.layout.activity_main);

        durationText = findViewById(R.id.tv_duration);
        progressText = findViewById(R.id.tv_progress);
        songNameText = findViewById(R.id.tv_song_name);
        timeBar = findViewById(R.id.pb_time);
        playPauseButton = findViewById(R.id.b_pp);
        shuffleButton = findViewById(R.id.b_shuffle);

        contentResolver = getContentResolver();
        permissionHelper = new PermissionRequester();
        metadataRetriever = new MediaMetadataRetriever();

        // getExternalFilesDir(null) returns null when shared storage is unavailable. The guard
        // then keeps folderPath at "" instead of throwing.
        File ext = getExternalFilesDir(null);
        if (ext != null) {
            folderPath = ext.getAbsolutePath() + "/";
        }

        // readFileText returns "" for a missing file, and "".split("\n") yields one empty element,
        // so songCount is 1 even when no list exists yet. For text like "12\n15\n" the trailing
        // empty string is dropped and the count is 2.
        nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
        songLines = nowPlayingText.split("\n");
        songCount = songLines.length;

        // A one-second CountDownTimer with an empty onTick acts as a delay. The storage permission
        // request therefore runs on the main thread after onCreate has returned, and any failure
        // in it is ignored.
        new CountDownTimer(1000, 100) {
            public void onTick(long l) {
            }

            public void onFinish() {
                try {
                    requestStoragePermissions(MainActivity.this);
                }catch (Exception ignore) {}
            }
        }.start();

        // Set click listeners for buttons
        final ImageButton stopButton = findViewById(R.id.b_stop);
        // playButton and the playPauseButton field refer to the same view (b_pp). The field is
        // used for icon changes; this local is used only to attach the listener.
        ImageButton playButton = findViewById(R.id.b_pp);
        ImageButton nextButton = findViewById(R.id.b_next);
        ImageButton previousButton = findViewById(R.id.b_previous);
        ImageButton shuffleSongs = findViewById(R.id.b_shuffle);
        final ProgressBar progressBar = findViewById(R.id.pb_time);
        final ImageView adView = findViewById(R.id.imageAdView);

        preferences = getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        // songCount is saved at once because the Played Songs menu and the shuffle rebuild in the
        // list tap handler read it from preferences, not from the field.
        preferences.edit().putInt("songCount", songCount).apply();
        // Get list name, if it exists
        if (preferences.contains("currentList")) {
            // Only loaded here. The New List action clears both this field and the stored
            // preference.
            currentListName = preferences.getString("currentList", "");
        }

        // Play/pause toggle, which does nothing while the list view is empty. When not playing, it
        // resumes a paused track with the "playsong" command, or otherwise sends the current entry
        // with "playfromuri". When playing, it pauses through "pausesong". Any exception is
        // swallowed, leaving flags and views as far as they got.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final ListView listView = findViewById(R.id.listView);
                    if (listView.getCount() > 0) {
                        if (!isPlaying) { //play and adjust view
                            isPlaying = true;

                            // Cancelling before startProgressTimer keeps a single progress timer
                            // alive; two timers would both write to the same views.
                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer = null;
                            }

                            startProgressTimer(MainActivity.this);
                            // The pause icon marks the playing state; the pause branch below
                            // switches back to the play icon.
                            playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause));

                            // The list is re-read on every press because imports append to
                            // nowplaying.txt while the activity runs. lines[songNumber] throws
                            // when songNumber is past the end, and the outer catch absorbs that.
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            String[] lines = nowPlayingText.split("\n");
                            songCount = lines.length;
                            String nameFile = lines[songNumber];

                            // Each apply schedules its own asynchronous write. All four values are
                            // visible at once to any reader of this SharedPreferences instance.
                            preferences.edit().putInt("songNumber", songNumber).apply();
                            preferences.edit().putInt("songCount", songCount).apply();
                            preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                            preferences.edit().putBoolean("isPaused", isPaused).apply();

                            // Stop clears the song label, so an empty label means no track is
                            // loaded. A resume after pause keeps the existing label and duration
                            // and skips the lookup.
                            if (songNameText.getText().toString().equals("")) {
                                //Set song info
                                MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                                try {
                                    // A purely numeric entry is taken as a MediaStore audio id:
                                    // entry "42" becomes the external audio content URI followed
                                    // by "/42". Anything that is not an integer throws
                                    // NumberFormatException and goes to the catch, which handles
                                    // names, paths and content URIs.
                                    songId = Integer.parseInt(nameFile); // MediaStore id
                                    songUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                                    songUri = Uri.parse(songUri.toString() + "/" + songId);
                                } catch (Exception e1) {
                                    // Paths are reduced to the bare file name after the last "/",
                                    // because the lookup below matches on DISPLAY_NAME only.
                                    if (!nameFile.contains("content://com.android")) {
                                        if (nameFile.contains("/")) {
                                            nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                                        }
                                        // The external volume is searched first. The internal
                                        // volume is tried only when no external row matches the
                                        // display name.
                                        songUri = findExternalUri(nameFile);
                                        if (songUri == null) { //external not found, try internal
                                            songUri = findInternalUri(nameFile);
                                        }
                                    }
                                    else {
                                        // Entries that are already document content URIs are used
                                        // unchanged, because they cannot be matched by display
                                        // name.
                                        songUri = Uri.parse(nameFile);
                                    }
                                    if (songUri == null) {
                                        // With no URI there is nothing to read or play, so the
                                        // handler ends before the metadata read and the service
                                        // call.
                                        return;
                                    }
                                }
                                // A per-press retriever, released once the duration has been read.
                                mRetriever.setDataSource(getApplicationContext(), songUri);
                                // A missing tag comes back as null and string concatenation turns
                                // it into "null", so a file with no tags yields "null - null".
                                String songName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                        mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                // The non-short-circuit | evaluates both contains calls, which
                                // gives the same result as || here. Either a missing artist ("null
                                // - Title") or a missing title ("Artist - null") switches to the
                                // file-name fallback.
                                if (songName.contains("null - ") | songName.contains(" - null")) {
                                    String fileLabel = nameFile;
                                    try {
                                        // Numeric entries take their label from the matching
                                        // MediaStore row. For a non-numeric entry parseInt throws,
                                        // and the label stays the list entry.
                                        int intSong = Integer.parseInt(nameFile); //mediastore

                                        if (intSong > -1) {
                                            String[] projection = {
                                                    MediaStore.Audio.Media.TITLE,
                                                    MediaStore.Audio.Media.DISPLAY_NAME,
                                                    MediaStore.Audio.Media.ARTIST
                                            };
                                            Cursor cur = getContentResolver().query(
                                                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                                    projection,
                                                    MediaStore.Audio.Media._ID + "=?",
                                                    new String[] {nameFile},
                                                    null
                                            );
                                            if (cur != null) {
                                                if (cur.moveToFirst()) {
                                                    // projection[1] is DISPLAY_NAME, so the label
                                                    // becomes the file's display name, such as "Song
                                                    // A.mp3", which the ".mp3" removal below shortens.
                                                    fileLabel = cur.getString(cur.getColumnIndex(projection[1]));
                                                    try {
                                                        cur.close();
                                                    }catch (Exception ignore){}
                                                }
                                            }
                                        }
                                    }catch (Exception ignore){}

                                    // Content URIs carry no readable name, so the label is rebuilt
                                    // from the shared retriever's tags. If those are incomplete
                                    // too, it falls back to the document's file name.
                                    if (fileLabel.contains("content://com.android")) {
                                        // The shared retriever is used here rather than
                                        // mRetriever, although both now point at the same URI.
                                        metadataRetriever.setDataSource(getApplicationContext(), songUri);
                                        fileLabel = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                        if (fileLabel.contains("null - ") | fileLabel.contains(" - null")) {
                                            // For a single document URI, DocumentFile.getName()
                                            // returns the document's display name.
                                            fileLabel = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                                        }
                                    }

                                    // Each pass turns a run of n spaces into ceil(n/2) spaces, so
                                    // five passes collapse runs of up to 32 spaces into one (32 →
                                    // 16 → 8 → 4 → 2 → 1). The final replace removes ".mp3"
                                    // wherever it appears, not only at the end.
                                    songName = fileLabel.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                                }
                                songNameText.setText(songName);
                                // The duration arrives as a string of milliseconds. A null value
                                // makes parseInt throw, and the outer catch then ends the handler
                                // before the service is started.
                                int song_Duration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                mRetriever.release();
                                durationText.setText(formatTime(song_Duration));
                                songDuration = song_Duration;
                                playPosition = 0;
                                // Shows 0:00 against the full length and sets the progress bar
                                // maximum to the duration in milliseconds.
                                updateTimeDisplay(MainActivity.this, song_Duration, playPosition); //show the duration
                            }

                            // A resume continues the track the service already holds. The restart
                            // path sends the list entry, which the catch above may have cut down
                            // to the bare file name.
                            if (isPaused) { //play
                                Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                                startService.putExtra("playsong", "playit");
                                startService(startService);
                            }
                            else {   //restart
                                Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                                startService.putExtra("playfromuri", "playituri");
                                // For numeric entries the value sent is the MediaStore id itself;
                                // otherwise it is the name or content URI from the list.
                                startService.putExtra("file_name", nameFile);
                                startService(startService);
                            }
                            // Cleared after the service call, so the next press takes the pause
                            // branch. After a Stop, a press takes the restart path again.
                            isPaused = false;
                        }
                        else { //pause and adjust view
                            // Pause: both flags flip and are stored before the command is sent, so
                            // a resume after an activity restart still finds isPaused set.
                            isPlaying = false;
                            isPaused = true;
                            preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                            preferences.edit().putBoolean("isPaused", isPaused).apply();
                            // With the play icon back, the next press goes through the start
                            // branch. The label is kept, so that press resumes without a new
                            // metadata lookup.
                            playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_play));

                            // The "pausesong" extra selects the pause command in the service; the
                            // progress timer is left running.
                            Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                            startService.putExtra("pausesong", "pauseit");
                            startService(startService);
                        }
                    }
                }catch (Exception ignore) {}
            }
        });

        // Stop: sends "stopsong" to the service and returns flags, label, duration and progress
        // display to the stopped state. New List, the imports and Played Songs playback call
        // performClick on this button to reuse the same reset.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                    startService.putExtra("stopsong", "stopit");
                    startService(startService);

                    isPlaying = false;
                    isPaused = false;
                    preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                    preferences.edit().putBoolean("isPaused", isPaused).apply();
                    // Clearing the label makes the next Play press reload the metadata for the
                    // current entry.
                    songNameText.setText("");
                    durationText.setText("0:00");
                    songDuration = 0;
                    playPosition = 0;
                    // Both zeros make the bar empty and both labels read 0:00.
                    updateTimeDisplay(MainActivity.this, 0, 0);
                    playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_play));

                    if (progressTimer !=null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }
                }catch (Exception ignore) {}
            }
        });

        // Next does nothing unless a track is playing. In sequential mode songNumber advances and
        // wraps; in shuffle mode the next entry is drawn at random from the indexes left in
        // shuffleplaying.txt. Either way it reloads the metadata, restarts the progress timer and
        // sends "playfromuri" with the new entry.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!isPlaying) {
                        return;
                    }

                    if (progressTimer !=null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }

                    if (!isShuffle) {
                        // The wrap uses the count from the previous read: with songCount 5,
                        // songNumber 4 becomes 5 and resets to 0. The list is re-read only after
                        // this step.
                        songNumber++; //play next song
                        if (songNumber > (songCount - 1)) {
                            songNumber = 0;
                        }
                        nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                        String[] lines = nowPlayingText.split("\n");
                        songCount = lines.length;
                        String nameFile = lines[songNumber];

                        // The new index is stored so onResume and the broadcast receiver restore
                        // this same track.
                        preferences.edit().putInt("songNumber", songNumber).apply();
                        preferences.edit().putInt("songCount", songCount).apply();

                        // The path is cut down to its file name before the numeric parse, because
                        // the lookups match DISPLAY_NAME only. The same cut inside the catch then
                        // changes nothing.
                        if (!nameFile.contains("content://com.android")) {
                            if (nameFile.contains("/")) {
                                nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                            }
                        }

                        //Set song info
                        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                        try {
                            songId = Integer.parseInt(nameFile); // MediaStore id
                            songUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                            songUri = Uri.parse(songUri.toString() + "/" + songId);
                        } catch (Exception e) {
                            if (!nameFile.contains("content://com.android")) {
                                if (nameFile.contains("/")) {
                                    nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                                }
                                songUri = findExternalUri(nameFile);
                                if (songUri == null) { //external not found, try internal
                                    songUri = findInternalUri(nameFile);
                                }
                            }
                            else {
                                songUri = Uri.parse(nameFile);
                            }
                            if (songUri == null) {
                                return;
                            }
                        }
                        // Metadata failures are swallowed here, so playback still starts below
                        // even when no label or duration could be read.
                        try {
                            mRetriever.setDataSource(getApplicationContext(), songUri);
                            String songName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                    mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                            // Same fallback chain as in the play handler: MediaStore display name
                            // for ids, retriever tags or document name for content URIs, otherwise
                            // the list entry.
                            if (songName.contains("null - ") | songName.contains(" - null")) {
                                String fileLabel = nameFile;
                                try {
                                    int intSong = Integer.parseInt(nameFile); //mediastore

                                    if (intSong > -1) {
                                        String[] projection = {
                                                MediaStore.Audio.Media.TITLE,
                                                MediaStore.Audio.Media.DISPLAY_NAME,
                                                MediaStore.Audio.Media.ARTIST
                                        };
                                        Cursor cur = getContentResolver().query(
                                                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                                projection,
                                                MediaStore.Audio.Media._ID + "=?",
                                                new String[] {nameFile},
                                                null
                                        );
                                        if (cur != null) {
                                            if (cur.moveToFirst()) {
                                                fileLabel = cur.getString(cur.getColumnIndex(projection[1]));
                                                try {
                                                    cur.close();
                                                }catch (Exception ignore){}
                                            }
                                        }
                                    }
                                }catch (Exception ignore){}

                                if (fileLabel.contains("content://com.android")) {
                                    metadataRetriever.setDataSource(getApplicationContext(), songUri);
                                    fileLabel = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                    if (fileLabel.contains("null - ") | fileLabel.contains(" - null")) {
                                        fileLabel = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                                    }
                                }

                                songName = fileLabel.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                            }
                            songNameText.setText(songName);
                            // The retriever is released only on this success path.
                            int song_Duration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            mRetriever.release();
                            durationText.setText(formatTime(song_Duration));
                            songDuration = song_Duration;
                            playPosition = 0;
                            updateTimeDisplay(MainActivity.this, songDuration, playPosition); //show the duration
                        }
                        catch (Exception ignore) {}

                        // Flags, icon and timer are set before the service call, so the screen
                        // shows the playing state as soon as the command has been sent.
                        isPlaying = true;
                        startProgressTimer(MainActivity.this);
                        isPaused = false;
                        preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                        preferences.edit().putBoolean("isPaused", isPaused).apply();
                        playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause));
                        Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                        startService.putExtra("playfromuri", "playituri");
                        startService.putExtra("file_name", nameFile);
                        startService(startService);
                    }
                    else { // shuffle: pick a random song from the remaining ones
                        // Shuffle state lives in shuffleplaying.txt as one nowplaying.txt line
                        // index per line, listing the entries not yet played in this round.
                        nowPlayingText = readFileText(folderPath + "shuffleplaying.txt"); // get list
                        String[] shuffleLines = nowPlayingText.split("\n");
                        SecureRandom random = new SecureRandom();
                        // nextInt(n) returns 0 to n-1. For the file "0\n2\n3\n" the lines are
                        // ["0","2","3"], and a draw of 1 selects the index "2".
                        int shSongNumber = random.nextInt(shuffleLines.length); // index of song
                        // "randomNum" stores the position within the shuffle file, not the list
                        // index.
                        preferences.edit().putInt("randomNum", shSongNumber).apply();
                        String songIdx = shuffleLines[shSongNumber]; // line index in nowplaying.txt
                        // When the shuffle file is empty, the split yields [""], nextInt(1) picks
                        // it and parseInt("") throws NumberFormatException. The outer catch
                        // absorbs it, so nothing new plays.
                        songNumber = Integer.parseInt(songIdx);

                        // Continuing the example, the rewritten file is "0\n3\n". Each pick
                        // removes one index, so every entry plays once before the file runs empty.
                        String strRandom = joinLinesExcept(shuffleLines, shSongNumber); // remaining indexes without the picked one
                        writeTextFile(folderPath + "shuffleplaying.txt", strRandom);

                        // The list is read after the pick to turn the drawn index into its entry.
                        nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                        String[] lines = nowPlayingText.split("\n");
                        songCount = lines.length;
                        String nameFile = lines[songNumber];

                        preferences.edit().putInt("songNumber", songNumber).apply();
                        preferences.edit().putInt("songCount", songCount).apply();

                        //Set song info
                        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                        // Here the cut to the file name also happens before the numeric parse, as
                        // in the sequential branch.
                        if (!nameFile.contains("content://com.android")) {
                            if (nameFile.contains("/")) {
                                nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                            }
                        }
                        try {
                            songId = Integer.parseInt(nameFile); // MediaStore id
                            songUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                            songUri = Uri.parse(songUri.toString() + "/" + songId);
                        } catch (Exception e) {
                            if (!nameFile.contains("content://com.android")) {
                                if (nameFile.contains("/")) {
                                    nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                                }
                                songUri = findExternalUri(nameFile);
                                if (songUri == null) { //external not found, try internal
                                    songUri = findInternalUri(nameFile);
                                }
                            }
                            else {
                                songUri = Uri.parse(nameFile);
                            }
                            if (songUri == null) {
                                return;
                            }
                        }
                        // Unlike the sequential branch, this metadata read has no try of its own,
                        // so a failure here ends the handler before playback starts.
                        mRetriever.setDataSource(getApplicationContext(), songUri);
                        String songName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                        if (songName.contains("null - ") | songName.contains(" - null")) {
                            String fileLabel = nameFile;
                            try {
                                int intSong = Integer.parseInt(nameFile); //mediastore

                                if (intSong > -1) {
                                    String[] projection = {
                                            MediaStore.Audio.Media.TITLE,
                                            MediaStore.Audio.Media.DISPLAY_NAME,
                                            MediaStore.Audio.Media.ARTIST
                                    };
                                    Cursor cur = getContentResolver().query(
                                            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                            projection,
                                            MediaStore.Audio.Media._ID + "=?",
                                            new String[] {nameFile},
                                            null
                                    );
                                    if (cur != null) {
                                        if (cur.moveToFirst()) {
                                            fileLabel = cur.getString(cur.getColumnIndex(projection[1]));
                                            try {
                                                cur.close();
                                            }catch (Exception ignore){}
                                        }
                                    }
                                }
                            }catch (Exception ignore){}

                            if (fileLabel.contains("content://com.android")) {
                                metadataRetriever.setDataSource(getApplicationContext(), songUri);
                                fileLabel = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                        metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                if (fileLabel.contains("null - ") | fileLabel.contains(" - null")) {
                                    fileLabel = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                                }
                            }

                            songName = fileLabel.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                        }

                        songNameText.setText(songName);
                        // Duration in milliseconds, shown through formatTime and used as the
                        // progress bar maximum.
                        int song_Duration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        mRetriever.release();
                        durationText.setText(formatTime(song_Duration));
                        songDuration = song_Duration;
                        playPosition = 0;
                        updateTimeDisplay(MainActivity.this, songDuration, playPosition); //show the duration

                        isPlaying = true;
                        startProgressTimer(MainActivity.this);
                        isPaused = false;
                        preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                        preferences.edit().putBoolean("isPaused", isPaused).apply();
                        playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause));
                        Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                        startService.putExtra("playfromuri", "playituri");
                        startService.putExtra("file_name", nameFile);
                        startService(startService);
                    }
                }catch (Exception ignore) {}
            }
        });

        // Previous mirrors Next. In sequential mode it steps back and wraps from the first entry
        // to the last. In shuffle mode it draws a random remaining entry exactly as Next does, so
        // it does not return to the previous shuffle pick.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!isPlaying) {
                        return;
                    }

                    if (progressTimer !=null) {
                        progressTimer.cancel();
                        progressTimer = null;
                    }

                    if (!isShuffle) {
                        songNumber--; //play previous song
                        // With songCount 5, songNumber 0 becomes -1 and wraps to 4.
                        if (songNumber < 0) {
                            songNumber = songCount - 1;
                        }
                        nowPlayingText = readFileText(folderPath + "nowplaying.txt"); //get list
                        String[] lines = nowPlayingText.split("\n");
                        songCount = lines.length;
                        // The entry comes from the freshly read list; if the file shrank below the
                        // wrapped index, the access throws and the outer catch ends the handler.
                        String nameFile = lines[songNumber];

                        preferences.edit().putInt("songNumber", songNumber).apply();
                        preferences.edit().putInt("songCount", songCount).apply();

                        //Set song info
                        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                        if (!nameFile.contains("content://com.android")) {
                            if (nameFile.contains("/")) {
                                nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                            }
                        }
                        try {
                            songId = Integer.parseInt(nameFile); // MediaStore id
                            songUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                            songUri = Uri.parse(songUri.toString() + "/" + songId);
                        } catch (Exception e) {
                            if (!nameFile.contains("content://com.android")) {
                                if (nameFile.contains("/")) {
                                    nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                                }
                                songUri = findExternalUri(nameFile);
                                if (songUri == null) { //external not found, try internal
                                    songUri = findInternalUri(nameFile);
                                }
                            }
                            else {
                                songUri = Uri.parse(nameFile);
                            }
                            if (songUri == null) {
                                return;
                            }
                        }
                        // As in Next, a failed metadata read does not stop playback from starting
                        // below.
                        try {
                            mRetriever.setDataSource(getApplicationContext(), songUri);
                            String songName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                    mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                            if (songName.contains("null - ") | songName.contains(" - null")) {
                                String fileLabel = nameFile;
                                try {
                                    int intSong = Integer.parseInt(nameFile); //mediastore

                                    if (intSong > -1) {
                                        String[] projection = {
                                                MediaStore.Audio.Media.TITLE,
                                                MediaStore.Audio.Media.DISPLAY_NAME,
                                                MediaStore.Audio.Media.ARTIST
                                        };
                                        Cursor cur = getContentResolver().query(
                                                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                                projection,
                                                MediaStore.Audio.Media._ID + "=?",
                                                new String[] {nameFile},
                                                null
                                        );
                                        if (cur != null) {
                                            if (cur.moveToFirst()) {
                                                fileLabel = cur.getString(cur.getColumnIndex(projection[1]));
                                                try {
                                                    cur.close();
                                                }catch (Exception ignore){}
                                            }
                                        }
                                    }
                                }catch (Exception ignore){}

                                if (fileLabel.contains("content://com.android")) {
                                    metadataRetriever.setDataSource(getApplicationContext(), songUri);
                                    fileLabel = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                    if (fileLabel.contains("null - ") | fileLabel.contains(" - null")) {
                                        fileLabel = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                                    }
                                }

                                songName = fileLabel.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                            }

                            songNameText.setText(songName);
                            int song_Duration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            mRetriever.release();
                            durationText.setText(formatTime(song_Duration));
                            songDuration = song_Duration;
                            playPosition = 0;
                            updateTimeDisplay(MainActivity.this, songDuration, playPosition); //show the duration
                        }
                        catch (Exception ignore) {}

                        isPlaying = true;
                        startProgressTimer(MainActivity.this);
                        isPaused = false;
                        preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                        preferences.edit().putBoolean("isPaused", isPaused).apply();
                        playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause));
                        Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                        startService.putExtra("playfromuri", "playituri");
                        startService.putExtra("file_name", nameFile);
                        startService(startService);
                    }
                    else { // shuffle: pick a random song from the remaining ones
                        // The draw and the shuffle file update match Next: one index is chosen and
                        // removed from shuffleplaying.txt.
                        nowPlayingText = readFileText(folderPath + "shuffleplaying.txt"); // get list
                        String[] shuffleLines = nowPlayingText.split("\n");
                        SecureRandom random = new SecureRandom();
                        int shSongNumber = random.nextInt(shuffleLines.length); // index of song
                        preferences.edit().putInt("randomNum", shSongNumber).apply();
                        String songIdx = shuffleLines[shSongNumber]; // line index in nowplaying.txt
                        songNumber = Integer.parseInt(songIdx);

                        String strRandom = joinLinesExcept(shuffleLines, shSongNumber); // remaining indexes without the picked one
                        writeTextFile(folderPath + "shuffleplaying.txt", strRandom);

                        nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                        String[] lines = nowPlayingText.split("\n");
                        songCount = lines.length;
                        // The shuffle index is a line number in nowplaying.txt, so both files must
                        // describe the same list for the lookup to hit the right entry.
                        String nameFile = lines[songNumber];

                        preferences.edit().putInt("songNumber", songNumber).apply();
                        preferences.edit().putInt("songCount", songCount).apply();

                        //Set song info
                        MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                        if (!nameFile.contains("content://com.android")) {
                            if (nameFile.contains("/")) {
                                nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                            }
                        }
                        try {
                            songId = Integer.parseInt(nameFile); // MediaStore id
                            songUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                            songUri = Uri.parse(songUri.toString() + "/" + songId);
                        } catch (Exception e) {
                            if (!nameFile.contains("content://com.android")) {
                                if (nameFile.contains("/")) {
                                    nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                                }
                                songUri = findExternalUri(nameFile);
                                if (songUri == null) { //external not found, try internal
                                    songUri = findInternalUri(nameFile);
                                }
                            }
                            else {
                                songUri = Uri.parse(nameFile);
                            }
                            if (songUri == null) {
                                return;
                            }
                        }
                        mRetriever.setDataSource(getApplicationContext(), songUri);
                        String songName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                        if (songName.contains("null - ") | songName.contains(" - null")) {
                            String fileLabel = nameFile;
                            try {
                                int intSong = Integer.parseInt(nameFile); //mediastore

                                if (intSong > -1) {
                                    String[] projection = {
                                            MediaStore.Audio.Media.TITLE,
                                            MediaStore.Audio.Media.DISPLAY_NAME,
                                            MediaStore.Audio.Media.ARTIST
                                    };
                                    Cursor cur = getContentResolver().query(
                                            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                            projection,
                                            MediaStore.Audio.Media._ID + "=?",
                                            new String[] {nameFile},
                                            null
                                    );
                                    if (cur != null) {
                                        if (cur.moveToFirst()) {
                                            fileLabel = cur.getString(cur.getColumnIndex(projection[1]));
                                            try {
                                                cur.close();
                                            }catch (Exception ignore){}
                                        }
                                    }
                                }
                            }catch (Exception ignore){}

                            if (fileLabel.contains("content://com.android")) {
                                metadataRetriever.setDataSource(getApplicationContext(), songUri);
                                fileLabel = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                        metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                if (fileLabel.contains("null - ") | fileLabel.contains(" - null")) {
                                    fileLabel = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                                }
                            }

                            songName = fileLabel.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                        }

                        songNameText.setText(songName);
                        int song_Duration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        mRetriever.release();
                        durationText.setText(formatTime(song_Duration));
                        songDuration = song_Duration;
                        playPosition = 0;
                        updateTimeDisplay(MainActivity.this, songDuration, playPosition); //show the duration

                        isPlaying = true;
                        startProgressTimer(MainActivity.this);
                        isPaused = false;
                        preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                        preferences.edit().putBoolean("isPaused", isPaused).apply();
                        playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause));
                        Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                        startService.putExtra("playfromuri", "playituri");
                        startService.putExtra("file_name", nameFile);
                        startService(startService);
                    }
                }catch (Exception ignore) {}
            }
        });

        // Toggles shuffle mode, stores it and swaps the icon (ic_shuffle for shuffle, ic_repeat
        // for sequential). It does not rebuild shuffleplaying.txt; that file is rewritten when a
        // list row is tapped in shuffle mode. onPrepareOptionsMenu reads isShuffle to decide
        // whether Played Songs is offered.
        shuffleSongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (isShuffle) {
                        isShuffle = false;
                        preferences.edit().putBoolean("isShuffle", isShuffle).apply();
                        shuffleButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_repeat));
                    }
                    else {
                        isShuffle = true;
                        preferences.edit().putBoolean("isShuffle", isShuffle).apply();
                        shuffleButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_shuffle));
                    }
                }catch (Exception ignore) {}
            }
        });

        // A tap or drag on the time bar seeks; see seekTouchListener.
        progressBar.setOnTouchListener(seekTouchListener);

        // Opens the store listing that matches the image currently shown: adIndex 0, 1 and 2 each
        // select one page. FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (adIndex == 0) {
                        storeUrl = "https://play.google.com/store/apps/details?id=com.example.appone";
                    }
                    if (adIndex == 1) {
                        storeUrl = "https://play.google.com/store/apps/details?id=com.example.apptwo";
                    }
                    if (adIndex == 2) {
                        storeUrl = "https://play.google.com/store/apps/details?id=com.example.appthree";
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent); // Start the Play Store activity
                }catch (Exception ignore) {}
            }
        }); // clickable AdView

        // nowplaying_tags.txt holds one label per list line, and whether it exists decides if the
        // labels must be rebuilt.
        final File checkFile = new File(folderPath + "nowplaying_tags.txt");
        final File fileNow = new File(folderPath + "nowplaying.txt");

        // When the tags file is missing but a non-empty list exists, PlaylistRebuilder regenerates
        // the labels and a snackbar reports it. When the tags exist they are loaded directly
        // through showNowPlayingList. A missing or empty list leaves the view empty.
        if (!checkFile.exists()) {
            // onCreate already runs on the UI thread, so runOnUiThread runs this Runnable
            // immediately instead of queueing it. The inner call likewise runs PlaylistRebuilder
            // at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (fileNow.exists()) {
                            if (fileNow.length() > 0) {
                                // listChanged and the cleared tagsText mark the list as needing
                                // fresh labels before the rebuild.
                                listChanged = true;
                                tagsText = "";
                                runOnUiThread(new PlaylistRebuilder(MainActivity.this));
                                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                                        getResources().getString(R.string.str_2));
                                snackbar.show();
                            }
                        }
                    }catch (Exception ignore) {}
                }
            });
        }
        else {
            listChanged = false;
            // tagsText must be loaded before showNowPlayingList, which builds its adapter from it.
            tagsText = readFileText(folderPath + "nowplaying_tags.txt"); // get tags
            showNowPlayingList();
        }

        // The saved shuffle mode is restored so the icon matches the mode the Next and Previous
        // handlers will use.
        isShuffle = preferences.getBoolean("isShuffle", false);
        try {
            if (isShuffle) {
                shuffleButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_shuffle));
            }
            else {
                shuffleButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_repeat));
            }
        }catch (Exception ignore) {}

        // The "center" view gets zero-sized RelativeLayout params whose left margin puts it at
        // half the screen width minus 1.5 × 32dp. For example, a width of 1080 px at density 2.75
        // gives px 88, big 132 and a margin of 408 px.
        View v = findViewById(R.id.center);

        ImageButton play = findViewById(R.id.b_pp);
        // getSize reports the usable display area in pixels at creation time, so the margin
        // follows the orientation in use when the activity was created.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        Resources r = getResources();
        // 32dp converted to pixels by the display density. big is one and a half times that,
        // truncated to an int.
        float px = r.getDisplayMetrics().density * 32; //32dp
        int big = (int)(1.5 * px); //3/2

        int toLeft = width/2 - big;

        // New params replace the ones from the layout, including any RelativeLayout rules set
        // there for this view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.setMargins(toLeft, 0, 0, 0); //left , top , right , bottom
        v.setLayoutParams(params);

        try {
            Date date = new Date();
            long currentTime = date.getTime();
            if (!preferences.contains("FIRST_HIT_DATE")) {
                preferences.edit().putLong("FIRST_HIT_DATE", currentTime).apply(); //init - first start
            }
            // The key was written just above when absent, and apply updates the in-memory value at
            // once, so the default 0 is never returned here.
            Long firstDate = preferences.getLong("FIRST_HIT_DATE", 0);
            long diff = currentTime - firstDate;
            // 1000 * 60 * 60 * 24 = 86,400,000 ms per day, which fits in an int. The division
            // truncates, so 29.9 days counts as 29.
            long days = diff / (1000 * 60 * 60 * 24);

            // The date resets before the flags are checked. Users who rated or opted out therefore
            // also start a new 30-day window, and the prompt appears at most once per window.
            if (days >= 30) { //every 30 days
                preferences.edit().putLong("FIRST_HIT_DATE", currentTime).apply();
                // The non-short-circuit | reads both flags; either one being true suppresses the
                // prompt.
                Boolean rated_or_never = preferences.getBoolean("RATED",false) | preferences.getBoolean("NEVER_RATE",false);
                if (!rated_or_never) {
                    showRateDialog();
                }
            }
        }catch (Exception ignore) {}

        // onResume, which follows onCreate, cancels this timer and starts another, so one rotation
        // timer remains.
        startAdRotation();
    }

    /**
     * Turns the touch x into a whole percentage of the bar width, then into milliseconds of the
     * current track. For example, a width of 1000 px and x 250 give pos 25; with songDuration
     * 200000 the seek target is 50000 ms. Only whole percents can be reached, and every event
     * (down, move, up) sends a seek, so a drag sends many.
     */
    public View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();

            // When nothing is playing the touch is still consumed but does nothing.
            if (isPlaying) { // seek to the touched position
                int pos = (x * 100)/v.getWidth();
                int newPos = (int) ((float) pos * songDuration / 100);

                Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                startService.putExtra("setposition", "seek");
                startService.putExtra("seekto", newPos); //play seek
                startService(startService);
                // playPosition is updated here so the display jumps at once instead of waiting for
                // the next timer tick.
                playPosition = newPos;
                updateTimeDisplay(MainActivity.this, songDuration, newPos);
            }

            // Returning true claims the whole gesture, so the bar keeps receiving move and up
            // events.
            return true;
        }
    };

    /**
     * Receives local broadcasts with the action "changename". It is registered in onResume and
     * unregistered in onPause, so it acts only while the activity is in the foreground. The
     * "changename" extra selects the action: "changeit" reloads label and duration for the index
     * stored under songNumber, "pausetimer" stops the progress timer and "resumetimer" starts a
     * new one. A broadcast without the extra throws on equals and is ignored.
     */
    public BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        // Define the callback for what to do when data is received
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String strSetName = intent.getStringExtra("changename");
                if (strSetName.equals("changeit")) {
                    //Set song info
                    try {
                        String nowPlay = readFileText(folderPath + "nowplaying.txt"); //get list
                        String[] lines = nowPlay.split("\n");
                        songCount = lines.length;
                        // The index comes from preferences rather than the field, so the value
                        // last stored there wins. The field is used only as the default when the
                        // key is absent.
                        songNumber = preferences.getInt("songNumber", songNumber);
                        String nameFile = lines[songNumber];

                        try {
                            songId = Integer.parseInt(nameFile); // MediaStore id
                            songUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                            songUri = Uri.parse(songUri.toString() + "/" + songId);
                        } catch (Exception e) {
                            if (!nameFile.contains("content://com.android")) {
                                if (nameFile.contains("/")) {
                                    nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                                }
                                songUri = findExternalUri(nameFile);
                                if (songUri == null) { //external not found, try internal
                                    songUri = findInternalUri(nameFile);
                                }
                            }
                            else {
                                songUri = Uri.parse(nameFile);
                            }
                        }
                        // The shared retriever is reused here instead of a per-call one, and it is
                        // not released afterwards.
                        metadataRetriever.setDataSource(getApplicationContext(), songUri);
                        String songName = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                        if (songName.contains("null - ") | songName.contains(" - null")) {
                            // This fallback starts from the raw list entry and skips the
                            // MediaStore lookup, so a numeric entry with missing tags is labelled
                            // with its id.
                            String fileLabel = lines[songNumber];
                            if (fileLabel.contains("content://com.android")) {
                                metadataRetriever.setDataSource(getApplicationContext(), songUri);
                                fileLabel = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                        metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                if (fileLabel.contains("null - ") | fileLabel.contains(" - null")) {
                                    fileLabel = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                                }
                            }

                            songName = fileLabel.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                        }
                        songNameText.setText(songName);
                        // The duration is read from the shared retriever, which still holds this
                        // track's URI from the read above.
                        int song_Duration = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        durationText.setText(formatTime(song_Duration));
                        songDuration = song_Duration;
                        // The position resets to 0 because the broadcast announces a track change.
                        playPosition = 0;
                        updateTimeDisplay(MainActivity.this, song_Duration, 0);
                    } catch (Exception ignore) {}
                }

                if (strSetName.equals("pausetimer")) {
                    try {
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                    } catch (Exception ignore) {}
                }

                if (strSetName.equals("resumetimer")) {
                    // A new timer is created without cancelling any existing one; the "pausetimer"
                    // branch above is what clears the field.
                    startProgressTimer(MainActivity.this);
                }

            }catch (Exception ignore) {}
        }
    };

    /**
     * Stops listening for service broadcasts and halts the image rotation while the activity is
     * not in the foreground. The progress timer keeps running; only the handlers and the
     * "pausetimer" broadcast cancel it.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
        super.onPause();

        if (adTimer != null) { //stop ad rotation
            adTimer.cancel();
            adTimer = null;
        }
    }

    /**
     * Receives the outcome of the request made in requestStoragePermissions. Only the helper's
     * request code is handled: all granted calls the callback's onStorageReady, anything else
     * calls showPermissionWarning. The stored callback is cast to FirstStartListener, which is the
     * type requestStoragePermissions passes in.
     */
    @Override
    public void onRequestPermissionsResult(int code,
                                           String[] permissions,
                                           int[] grantResults) {
        try {
            super.onRequestPermissionsResult(code, permissions, grantResults);
            if (code == permissionHelper.requestCode) {
                // An empty result array means the request was cancelled, so it counts as denied
                // along with any entry that is not PERMISSION_GRANTED.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    ((FirstStartListener) permissionHelper.callback).onStorageReady();
                }
                else {
                    ((FirstStartListener) permissionHelper.callback).showPermissionWarning();
                }
            }
        }catch (Exception ignore) {}
    }

    /**
     * Re-registers the broadcast receiver and restores the play state from preferences. When a
     * track is marked as playing, it rebuilds the label and duration, asks the service for the
     * current position and restarts the progress timer a second later. Image rotation restarts on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Register the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver,
                new IntentFilter("changename"));

        // Restore the saved state when app is resumed
        isPlaying = preferences.getBoolean("isPlaying", false);
        isPaused = preferences.getBoolean("isPaused", false);
        // A missing songNumber falls back to 0, the first list line.
        songNumber = preferences.getInt("songNumber", 0);

        // A paused or stopped state leaves the views as they are; only the playing case reloads
        // metadata.
        if (isPlaying) {
            try {
                playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause));

                //Set song info
                MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                String[] lines = nowPlayingText.split("\n");
                songCount = lines.length;
                String nameFile = lines[songNumber];
                try {
                    songId = Integer.parseInt(nameFile); // MediaStore id
                    songUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                    songUri = Uri.parse(songUri.toString() + "/" + songId);
                } catch (Exception e) {
                    if (!nameFile.contains("content://com.android")) {
                        if (nameFile.contains("/")) {
                            nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                        }
                        songUri = findExternalUri(nameFile);
                        if (songUri == null) { //external not found, try internal
                            songUri = findInternalUri(nameFile);
                        }
                    }
                    else {
                        songUri = Uri.parse(nameFile);
                    }
                    if (songUri == null) {
                        return;
                    }
                }
                mRetriever.setDataSource(getApplicationContext(), songUri);
                String songName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                        mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // Here the fallback overwrites nameFile itself; nothing later in this method needs
                // the original entry.
                if (songName.contains("null - ") | songName.contains(" - null")) {
                    try {
                        int intSong = Integer.parseInt(nameFile); //mediastore

                        if (intSong > -1) {
                            String[] projection = {
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.DISPLAY_NAME,
                                    MediaStore.Audio.Media.ARTIST
                            };
                            Cursor cur = getContentResolver().query(
                                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                    projection,
                                    MediaStore.Audio.Media._ID + "=?",
                                    new String[] {nameFile},
                                    null
                            );
                            if (cur != null) {
                                if (cur.moveToFirst()) {
                                    nameFile = cur.getString(cur.getColumnIndex(projection[1]));
                                    cur.close();
                                }
                            }
                        }
                    }catch (Exception ignore){}

                    if (nameFile.contains("content://com.android")) {
                        metadataRetriever.setDataSource(getApplicationContext(), songUri);
                        nameFile = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                        if (nameFile.contains("null - ") | nameFile.contains(" - null")) {
                            nameFile = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                        }
                    }

                    songName = nameFile.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                }
                songNameText.setText(songName);
                int song_Duration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                mRetriever.release();
                durationText.setText(formatTime(song_Duration));
                // playPosition is left unchanged here; its new value is read from preferences
                // after the position request below.
                songDuration = song_Duration;

                //Position
                Intent positionRequest = new Intent(MainActivity.this, PlayInBackground.class);
                positionRequest.putExtra("getposition", "getit");
                startService(positionRequest);

                // After one second the "Position" preference is read. If nothing wrote it, the
                // default -1 is formatted as 0:00 and the progress bar clamps it to 0.
                new CountDownTimer(1000, 500) {
                    public void onTick(long l) {
                    }

                    public void onFinish() {
                        try {
                            playPosition = preferences.getInt("Position", -1);
                            // Checked again because a pause or stop during the one-second wait
                            // clears isPlaying.
                            if (isPlaying) {
                                if (progressTimer !=null) {
                                    progressTimer.cancel();
                                    progressTimer = null;
                                }
                                updateTimeDisplay(MainActivity.this, songDuration, playPosition);
                                startProgressTimer(MainActivity.this);
                            }
                        } catch (Exception ignore) {}
                    }
                }.start();

            }catch (Exception ignore) {}
        }

        // Cancelling before restarting leaves a single rotation timer, including after the
        // onCreate that runs just before the first onResume.
        try {
            if (adTimer != null) { //stop ad rotation
                adTimer.cancel();
                adTimer = null;
            }
            startAdRotation();
        }catch (Exception ignore) {}
    }

    /**
     * Builds an indefinite snackbar with an "OK" action that dismisses it and room for five lines
     * of text. The parent is found by walking up from the given view: the first CoordinatorLayout
     * or the window's content FrameLayout wins. Otherwise the outermost FrameLayout seen is used,
     * because each FrameLayout on the way overwrites the fallback. IllegalArgumentException is
     * thrown when no candidate exists, and the snackbar is returned without being shown.
     */
    public final Snackbar makeSnackbar(View view, String message) {
        // Find a suitable parent ViewGroup for the Snackbar
        ViewGroup parent = null;
        while (true) {
            if (view instanceof CoordinatorLayout) {
                parent = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    parent = (ViewGroup) view;
                    break;
                }
                parent = (ViewGroup) view; // fallback if nothing better is found
            }
            // The walk ends at the root view, whose parent is not a View, so view becomes null and
            // the loop stops.
            if (view != null) {
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof View) {
                    view = (View) viewParent;
                }
                else {
                    view = null;
                }
            }
            if (view == null) {
                break;
            }
        }
        if (parent == null) {
            throw new IllegalArgumentException(
                    "No suitable parent found from the given view. Please provide a valid view.");
        }

        // Create a new Snackbar instance on that parent, shown until it is dismissed
        Snackbar snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE);

        // Set custom message text
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setText(message);
        // LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed.
        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);

        // Set maximum lines for the message text view
        TextView msgView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Lets messages of up to five lines show in full in the snackbar text view.
        msgView.setMaxLines(5);

        // Create dismiss action
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This uses the local snackbar created above, not the field, so each OK dismisses
                // its own snackbar.
                snackbar.dismiss();
            }
        };

        // Set action text and button properties
        final String actionText = "OK";
        TextView actionView = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView();
        if (TextUtils.isEmpty(actionText)) {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
            snackbar.setAction(actionText, null);
        }
        else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(actionText);
            snackbar.setAction(actionText, onClickListener);
        }

        return snackbar;
    }

    /**
     * Writes both time labels and sets the bar maximum to the duration, so progress and maximum
     * share the milliseconds unit. For example, duration 180000 and position 45000 show 0:45 and
     * 3:00, with the bar a quarter full. Errors, such as views not yet bound, are ignored.
     */
    public static void updateTimeDisplay(MainActivity activity, final int duration, final int position) { //update progress bar
        try {
            activity.progressText.setText(activity.formatTime(position));
            activity.durationText.setText(activity.formatTime(duration));
            activity.timeBar.setMax(duration); // Set max of ProgressBar to duration of the song
            activity.timeBar.setProgress(position); // Set progress of ProgressBar to current position
        }catch (Exception ignore) {}
    }

    /**
     * Starts a PlaybackProgressTimer for the activity with a 1000 ms total and a 500 ms interval,
     * and stores the running timer in progressTimer so handlers can cancel it. No existing timer
     * is cancelled here; callers that need a single timer cancel first.
     */
    public static void startProgressTimer(MainActivity main) {
        try {
            main.progressTimer = new PlaybackProgressTimer(main, 1000, 500).start();
        } catch (Exception e) {
        }
    }

    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds and no hour field. For
     * example, 125000 gives "2:05", 600000 gives "10:00" and 3725000 gives "62:05". Values are
     * truncated, so 59999 gives "0:59", and a negative input under one second gives "0:00".
     */
    public final String formatTime(int milliseconds) { // song time
        String strMinutes;
        // seconds is the remainder after whole minutes: total seconds minus minutes × 60. A value
        // below 10 selects the format with the literal padding 0.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));

        if (seconds >= 10) {
            strMinutes = String.format("%d:%d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
        }
        else{
            strMinutes = String.format("%d:0%d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
        }
        return strMinutes;
    }

    /**
     * Fills the main list from tagsText, one label per line, and attaches the row handlers. Row
     * position i is used as line index i in nowplaying.txt, so the tags file and the list file
     * must stay line-aligned. A tap plays that entry and a long press opens the popup menu for its
     * label. Nothing happens while songLines is null.
     */
    public final void showNowPlayingList() { //show list after rotation
        final ListView listView = findViewById(R.id.listView);

        if (songLines != null) {
            // An empty tagsText still splits into [""], which shows as one blank row.
            List<String> tagList = Arrays.asList(tagsText.split("\n"));

            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, tagList);
            listView.setAdapter(adapter);
            // Here songCount follows the number of tag rows rather than the list file.
            songCount = listView.getCount();
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView < ? > av, View v, int pos, long id) {
                    // The row's label text is passed on, not its position.
                    String songName = listView.getItemAtPosition(pos).toString();
                    showPopupMenu(v, songName);
                    return true;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // nameFile and mRetriever are declared outside the try so the later blocks can
                    // use them; the early return in the catch ensures both are assigned.
                    String nameFile;
                    MediaMetadataRetriever mRetriever;
                    try {
                        if (progressTimer !=null) {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                        // The tapped position becomes the current index directly. If the list file
                        // has fewer lines, the array access throws and the handler returns.
                        songNumber = position;
                        nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                        String[] lines = nowPlayingText.split("\n");
                        songCount = lines.length;
                        nameFile = lines[songNumber];

                        preferences.edit().putInt("songNumber", songNumber).apply();
                        preferences.edit().putInt("songCount", songCount).apply();
                        // The old isPlaying and isPaused values are saved here; the new playing
                        // state is written further down.
                        preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                        preferences.edit().putBoolean("isPaused", isPaused).apply();

                        //Set song info
                        mRetriever = new MediaMetadataRetriever();
                    } catch (Exception e) {
                        return;
                    }

                    try {
                        songId = Integer.parseInt(nameFile); // MediaStore id
                        songUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                        // Numeric entries resolve straight to their MediaStore URI; every other
                        // entry goes to the display-name lookups in the catch.
                        songUri = Uri.parse(songUri.toString() + "/" + songId);
                    } catch (Exception e) {
                        try {
                            if (!nameFile.contains("content://com.android")) {
                                if (nameFile.contains("/")) {
                                    nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                                }
                                songUri = findExternalUri(nameFile);
                                if (songUri == null) { //external not found, try internal
                                    songUri = findInternalUri(nameFile);
                                }
                            }
                            else {
                                songUri = Uri.parse(nameFile);
                            }
                            if (songUri == null) {
                                return;
                            }
                        } catch (Exception e1) {
                            return;
                        }
                    }

                    try {
                        mRetriever.setDataSource(getApplicationContext(), songUri);
                        String songName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                        if (songName.contains("null - ") | songName.contains(" - null")) {
                            String fileLabel = nameFile;
                            try {
                                int intSong = Integer.parseInt(nameFile); //mediastore

                                if (intSong > -1) {
                                    String[] projection = {
                                            MediaStore.Audio.Media.TITLE,
                                            MediaStore.Audio.Media.DISPLAY_NAME,
                                            MediaStore.Audio.Media.ARTIST
                                    };
                                    Cursor cur = getContentResolver().query(
                                            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                            projection,
                                            MediaStore.Audio.Media._ID + "=?",
                                            new String[] {nameFile},
                                            null
                                    );
                                    if (cur != null) {
                                        if (cur.moveToFirst()) {
                                            fileLabel = cur.getString(cur.getColumnIndex(projection[1]));
                                            try {
                                                cur.close();
                                            }catch (Exception ignore){}
                                        }
                                    }
                                }
                            }catch (Exception ignore){}

                            if (fileLabel.contains("content://com.android")) {
                                metadataRetriever.setDataSource(getApplicationContext(), songUri);
                                fileLabel = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                        metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                if (fileLabel.contains("null - ") | fileLabel.contains(" - null")) {
                                    fileLabel = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                                }
                            }

                            songName = fileLabel.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                        }
                        songNameText.setText(songName);
                        int song_Duration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        mRetriever.release();
                        durationText.setText(formatTime(song_Duration));
                        songDuration = song_Duration;
                        playPosition = 0;
                        updateTimeDisplay(MainActivity.this, song_Duration, 0);
                    } catch (Exception e) {
                    }

                    // Playing state, icon and the "playfromuri" command follow even when the
                    // metadata block above failed.
                    try {
                        isPlaying = true;
                        startProgressTimer(MainActivity.this);
                        isPaused = false;
                        preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                        preferences.edit().putBoolean("isPaused", isPaused).apply();
                        // isShuffle is written again so the stored mode matches the current one.
                        preferences.edit().putBoolean("isShuffle", isShuffle).apply();

                        playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause));
                        Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                        startService.putExtra("playfromuri", "playituri");
                        startService.putExtra("file_name", nameFile);
                        startService(startService);

                        // In shuffle mode, tapping a song starts a new round, and every index
                        // except the tapped one is written back. For example, songCount 4 and a
                        // tap on position 2 give "0\n1\n3\n".
                        if (isShuffle) {
                            // The count comes from preferences, saved above from the fresh list
                            // read, so it equals lines.length.
                            int count = preferences.getInt("songCount", 0);
                            String strResult = "";
                            for (int i = 0; i <= count -1; i++){
                                if (i != songNumber) {
                                    strResult = strResult + i + "\n";
                                }
                            }
                            writeTextFile(folderPath + "shuffleplaying.txt", strResult);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Shows the popup menu centred on the pressed row. Item clicks go to a DeleteSongListener
     * built with the row's label text.
     */
    private void showPopupMenu (View v, String songName) {
        final String name = songName;
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v, Gravity.CENTER, 0,
                R.style.PopupStyle);

        popupMenu.setOnMenuItemClickListener(new DeleteSongListener(MainActivity.this, name));
        popupMenu.inflate(R.menu.popup);
        popupMenu.show();
    }

    /**
     * Looks up an audio row on the external volume whose DISPLAY_NAME matches fileName and returns
     * its content URI, or null. LIKE without wildcards compares the whole name, ignoring case for
     * ASCII letters, but a % or _ inside a file name acts as a wildcard. Only the first matching
     * row is used, and the cursor is closed on both paths.
     */
    public final Uri findExternalUri(String fileName) { // look up a MediaStore uri by display name
        Uri externalUri = MediaStore.Audio.Media.getContentUri("external");
        // columns
        String[] projection = new String[]{MediaStore.Audio.Media._ID};
        // selection - the where clause
        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?";
        // selection arguments - values for ? in selection
        String[] selectionArgs = new String[] { fileName };
        // do the query
        Cursor cursor = getContentResolver().query(externalUri, projection, selection, selectionArgs, null);

        if ((cursor != null) && (cursor.moveToFirst())) {
            long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
            cursor.close();
            // For id 57 the result is the external audio URI followed by "/57", the same form the
            // numeric-entry path builds.
            return Uri.parse(externalUri.toString() + "/" + id);
        }
        else{
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same lookup as findExternalUri against the internal audio volume; callers use it only after
     * the external search found nothing.
     */
    public final Uri findInternalUri(String fileName) {
        // internal
        Uri internalUri = MediaStore.Audio.Media.getContentUri("internal");
        // columns
        String[] projection = new String[]{MediaStore.Audio.Media._ID};
        // selection - the where clause
        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?";
        // selection arguments - values for ? in selection
        String[] selectionArgs = new String[] { fileName };
        // do the query
        Cursor cursor = getContentResolver().query(internalUri, projection, selection, selectionArgs, null);

        if ((cursor != null) && (cursor.moveToFirst())) {
            long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
            cursor.close();
            return Uri.parse(internalUri.toString() + "/" + id);
        }
        else{
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Dispatches the options menu. Each case swallows its own errors and returns true, as does the
     * final return, so every item counts as handled.
     */
    @SuppressLint({"NonConstantResourceId", "NewApi"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // user chooses the menu

        try {
            int id = item.getItemId();
            switch (id) {

                case R.id.load_list: {
                    try {
                        showSavedLists();
                    }catch (Exception ignore) {}
                    return true;
                }

                // The picker result returns to onActivityResult with request code 4532, where the
                // chosen files are appended to the current list. EXTRA_LOCAL_ONLY limits the
                // choice to data already on the device.
                case R.id.menu_picker_any: {
                    try {
                        Intent selectIntent = new Intent();
                        selectIntent.setType("audio/mpeg");
                        selectIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        selectIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                        selectIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        selectIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        startActivityForResult(selectIntent, 4532);
                    }catch (Exception ignore) {}
                    return true;
                }

                // Equalizer dialog. The saved preset index, switch states and seek bar positions
                // are read from preferences. The controls are wired to write preferences and send
                // start or stop commands to the playback service, and then the saved state is
                // applied to them.
                case R.id.menu_equalizer:
                    int numberOfPresets;

                    try {
                        ConstraintLayout equalizerLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.equalizer, null);

                        Spinner spinner = equalizerLayout.findViewById(R.id.spinnerPresets);
                        Switch equalizerToggle = equalizerLayout.findViewById(R.id.switch1);
                        Switch loudnessToggle = equalizerLayout.findViewById(R.id.switch2);
                        SeekBar loudnessBar = equalizerLayout.findViewById(R.id.seekBarLoudness);
                        Switch bassBoostToggle = equalizerLayout.findViewById(R.id.switch3);
                        SeekBar bassBoostBar = equalizerLayout.findViewById(R.id.seekBarBassBoost);
                        Switch virtualizerToggle = equalizerLayout.findViewById(R.id.switch4);
                        SeekBar virtualizerBar = equalizerLayout.findViewById(R.id.seekBarVirtualizer);

                        // Defaults when nothing was saved: preset 0, seek bars at 1000 and every
                        // effect off.
                        int spinnerPos = preferences.getInt("selectedPreset", 0); //spinner position
                        loudnessPos = preferences.getInt("seekbarPos", 1000); //loudness position
                        bassBoostPos = preferences.getInt("seekbarBassBoostPos", 1000); //bassboost position
                        virtualizerPos = preferences.getInt("seekbarVirtualizerPos", 1000); //virtualizer position

                        boolean eqSwitch = preferences.getBoolean("equalizerOn", false); //eq status
                        boolean loudnessSwitch = preferences.getBoolean("loudnessOn", false); //loudness enabler
                        boolean bassboostSwitch = preferences.getBoolean("bassboostOn", false); //bassboost enabler
                        boolean virtualizerSwitch = preferences.getBoolean("virtualizerOn", false); //virtualizer enabler

                        // A temporary MediaPlayer session is created only to read the device's
                        // preset names, and both are released once the names are read.
                        MediaPlayer tempPlayer = new MediaPlayer();
                        // The probe equalizer uses priority 0. If the device cannot create it, the
                        // constructor throws and the outer catch skips the whole dialog.
                        Equalizer tempEqualizer = new Equalizer(0, tempPlayer.getAudioSessionId());
                        numberOfPresets = 0;
                        try {
                            numberOfPresets = tempEqualizer.getNumberOfPresets();
                        } catch (Exception ignore) {}

                        ArrayList<String> presetNames = new ArrayList<String>(); //all presets list

                        // No presets means the effect is unavailable, and every control is
                        // disabled further down.
                        if (numberOfPresets != 0) { //add preset names from the equalizer
                            for (short i = 0; i < numberOfPresets; i++) {
                                String presetName = tempEqualizer.getPresetName(i);
                                presetNames.add(presetName);
                            }
                        }
                        tempEqualizer.release();
                        tempPlayer.release();

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this,
                                android.R.layout.simple_spinner_item, presetNames); //add all presets to the spinner

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Spinner positions match preset numbers, because names were added in
                        // order from preset 0.
                        spinner.setAdapter(adapter); //fill spinner with presets

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view1, int i, long l) {
                                try {
                                    // commit writes synchronously, so the new preset index is
                                    // stored before the service is told to apply the equalizer.
                                    preferences.edit().putInt("selectedPreset", i).commit();

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); //set preset
                                    startService.putExtra("equalizerOn", "startequalizer");
                                    startService(startService);
                                }catch (Exception ignore) {}
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {}
                        });

                        // Restoring the saved state with setChecked below fires this listener for
                        // every switch stored as on. Opening the dialog therefore re-sends those
                        // start commands.
                        equalizerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    preferences.edit().putBoolean("equalizerOn", true).apply();
                                    spinner.setEnabled(true);

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); // enable equalizer
                                    startService.putExtra("equalizerOn", "startequalizer");
                                    startService(startService);
                                }
                                else {
                                    // Removing the key is equivalent to storing false, because
                                    // every read uses false as the default.
                                    preferences.edit().remove("equalizerOn").apply();
                                    spinner.setEnabled(false);

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); //disable equalizer
                                    startService.putExtra("equalizerOff", "stopequalizer");
                                    startService(startService);
                                }
                            }
                        });

                        loudnessToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    preferences.edit().putBoolean("loudnessOn", true).apply();
                                    loudnessBar.setEnabled(true);

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); //enable loudness
                                    startService.putExtra("loudnessOn", "startloudness");
                                    startService(startService);
                                }
                                else {
                                    preferences.edit().remove("loudnessOn").apply();
                                    loudnessBar.setEnabled(false);

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); //disable loudness
                                    startService.putExtra("loudnessOff", "stoploudness");
                                    startService(startService);
                                }
                            }
                        });

                        bassBoostToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    preferences.edit().putBoolean("bassboostOn", true).apply();
                                    bassBoostBar.setEnabled(true);

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); //enable bassboost
                                    startService.putExtra("bassboostOn", "startbassboost");
                                    startService(startService);
                                }
                                else {
                                    preferences.edit().remove("bassboostOn").apply();
                                    bassBoostBar.setEnabled(false);

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); //disable bassboost
                                    startService.putExtra("bassboostOff", "stopbassboost");
                                    startService(startService);
                                }
                            }
                        });

                        virtualizerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    preferences.edit().putBoolean("virtualizerOn", true).apply();
                                    virtualizerBar.setEnabled(true);

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); //enable virtualizer
                                    startService.putExtra("virtualizerOn", "startvirtualizer");
                                    startService(startService);
                                }
                                else {
                                    preferences.edit().remove("virtualizerOn").apply();
                                    virtualizerBar.setEnabled(false);

                                    Intent startService = new Intent(MainActivity.this, PlayInBackground.class); // disable virtualizer
                                    startService.putExtra("virtualizerOff", "stopvirtualizer");
                                    startService(startService);
                                }
                            }
                        });

                        // onProgressChanged only records the value. It is stored and applied when
                        // the finger lifts, so a drag sends one command instead of one per step.
                        // setProgress during the restore also calls it, but sends nothing.
                        loudnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                loudnessProgress = i; //set loudness
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // commit stores the level before the service is asked to apply it,
                                // as with the preset.
                                preferences.edit().putInt("seekbarPos", loudnessProgress).commit();
                                loudnessPos = loudnessProgress;

                                Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                                startService.putExtra("loudnessOn", "startloudness");
                                startService(startService);
                            }
                        });

                        bassBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                bassBoostProgress = i; //set bassboost
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                preferences.edit().putInt("seekbarBassBoostPos", bassBoostProgress).commit();
                                bassBoostPos = bassBoostProgress;

                                Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                                startService.putExtra("bassboostOn", "startbassboost");
                                startService(startService);
                            }
                        });

                        virtualizerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                virtualizerProgress = i; //set virtualizer
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                preferences.edit().putInt("seekbarVirtualizerPos", virtualizerProgress).commit();
                                virtualizerPos = virtualizerProgress;

                                Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                                startService.putExtra("virtualizerOn", "startvirtualizer");
                                startService(startService);
                            }
                        });

                        // Controls are first all enabled, then all disabled when no presets exist,
                        // then any bar or spinner whose switch is off is disabled again. Each step
                        // overrides the previous one, so the order matters.
                        spinner.setEnabled(true); //enable controls
                        equalizerToggle.setEnabled(true);
                        loudnessToggle.setEnabled(true);
                        bassBoostToggle.setEnabled(true);
                        virtualizerToggle.setEnabled(true);
                        loudnessBar.setEnabled(true);
                        bassBoostBar.setEnabled(true);
                        virtualizerBar.setEnabled(true);

                        if (numberOfPresets == 0) {
                            spinner.setEnabled(false); //disable controls
                            equalizerToggle.setEnabled(false);
                            loudnessToggle.setEnabled(false);
                            loudnessBar.setEnabled(false);
                            bassBoostToggle.setEnabled(false);
                            virtualizerToggle.setEnabled(false);
                            bassBoostBar.setEnabled(false);
                            virtualizerBar.setEnabled(false);
                        }

                        // Applied after the adapter is set, so the saved index refers to the
                        // loaded preset names.
                        spinner.setSelection(spinnerPos); //restore spinner position

                        equalizerToggle.setChecked(eqSwitch); //restore switch status
                        loudnessToggle.setChecked(loudnessSwitch);
                        bassBoostToggle.setChecked(bassboostSwitch);
                        virtualizerToggle.setChecked(virtualizerSwitch);

                        loudnessBar.setProgress(loudnessPos); //restore seekbar position
                        bassBoostBar.setProgress(bassBoostPos);
                        virtualizerBar.setProgress(virtualizerPos);

                        // Switches restored to off fire no listener because they start unchecked,
                        // so their bars are disabled explicitly here.
                        if (!loudnessSwitch) {
                            loudnessBar.setEnabled(false);
                        }
                        if (!eqSwitch) {
                            spinner.setEnabled(false);
                        }
                        if (!bassboostSwitch) {
                            bassBoostBar.setEnabled(false);
                        }
                        if (!virtualizerSwitch) {
                            virtualizerBar.setEnabled(false);
                        }

                        // Not cancelable, so only OK closes it. The OK listener is set after show
                        // because the dialog's buttons exist only once it is shown.
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setPositiveButton("OK", null )
                                .setView(equalizerLayout)
                                .setCancelable(false)
                                .create();

                        dialog.show();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }catch (Exception ignore) {}
                    return true;

                // New List: after confirmation it stops playback through the Stop button and
                // resets the index and count. It then deletes the list, tags and shuffle files and
                // clears the list name and the view.
                case R.id.new_list: {
                    try {
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Please confirm")
                                .setMessage("Are you sure?")
                                .setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // performClick runs the Stop listener synchronously, so
                                        // the stop command is sent before the list files are
                                        // deleted.
                                        findViewById(R.id.b_stop).performClick();
                                        songNumber = 0;
                                        preferences.edit().putInt("songNumber", songNumber).apply();
                                        songCount = 0;
                                        preferences.edit().putInt("songCount", songCount).apply();
                                        // File.delete returns false when a file is absent; the
                                        // result is not checked.
                                        new File(folderPath + "nowplaying.txt").delete();
                                        new File(folderPath + "nowplaying_tags.txt").delete();
                                        new File(folderPath + "shuffleplaying.txt").delete();
                                        currentListName = "";
                                        preferences.edit().putString("currentList", "").apply();
                                        ((ListView) findViewById(R.id.listView)).setAdapter(null);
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
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE); //change button color
                    }catch (Exception ignore) {}
                    return true;
                }

                // Save List writes nowplaying.txt to <name>.lst and nowplaying_tags.txt to
                // <name>.tags in folderPath, where showSavedLists looks for them. The name is used
                // as typed, and saving under an existing name replaces both files because
                // writeTextFile truncates.
                case R.id.save_list:
                    try {
                        ListView lView = findViewById(R.id.listView);
                        if (lView.getCount() > 0) {
                            final EditText enterText = new EditText(MainActivity.this);
                            enterText.setInputType(InputType.TYPE_CLASS_TEXT);

                            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Save List As...")
                                    .setCancelable(true)
                                    .setView(enterText)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // An empty name saves nothing and shows a message
                                            // instead.
                                            if (!enterText.getText().toString().equals("")) {
                                                nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                                                writeTextFile(folderPath + enterText.getText().toString() + ".lst", nowPlayingText); //save the playlist
                                                String tags = readFileText(folderPath + "nowplaying_tags.txt"); // get tags
                                                writeTextFile(folderPath + enterText.getText().toString() + ".tags", tags); //save the tags
                                            }
                                            else {
                                                showMessage("Empty Name",
                                                        "The list is not saved. Please enter the list name.");
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE); //change button color
                        }
                        else {
                            showMessage("List is empty", "Nothing to save.");
                        }
                    }catch (Exception ignore) {}
                    return true;

                // Playing Songs shows the labels still to be played. In sequential mode that is
                // the whole tags file; in shuffle mode each remaining index in shuffleplaying.txt
                // is mapped to its tag line. For example, tags "A\nB\nC\nD" and the shuffle file
                // "1\n3\n" give "B\nD\n". The dialog list is sorted case-insensitively, so its
                // order is not play order.
                case R.id.playing_songs: {
                    try {
                        // Without a list file the action does nothing.
                        if (new File(folderPath + "nowplaying.txt").exists()) {
                            String textLines[];
                            int k;

                            if (!isShuffle) {
                                nowPlayingText = readFileText(folderPath + "nowplaying_tags.txt");
                            }
                            else {
                                textLines = readFileText(folderPath + "shuffleplaying.txt").split("\n"); // remaining song indexes
                                String tagsLines[];
                                nowPlayingText = readFileText(folderPath + "nowplaying_tags.txt");
                                tagsLines = nowPlayingText.split("\n");
                                nowPlayingText = ""; //shuffle tags

                                String tagSong = "";
                                for (k = 0; k < textLines.length; k++) {
                                    // An empty shuffle file makes parseInt throw, and the outer
                                    // catch skips the dialog.
                                    tagSong = tagsLines[Integer.parseInt(textLines[k])];
                                    nowPlayingText = nowPlayingText + tagSong + "\n";
                                }
                            }

                            //Inflate
                            ConstraintLayout listLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.played_lists, null);

                            ListView listView = listLayout.findViewById(R.id.playedListsView);
                            ((TextView) listLayout.findViewById(R.id.textViewListTitle)).setText("Playing Songs");

                            String strPlayed[] = nowPlayingText.split("\n");
                            // A fixed-size list from Arrays.asList, which sort accepts.
                            savedListNames = Arrays.asList(strPlayed);

                            try { //sort list
                                // List.sort exists from API 24 (N); older releases use
                                // Collections.sort with the same comparator.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    savedListNames.sort(new Comparator<String>() {
                                        @Override
                                        public int compare(String o1, String o2) {
                                            // Lower-casing with the default locale gives a
                                            // case-insensitive order, so "abc" sorts before "Bcd".
                                            return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                                        }
                                    });
                                } else {
                                    Collections.sort(savedListNames, new Comparator<String>() {
                                        @Override
                                        public int compare(String o1, String o2) {
                                            return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                                        }
                                    });
                                }
                            } catch (Exception ignore) {}

                            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                                    savedListNames);
                            listView.setAdapter(adapter);
                            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                                    String songName = listView.getItemAtPosition(pos).toString();
                                    PopupMenu popupMenu = new PopupMenu(MainActivity.this, v, Gravity.CENTER, 0,
                                            R.style.MyCustomPopUpStyle);
                                    // A long press hands the label to NowPlayingMenuListener
                                    // through its own popup menu.
                                    popupMenu.setOnMenuItemClickListener(new NowPlayingMenuListener(MainActivity.this, songName));
                                    popupMenu.inflate(R.menu.popup_playing);
                                    popupMenu.show();
                                    return true;
                                }
                            });

                            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                    .setPositiveButton("OK", null)
                                    .setView(listLayout)
                                    .setCancelable(true)
                                    .create();

                            dialog.show();
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        else {
                            return true;
                        }
                    }catch (Exception ignore) {}
                    return true;
                }

                // Played Songs (offered only in shuffle mode) lists the songs already played in
                // the current round: indexes 0 to songCount-1 that are missing from
                // shuffleplaying.txt, shown by their tag lines and sorted. For example, songCount
                // 4 and the shuffle file "1\n3\n" give indexes 0 and 2. When nothing has been
                // played, the index text is empty, parseInt("") throws and the catch shows "No
                // Played Songs."
                case R.id.played_songs: {
                    try {
                        if (new File(folderPath + "nowplaying.txt").exists()) {
                            int k, j, countNumber, pl;
                            countNumber = preferences.getInt("songCount", 0);
                            String strAll = ""; // all song indexes
                            for (k = 0; k <= countNumber -1; k++){
                                // strAll lists every index; for a count of 3 it is "0\n1\n2\n".
                                strAll = strAll + k + "\n";
                            }

                            String playedLines[] = strAll.split("\n");
                            String shuffledLines[];
                            shuffledLines = readFileText(folderPath + "shuffleplaying.txt").split("\n"); //get shuffled list
                            nowPlayingText = ""; // indexes no longer in the shuffle list

                            for (k = 0; k < playedLines.length; k++) {
                                pl = Integer.parseInt(playedLines[k]);
                                boolean isPlayed = false;

                                // Each of the n indexes is compared with every shuffle line, so
                                // the work grows with n × m.
                                for (j = 0; j < shuffledLines.length; j++) {
                                    // An empty shuffle file means every song was played.
                                    int jj = shuffledLines[j].equals("") ? -1 : Integer.parseInt(shuffledLines[j]);

                                    if (pl == jj) {
                                        isPlayed = true;
                                    }
                                }

                                if (!isPlayed) {
                                    nowPlayingText = nowPlayingText + playedLines[k] + "\n";
                                }
                            }

                            int song_Num;
                            String playingLines[] = nowPlayingText.split("\n");

                            nowPlayingText = readFileText(folderPath + "nowplaying_tags.txt");
                            String tagsLines[] = nowPlayingText.split("\n");
                            nowPlayingText = "";

                            String songName = "";

                            for (int i = 0; i < playingLines.length; i++) {
                                song_Num = Integer.parseInt(playingLines[i]);
                                // Indexes map to tag lines by position. A tags file shorter than
                                // the list throws here and ends in the "No Played Songs." message.
                                songName = tagsLines[song_Num];
                                nowPlayingText = nowPlayingText + songName + "\n";
                            }

                            //Inflate
                            ConstraintLayout listLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.played_lists, null);
                            ListView listView = listLayout.findViewById(R.id.playedListsView);
                            ((TextView) listLayout.findViewById(R.id.textViewListTitle)).setText("Played Songs");

                            String strNames[] = nowPlayingText.split("\n");
                            savedListNames = Arrays.asList(strNames);

                            try { //sort list
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    savedListNames.sort(new Comparator<String>() {
                                        @Override
                                        public int compare(String o1, String o2) {
                                            return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                                        }
                                    });
                                } else {
                                    Collections.sort(savedListNames, new Comparator<String>() {
                                        @Override
                                        public int compare(String o1, String o2) {
                                            return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                                        }
                                    });
                                }
                            } catch (Exception ignore) {}

                            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, savedListNames);
                            listView.setAdapter(adapter);
                            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                                    String songName = listView.getItemAtPosition(pos).toString();
                                    showPlayedSongMenu(v, songName);
                                    return true;
                                }
                            });

                            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                    .setPositiveButton("OK", null)
                                    .setView(listLayout)
                                    .setCancelable(true)
                                    .create();
                            dialog.show();
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color

                            // Stored so showPlayedSongMenu can dismiss this dialog after moving a
                            // song back into the shuffle list.
                            playlistDialog = dialog;
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        else {
                            return true;
                        }
                    }catch (Exception ignore) {
                        try {
                            showMessage("Note", "No Played Songs.");
                        }catch (Exception ignore2) {}
                        return true;
                    }
                    return true;
                }

                // Find All Audio: after confirmation, scanAllAudio runs on a new thread, and a
                // Handler created on the UI thread posts the completion message back. The
                // resulting "All Music" list is written to disk but not loaded.
                case R.id.find_all_audio: {
                    try {
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Please confirm")
                            .setMessage("Searching for all audio files on the device. Are you sure?")
                            .setCancelable(true)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // new Handler() binds to the looper of the calling thread,
                                        // here the UI thread, so handler.post runs the message
                                        // there.
                                        final Handler handler = new Handler();
                                        Thread t = new Thread() {
                                            public void run() {
                                                try {
                                                    scanAllAudio(MainActivity.this); //find all audio files

                                                    // scanAllAudio catches its own errors and returns
                                                    // normally, so this message is posted even when no
                                                    // list was written.
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            showMessage("Note",
                                                                    "Finished... A playlist has been created from all the audio files on the device. You can load the list using the app's menu.");
                                                        }
                                                    });
                                                } catch (Exception ignore) {
                                                }
                                            }
                                        };
                                        t.start();
                                    } catch (Exception ignore) {}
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
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE); //change button color
                    }catch (Exception ignore){}
                    return true;
                }

                case R.id.menu_settings:
                    try {
                        showBatteryDialog();
                    }catch (Exception ignore){}
                    return true;

                case R.id.rateapp:
                    try {
                        showRateDialog();
                    }catch (Exception ignore){}
                    return true;
            }
        }
        catch (Exception ignore) {}

        return true;
    }

    /**
     * Popup for a row in the Played Songs dialog. "play_played" finds the row's label in
     * nowplaying_tags.txt, stops playback, then resolves and plays the entry at that index.
     * "to_playing_songs" appends the index to shuffleplaying.txt so it can be drawn again, then
     * closes the dialog.
     */
    @SuppressLint("ResourceType")
    public void showPlayedSongMenu (View v, String songName) { //play
        final String playedName = songName;
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v, Gravity.CENTER, 0, R.style.MyCustomPopUpStyle);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play_played:
                        try {
                            int songIndex = -1;
                            String saved_text = readFileText(folderPath + "nowplaying_tags.txt");
                            String savedLines[] = saved_text.split("\n");

                            // The loop keeps going after a match, so with duplicate labels the
                            // last matching line wins. With no match songIndex stays -1, lines[-1]
                            // throws and the action ends silently.
                            for (int i = 0; i < savedLines.length; i++) {
                                String songName = savedLines[i];

                                if (playedName.equals(songName)) {
                                    songIndex = i;
                                }
                            }

                            String[] lines = readFileText(folderPath + "nowplaying.txt").split("\n"); // get list
                            songCount = lines.length;
                            String nameFile = lines[songIndex];

                            // Stop runs first so the previous track's flags, label and timer are
                            // reset before the new track starts.
                            findViewById(R.id.b_stop).performClick();

                            //Set song info
                            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                            try {
                                songId = Integer.parseInt(nameFile); // MediaStore id
                                // Same id-to-URI mapping as the other handlers, with the content
                                // URI joined as a string.
                                songUri = Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) + "/" + songId);
                            } catch (Exception e) {
                                if (!nameFile.contains("content://com.android")) {
                                    if (nameFile.contains("/")) {
                                        nameFile = nameFile.substring(nameFile.lastIndexOf("/") + 1);
                                    }
                                    // This path searches the Files table on the internal volume
                                    // first and then on the external one, unlike the audio-table
                                    // lookups in the other handlers.
                                    songUri = findMediaUri(MainActivity.this, contentResolver, nameFile, MediaStore.VOLUME_INTERNAL);
                                    if (songUri == null) {
                                        songUri = findMediaUri(MainActivity.this, contentResolver, nameFile, MediaStore.VOLUME_EXTERNAL);
                                    }
                                }
                                else {
                                    songUri = Uri.parse(nameFile);
                                }
                            }

                            mRetriever.setDataSource(getApplicationContext(), songUri);
                            String songName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                    mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                            if (songName.contains("null - ") | songName.contains(" - null")) {
                                String fileLabel = nameFile;
                                try {
                                    int intSong = Integer.parseInt(nameFile); //mediastore

                                    if (intSong > -1) {
                                        String[] projection = {
                                                MediaStore.Audio.Media.TITLE,
                                                MediaStore.Audio.Media.DISPLAY_NAME,
                                                MediaStore.Audio.Media.ARTIST
                                        };
                                        Cursor cur = getContentResolver().query(
                                                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                                                projection,
                                                MediaStore.Audio.Media._ID + "=?",
                                                new String[] {nameFile},
                                                null
                                        );
                                        if (cur != null) {
                                            if (cur.moveToFirst()) {
                                                fileLabel = cur.getString(cur.getColumnIndex(projection[1]));
                                                try {
                                                    cur.close();
                                                }catch (Exception ignore){}
                                            }
                                        }
                                    }
                                }catch (Exception ignore){}

                                if (fileLabel.contains("content://com.android")) {
                                    metadataRetriever.setDataSource(getApplicationContext(), songUri);
                                    fileLabel = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + " - " +
                                            metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                                    if (fileLabel.contains("null - ") | fileLabel.contains(" - null")) {
                                        fileLabel = DocumentFile.fromSingleUri(getBaseContext(), songUri).getName();
                                    }
                                }

                                songName = fileLabel.replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace("  ", " ").replace(".mp3", "");
                            }
                            songNameText.setText(songName);
                            int song_Duration = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            mRetriever.release();
                            durationText.setText(formatTime(song_Duration));
                            songDuration = song_Duration;
                            playPosition = 0;
                            updateTimeDisplay(MainActivity.this, song_Duration, 0);

                            //Play
                            isPlaying = true;
                            // songNumber is set only now, after the metadata read has succeeded.
                            songNumber = songIndex;
                            preferences.edit().putInt("songNumber", songNumber).apply();
                            preferences.edit().putBoolean("isPlaying", isPlaying).apply();
                            startProgressTimer(MainActivity.this);
                            playPauseButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause));
                            Intent startService = new Intent(MainActivity.this, PlayInBackground.class);
                            startService.putExtra("playfromuri", "playituri");
                            startService.putExtra("file_name", nameFile);
                            startService(startService);
                        } catch (Exception ignore) {
                        }
                        return true;

                    case R.id.to_playing_songs:
                        try {
                            int songIndex = -1;
                            String saved_text = readFileText(folderPath + "nowplaying_tags.txt");
                            String savedLines[] = saved_text.split("\n");

                            for (int i = 0; i < savedLines.length; i++) {
                                String songName = savedLines[i];

                                if (playedName.equals(songName)) {
                                    songIndex = i;
                                }
                            }
                            // readFileText ends every line with "\n", so the index lands on a line
                            // of its own: "0\n3\n" plus 2 gives "0\n3\n2". An empty file gives
                            // just "2".
                            saved_text = readFileText(folderPath + "shuffleplaying.txt") + songIndex;
                            writeTextFile(folderPath + "shuffleplaying.txt", saved_text); // put the song back into the shuffle list

                            //Notify
                            try {
                                // PlayedSongsTimer is started with a 600 ms total and a 200 ms
                                // interval.
                                new PlayedSongsTimer(MainActivity.this, 600, 200).start();
                            } catch (Exception ignore) {}
                            // Closes the Played Songs dialog, which was stored in playlistDialog
                            // when it opened.
                            playlistDialog.dismiss();
                        } catch (Exception ignore) {
                        }
                        return true;
                }

                return true;
            }
        });

        popupMenu.inflate(R.menu.popup_played);
        popupMenu.show();
    }

    /**
     * Rotates the promo image every 30 seconds. The timer's onTick does nothing. onFinish advances
     * adIndex through 0, 1, 2 and back to 0, sets the matching drawable and starts a new timer, so
     * the rotation continues until onPause or onStop cancel adTimer.
     */
    public final void startAdRotation() {
        try {
            final ImageView adView = findViewById(R.id.imageAdView);
            adTimer = new CountDownTimer(30000, 5000) {
                public void onTick(long l) {
                }

                public void onFinish() {
                    try {
                        // Starting from the default 2, the first rotation wraps to 0.
                        adIndex = adIndex + 1; //ad rotation
                        if (adIndex > 2) {
                            adIndex = 0;
                        }

                        if (adIndex == 0) {
                            adView.setImageResource(R.drawable.bhydrat);
                        }
                        if (adIndex == 1) {
                            adView.setImageResource(R.drawable.bclass);
                        }
                        if (adIndex == 2) {
                            adView.setImageResource(R.drawable.breboot);
                        }

                        // The new timer is stored in adTimer, so onPause and onStop always cancel
                        // the timer that is currently running.
                        startAdRotation();
                    }catch (Exception ignore) {}
                }
            }.start();
        }catch (Exception ignore) {}
    }

    /**
     * Builds the "All Music" list from every MediaStore row flagged as music, ordered by artist
     * ignoring case. Display names go to "All Music.lst" and labels to "All Music.tags", keeping
     * only names that contain ".mp3". A snackbar shows while the scan runs and is dismissed at the
     * end. Nothing is written when no row matches or the collected labels are too short.
     */
    public static void scanAllAudio(final MainActivity activity) { //from any folder
        try { //stores
            Uri audioUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            String[] projection = new String[]{
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.ARTIST
            };
            // IS_MUSIC != 0 keeps only rows flagged as music.
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            Cursor cur = activity.getContentResolver().query(audioUri, projection, selection, null, "LOWER (" +
                    MediaStore.Audio.Media.ARTIST + ") ASC");
            // An empty result returns before the snackbar is shown.
            if (cur == null || !cur.moveToFirst()) {
                if (cur != null) cur.close();
                return;
            }
            String listSong_Tags = ""; //tags
            String listSong = ""; //path

            activity.snackbar = activity.makeSnackbar(activity.findViewById(R.id.activity_main),
                    "Please wait, searching for audio files on the device..."); //wait to scan the device and create a playlist from all audio files on the device
            activity.snackbar.show();

            String strTitle, strName;
            // titleColumn reads DISPLAY_NAME and nameColumn reads TITLE, so strTitle holds the
            // file name and strName the "artist - title" label.
            int titleColumn = cur.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
            int artistColumn = cur.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int nameColumn = cur.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);

            do {
                strTitle = cur.getString(titleColumn);
                strName = cur.getString(artistColumn) + " - " + cur.getString(nameColumn);
                try {
                    // When artist or title is missing, the label falls back to the file name up to
                    // its last ".mp3". A name without ".mp3" makes substring(0, -1) throw, and the
                    // whole file name is used instead.
                    if (strName.contains("null - ") | strName.contains(" - null")) {
                        try {
                            strName = strTitle.substring(0, strTitle.lastIndexOf(".mp3")); //use file title instead of tag
                        }catch (Exception e) {
                            strName = strTitle; //use file name as name
                        }
                    }
                }catch (Exception ignore) {}

                // Both strings gain one line per row, so line i of each describes the same file.
                listSong  = listSong  + strTitle + "\n";
                listSong_Tags = listSong_Tags + strName + "\n";
            }
            while (cur.moveToNext());

            cur.close();
            String songs[] = listSong.split("\n");
            String songsTags[] = listSong_Tags.split("\n");
            String tempTags = "", tempSongs = "";
            for (int i = 0; i < songs.length; i++) { //songs
                String song = songs[i];
                if (song.contains(".mp3")) { //only mp3
                    tempSongs = tempSongs + song + "\n";
                    tempTags = tempTags + songsTags[i] + "\n";
                }
            }

            // Removes unknown-artist prefixes, so a label reads "Title" instead of "<unknown> -
            // Title".
            tempTags = tempTags.replace("<unknown> - ", "").replace("null - ", "").replace(" - null", "");
            // More than 10 characters is taken as evidence that labels were collected. A single
            // very short label stays under it, and then nothing is written.
            if (tempTags.length() > 10) { //songs exist
                activity.writeTextFile(activity.folderPath + "All Music.lst", tempSongs); //listfile
                activity.writeTextFile(activity.folderPath + "All Music.tags", tempTags); //tagsfile
            }
        }catch (Exception ignore) {}

        try {
            // Dismissal runs even after a failure; if no snackbar was ever made, the
            // NullPointerException is ignored.
            activity.snackbar.dismiss();
        }catch (Exception ignore) {}
    }

    /**
     * Searches the generic Files table of the given volume for a DISPLAY_NAME match and returns
     * the row's URI from MediaStore.Files.getContentUri(volume, id), or null. The LIKE rules are
     * the same as in findExternalUri, and the first matching row wins.
     */
    public static Uri findMediaUri(MainActivity activity, ContentResolver resolver, String fileName, String where_Stored) {
        Uri mediaUri = MediaStore.Files.getContentUri(where_Stored);
        String[] projection = new String[]{MediaStore.Files.FileColumns._ID};
        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = new String[] { fileName };

        Cursor cursor = resolver.query(mediaUri, projection, selection, selectionArgs, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            // The id is read with getInt and widened to long for the URI builder.
            long id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            cursor.close();
            return MediaStore.Files.getContentUri(where_Stored, id);
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Shows a titled message dialog whose OK button only closes it; failures while building it are
     * ignored.
     */
    public final void showMessage (String title, String message) {
        try {
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
        }catch (Exception ignore) {}
    }

    /**
     * Reads a whole text file and returns it with every line ending in "\n", including the last.
     * Callers can therefore split on "\n" or append more lines directly. A missing or unreadable
     * file returns "", because FileNotFoundException is an IOException.
     */
    public String readFileText(String strFileName) { //read from app storage or file path
        String fContents = "";
        if (strFileName.equals("")) {
            try {
                InputStream inputStream = MainActivity.this.openFileInput(strFileName);
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString).append("\n");
                    }
                    inputStream.close();
                    fContents = stringBuilder.toString(); //ret file text
                }
            }
            catch (IOException e) {
                return fContents;
            }
        }
        else{
            // The path branch. FileReader uses the platform default charset, which is UTF-8 on
            // Android.
            File textFile = new File(strFileName);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader buffReader = new BufferedReader(new FileReader(textFile));
                String eLine;
                // readLine strips "\n", "\r" and "\r\n", so mixed line endings come back as "\n".
                while ((eLine = buffReader.readLine()) != null) {
                    text.append(eLine).append("\n");
                }
                buffReader.close();
                fContents = text.toString(); // return file lines text from path
            }
            catch (IOException e) {
                return fContents;
            }
        }
        return fContents;
    }

    /**
     * Replaces the whole file with someText, since FileOutputStream without append truncates
     * first. flush and getFD().sync() push the data to storage before close. On failure the stream
     * is closed and the error is dropped, so callers cannot tell whether the write succeeded.
     */
    public void writeTextFile (String fileName, String someText) { //write
        FileOutputStream outStream = null;
        try {
            File file = new File(fileName);
            outStream = new FileOutputStream(file);
            OutputStreamWriter outWriter = new OutputStreamWriter(outStream);
            outWriter.write(someText);
            outWriter.flush();
            outStream.getFD().sync();
            outWriter.close();
        }catch (IOException ignore) {
            try {
                if (outStream != null) outStream.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Rebuilds the shuffle list without the drawn entry. For example, ["0","2","3"] with skipIndex
     * 1 gives "0\n3\n", each kept line ending in "\n".
     */
    public static String joinLinesExcept(String[] lines, int skipIndex) { // join all lines except one, each ending with a newline
        if (skipIndex >= 0 && skipIndex < lines.length) {
            String result = "";
            for (int i = 0; i < lines.length; i++) {
                if (i != skipIndex) {
                    result = result + lines[i] + "\n";
                }
            }
            return result;
        }
        return lines.toString();
    }

    /**
     * Lists the saved playlists in folderPath by name, without ".lst", sorted case-insensitively
     * in a dialog. A tap is handled by PlaylistItemClickListener. A long press asks for
     * confirmation, deletes both the .lst and the .tags file and then closes the list dialog. If
     * listFiles returns null for an unreadable folder, the loop throws and the dialog is skipped.
     */
    @SuppressLint("NewApi")
    public final void showSavedLists() {
        final ConstraintLayout listLayout;
        try {
            listLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.saved_lists, null);

            final ListView listView = listLayout.findViewById(R.id.savedListsView);
            File folder = new File(folderPath);
            File[] files = folder.listFiles();
            String strList = "";

            for (File file : files) {
                if (!file.isDirectory()) {
                    // The check is contains, not endsWith, so any name with ".lst" anywhere
                    // qualifies, and it is cut at the last ".lst".
                    if (file.getName().contains(".lst")) {
                        String name = file.getName();
                        strList = strList + name.substring(0, name.lastIndexOf(".lst")) + "\n";
                    }
                }
            }

            String strSaved[] = strList.split("\n");
            savedListNames = Arrays.asList(strSaved);
            try { //sort list
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    savedListNames.sort(new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                        }
                    });
                }else{
                    Collections.sort(savedListNames, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                        }
                    });
                }
            }catch (Exception ignore) {}

            // An empty list prints as "[]" (2 characters), so more than 2 means at least one name
            // is present.
            if (savedListNames.toString().length() > 2) {
                ArrayAdapter adapter = new ArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, savedListNames);
                listView.setAdapter(adapter);
            }
            else{
                listView.setAdapter(null); //empty
            }

            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setPositiveButton("OK", null )
                    .setView(listLayout)
                    .setCancelable(true)
                    .create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { //long click
                public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                    try {
                        AlertDialog confirmDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Please confirm")
                        .setMessage("Delete saved playlist " + listView.getItemAtPosition(pos).toString() + "\n\n Are you sure?")
                        .setCancelable(true)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface confirm, int which) {
                                    try {
                                        File textFile;
                                        // pos is captured from the long press, and the item is
                                        // looked up again when the deletion is confirmed.
                                        textFile = new File(folderPath + listView.getItemAtPosition(pos).toString() + ".lst");
                                        textFile.delete();

                                        textFile = new File(folderPath + listView.getItemAtPosition(pos).toString() + ".tags");
                                        textFile.delete();
                                    }catch (Exception ignore) {}
                                    confirm.dismiss();
                                    // The list dialog closes as well, so the deleted name is not
                                    // left on screen.
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface confirm, int which) {
                                    confirm.dismiss();
                                }
                            })
                        .show();

                        confirmDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
                        confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE); //change button color
                    }catch (Exception ignore) {}
                    return true;
                }
            });

            listView.setOnItemClickListener(new PlaylistItemClickListener(MainActivity.this, listView, dialog));

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }catch (Exception ignore) {}
    }

    /**
     * Three-way rating prompt. "Rate" opens the store page for this package and sets RATED.
     * "Later" stores the current time as FIRST_HIT_DATE, so onCreate's 30-day count starts again.
     * "Never" sets NEVER_RATE. Either flag stops onCreate from prompting, while the menu item can
     * still open the dialog.
     */
    public final void showRateDialog () {
        try {
            AlertDialog.Builder rateDialog = new AlertDialog.Builder(MainActivity.this);
            String strRate = getResources().getString(R.string.rateapp_1);
            String strRateNote = getResources().getString(R.string.rateapp_5);

            rateDialog.setTitle(strRate);
            rateDialog.setMessage(strRateNote);
            rateDialog.setPositiveButton(getResources().getString(R.string.rateapp_4), new DialogInterface.OnClickListener() { //rate
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String appPackageName = getPackageName();
                        Intent goApp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" +
                                appPackageName));
                        goApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goApp);
                        preferences.edit().putBoolean("RATED", true).apply();

                        dialog.dismiss();
                    }catch (Exception ignore) {}
                }
            });

            rateDialog.setNeutralButton(getResources().getString(R.string.rateapp_3), new DialogInterface.OnClickListener() { //later
                public void onClick(DialogInterface dialog, int which) {
                    Date date = new Date();
                    long currentTime = date.getTime();
                    preferences.edit().putLong("FIRST_HIT_DATE", currentTime).apply(); //save currentTime as FirstRateDate
                    dialog.dismiss();
                }
            });

            rateDialog.setNegativeButton(getResources().getString(R.string.rateapp_2), new DialogInterface.OnClickListener() { //never

                public void onClick(DialogInterface dialog, int which) {
                    preferences.edit().putBoolean("NEVER_RATE", true).apply(); //never
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = rateDialog.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE); //change button color
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.WHITE); //change button color
        }catch (Exception ignore) {}
    }

    /**
     * Handles list and file imports for several request codes; a result other than RESULT_OK does
     * nothing. Most paths parse the result's string form: split on "//", keep pieces containing
     * "com.android", cut after the file extension, URL-decode, and map primary-storage document
     * ids to file paths. Code 1278 replaces the list with a picked .lst file; 5642, 6412 and 4532
     * add parsed entries; 6842 appends the URIs themselves after taking persistable read
     * permission. Every import first presses Stop.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ClipData cd;

        if (requestCode == 1278 && resultCode == RESULT_OK) {
            // Stop resets playback before the list files change underneath it.
            findViewById(R.id.b_stop).performClick();
            // data.toString() is the Intent's description text, which contains the picked URI, and
            // the parsing below works on that text.
            importedText = data.toString();
            String[] importLines;
            importLines = importedText.split("//");

            String strFile = "";
            for (int i = 0; i < importLines.length; i++) {
                String myStr = importLines[i];
                if (myStr.contains("com.android")) {
                    // Example: a piece ".../document/primary%3AMusic%2Fa.lst ..." is cut after
                    // ".lst" and decoded to ".../document/primary:Music/a.lst". The replacements
                    // below then turn it into "/storage/emulated/0/Music/a.lst".
                    myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".lst") + 4);
                    try {
                        myStr = java.net.URLDecoder.decode(myStr, "UTF-8");
                    } catch (Exception ignore) {
                    }
                    // ":" becomes "/" first, so the volume id and the path join as a directory
                    // path before the prefix replacements apply.
                    myStr = myStr.replace(":", "/");
                    myStr = myStr.replace("com.android.externalstorage.documents/document/", "/storage/");
                    myStr = myStr.replace("/storage/primary/", "/storage/emulated/0/");

                    strFile = strFile + myStr;
                }
            }
            importedText = strFile; //return list

            // Only a result that produced a .lst path replaces the current list; anything else
            // leaves the list unchanged.
            if (importedText.contains(".lst")) {
                File fileNow = new File(folderPath + "nowplaying.txt");
                // Both files are deleted before the rebuild, so labels are generated for the new
                // list.
                fileNow.delete(); // delete list

                File fileTags = new File(folderPath + "nowplaying_tags.txt");
                fileTags.delete(); //delete tags

                ListView lView = findViewById(R.id.listView); //empty listview UI
                lView.setAdapter(null);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            listChanged = true;
                            tagsText = "";
                            // The imported list is read from the converted path and copied into
                            // nowplaying.txt.
                            nowPlayingText = readFileText(importedText); // get list
                            writeTextFile(folderPath + "nowplaying.txt", nowPlayingText);
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            rebuildListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });

                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_2));
                snackbar.show();
            }
        }

        if (requestCode == 5642 && resultCode == RESULT_OK) {
            findViewById(R.id.b_stop).performClick();
            // With several picks the URIs arrive in the ClipData; a single pick may come only
            // through the intent data, handled in the else branch.
            if (data.getClipData() != null) {
                cd = data.getClipData();
                importedText = cd.toString();
                String[] importLines;
                importLines = importedText.split("//");
                // The pieces are sorted before filtering, so entries are appended in
                // case-insensitive text order of their URIs, not in pick order.
                Arrays.sort(importLines, new Comparator<String>() { //sort list
                    public int compare(String o1, String o2) {
                        return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                    }
                });
                String strFile = "", myStr;
                for (int i = 0; i < importLines.length; i++) {
                    myStr = importLines[i];
                    if (myStr.contains("com.android")) {
                        // Each check cuts at the last occurrence of its extension. ".mp3", ".ogg"
                        // and ".wav" are tried in turn on the already cut string.
                        if (myStr.contains(".mp3")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".mp3") + 4);
                        }
                        if (myStr.contains(".ogg")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".ogg") + 4);
                        }
                        if (myStr.contains(".wav")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".wav") + 4);
                        }
                        try {
                            myStr = java.net.URLDecoder.decode(myStr, "UTF-8");
                        } catch (Exception ignore) {
                        }
                        myStr = myStr.replace(":", "/");
                        myStr = myStr.replace("com.android.externalstorage.documents/document/", "/storage/");
                        myStr = myStr.replace("/storage/primary/", "/storage/emulated/0/");
                        strFile = strFile + myStr + "\n";
                    }
                }

                importedText = strFile; //return list

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            listChanged = true;
                            tagsText = "";
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            // New entries go after the existing ones. songLines then holds only
                            // the imported lines, while the file holds both.
                            nowPlayingText = nowPlayingText + importedText;
                            writeTextFile(folderPath + "nowplaying.txt", nowPlayingText);
                            nowPlayingText = importedText;
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            rebuildListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });
                // This append path reports with the str_3 message; the other imports use str_2.
                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_3));
                snackbar.show();
            }
            else{
                importedText = data.toString();
                String[] importLines;
                importLines = importedText.split("//");
                String strFile = "", myStr;
                for (int i = 0; i < importLines.length; i++) {
                    myStr = importLines[i];
                    if (myStr.contains("com.android")) {
                        if (myStr.contains(".mp3")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".mp3") + 4);
                        }
                        if (myStr.contains(".ogg")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".ogg") + 4);
                        }
                        if (myStr.contains(".wav")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".wav") + 4);
                        }
                        try {
                            myStr = java.net.URLDecoder.decode(myStr, "UTF-8");
                        } catch (Exception ignore) {
                        }

                        myStr = myStr.replace(":", "/");
                        myStr = myStr.replace("com.android.externalstorage.documents/document/", "/storage/");
                        myStr = myStr.replace("/storage/primary/", "/storage/emulated/0/");
                        strFile = strFile + myStr;
                    }
                }

                importedText = strFile; //return file
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            listChanged = true;
                            tagsText = "";
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            nowPlayingText = nowPlayingText + importedText;
                            writeTextFile(folderPath + "nowplaying.txt", nowPlayingText);
                            nowPlayingText = importedText;
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            rebuildListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });

                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_3));
                snackbar.show();
            }
        }

        if (requestCode == 6412 && resultCode == RESULT_OK) {
            findViewById(R.id.b_stop).performClick();
            if (data.getClipData() != null) {
                cd = data.getClipData();
                importedText = cd.toString();
                String[] importLines;
                importLines = importedText.split("//");
                Arrays.sort(importLines, new Comparator<String>() { //sort list
                    public int compare(String o1, String o2) {
                        return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                    }
                });
                String strFile = "", myStr;
                for (int i = 0; i < importLines.length; i++) {
                    myStr = importLines[i];
                    if (myStr.contains("com.android")) {
                        if (myStr.contains(".mp3")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".mp3") + 4);
                        }
                        if (myStr.contains(".ogg")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".ogg") + 4);
                        }
                        if (myStr.contains(".wav")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".wav") + 4);
                        }
                        try {
                            myStr = java.net.URLDecoder.decode(myStr, "UTF-8");
                        } catch (Exception ignore) {
                        }
                        myStr = myStr.replace(":", "/");
                        myStr = myStr.replace("com.android.externalstorage.documents/document/", "/storage/");
                        myStr = myStr.replace("/storage/primary/", "/storage/emulated/0/");
                        strFile = strFile + myStr + "\n";
                    }
                }
                importedText = strFile; //return list

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            listChanged = true;
                            tagsText = "";
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            nowPlayingText = nowPlayingText + importedText;
                            // Here the combined text stays in memory and nowplaying.txt is not
                            // rewritten, so songLines covers the old and the new entries.
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            rebuildListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });

                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_2));
                snackbar.show();
            }
            else{
                importedText = data.toString();
                String[] importLines;
                importLines = importedText.split("//");
                String strFile = "", myStr;
                for (int i = 0; i < importLines.length; i++) {
                    myStr = importLines[i];
                    if (myStr.contains("com.android")) {
                        if (myStr.contains(".mp3")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".mp3") + 4);
                        }
                        if (myStr.contains(".ogg")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".ogg") + 4);
                        }
                        if (myStr.contains(".wav")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".wav") + 4);
                        }
                        try {
                            myStr = java.net.URLDecoder.decode(myStr, "UTF-8");
                        } catch (Exception ignore) {
                        }
                        myStr = myStr.replace(":", "/");
                        myStr = myStr.replace("com.android.externalstorage.documents/document/", "/storage/");
                        myStr = myStr.replace("/storage/primary/", "/storage/emulated/0/");

                        strFile = strFile + myStr;
                    }
                }

                importedText = strFile; //return file
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            listChanged = true;
                            tagsText = "";
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            nowPlayingText = nowPlayingText + importedText;
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            rebuildListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });

                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_2));
                snackbar.show();
            }
        }

        if (requestCode == 4532 && resultCode == RESULT_OK) { //audio/mpeg
            findViewById(R.id.b_stop).performClick();
            if (data.getClipData() != null) {
                cd = data.getClipData();
                // The picked URIs are written in the clip data form the parsing below reads, each
                // id ending before "}".
                importedText = "";
                for (int i = 0; i < cd.getItemCount(); i++) {
                    // Example: a pick whose URI ends in ".../document/audio%3A1234" becomes
                    // "...audio%3A1234}\n". After the split, the decode and the "}" step, the
                    // entry is "1234", a MediaStore id that playback resolves directly. The "}"
                    // also cuts off the "\ncontent:" that the "//" split leaves at the end of each
                    // piece.
                    importedText = importedText + cd.getItemAt(i).getUri() + "}\n";
                }
                String[] importLines;
                importLines = importedText.split("//");
                Arrays.sort(importLines, new Comparator<String>() { //sort list
                    public int compare(String o1, String o2) {
                        return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                    }
                });
                String strFile = "", myStr;
                for (int i = 0; i < importLines.length; i++) {
                    myStr = importLines[i];
                    if (myStr.contains("com.android")) {
                        if (myStr.contains(".mp3")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".mp3") + 4);
                        }
                        if (myStr.contains(".ogg")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".ogg") + 4);
                        }
                        if (myStr.contains(".wav")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".wav") + 4);
                        }
                        try {
                            myStr = java.net.URLDecoder.decode(myStr, "UTF-8");
                        } catch (Exception ignore) {
                        }

                        // For names containing ".mp3" only the file name survives:
                        // ".../Music/song.mp3" becomes "song.mp3", which is the form the
                        // DISPLAY_NAME lookups match at playback.
                        if (myStr.contains(".mp3")) {
                            myStr = myStr.substring(myStr.lastIndexOf("/") + 1, myStr.lastIndexOf(".mp3") + 4);
                        }

                        if (myStr.contains("}")) {
                            // Spaces are removed along with the marker, then everything up to the
                            // last "/" and the "audio:" prefix are dropped.
                            String trimmed = myStr.substring(0, myStr.lastIndexOf("}")).replace(" ", "");
                            myStr = trimmed.substring(trimmed.lastIndexOf("/")+1, trimmed.length()).replace("audio:", "");
                        }
                        strFile = strFile + myStr + "\n";
                    }
                }

                // Any "}" still left in an entry is removed from the joined text.
                importedText = strFile.replace("}", ""); //return list

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            importedCount = 0;
                            listChanged = true;
                            tagsText = "";
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            String[] oldLines = nowPlayingText.split("\n");
                            // importedCount records how many lines the list had before the import,
                            // which is the index of the first new entry. An empty list counts as
                            // 0, not the 1 that "".split would give.
                            importedCount = nowPlayingText.equals("") ? 0 : oldLines.length;
                            nowPlayingText = nowPlayingText + importedText;
                            writeTextFile(folderPath + "nowplaying.txt", nowPlayingText);
                            nowPlayingText = importedText;
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            // unresolvedIndexes is reset for the rebuild that follows.
                            unresolvedIndexes = "";

                            rebuildListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });

                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_2));
                snackbar.show();
            }
            else{
                // The picked URI, in the single-item intent form the parsing below reads.
                importedText = data.getData() + " flg";

                String[] importLines;
                importLines = importedText.split("//");
                String strFile = "", myStr;
                for (int i = 0; i < importLines.length; i++) {
                    myStr = importLines[i];
                    if (myStr.contains("com.android")) {
                        if (myStr.contains(".mp3")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".mp3") + 4);
                        }
                        if (myStr.contains(".ogg")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".ogg") + 4);
                        }
                        if (myStr.contains(".wav")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".wav") + 4);
                        }
                        try {
                            myStr = java.net.URLDecoder.decode(myStr, "UTF-8");
                        } catch (Exception ignore) {
                        }

                        if (myStr.contains(".mp3")) {
                            myStr = myStr.substring(myStr.lastIndexOf("/") + 1, myStr.lastIndexOf(".mp3") + 4);
                        }

                        // " flg" plays the role that "}" plays in the multi-pick path: it marks
                        // where the id ends, so the trailing text is cut away.
                        if (myStr.contains(" flg")) {
                            String trimmed = myStr.substring(0, myStr.lastIndexOf(" flg"));
                            myStr = trimmed.substring(trimmed.lastIndexOf("/")+1, trimmed.length()).replace("audio:", "");
                        }
                        strFile = strFile + myStr;
                    }
                }

                importedText = strFile;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            importedCount = 0;
                            listChanged = true;
                            tagsText = "";
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            String[] oldLines = nowPlayingText.split("\n");
                            importedCount = nowPlayingText.equals("") ? 0 : oldLines.length;

                            nowPlayingText = nowPlayingText + importedText;
                            writeTextFile(folderPath + "nowplaying.txt", nowPlayingText);
                            nowPlayingText = importedText;
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            unresolvedIndexes = "";
                            rebuildListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });

                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_2));
                snackbar.show();
            }
        }

        // Here the URIs are kept whole as content URIs. takePersistableUriPermission keeps read
        // access across restarts, so these entries stay playable later. A URI that cannot be
        // granted throws SecurityException and is left out.
        if (requestCode == 6842 && resultCode == RESULT_OK) {
            findViewById(R.id.b_stop).performClick();
            if (data.getClipData() != null) {
                cd = data.getClipData();
                int cnt = cd.getItemCount();

                String strUri = "";
                for (int i = 0; i < cnt; i++) {
                    try {
                        songUri = data.getClipData().getItemAt(i).getUri();
                        getContentResolver().takePersistableUriPermission(songUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        strUri = strUri + songUri.toString() + "\n";
                    } catch (SecurityException ignore) {}
                }
                String[] importLines;
                importLines = strUri.split("\n");
                // Sorted by the URI text, ignoring case.
                Arrays.sort(importLines, new Comparator<String>() { //sort list
                    public int compare(String o1, String o2) {
                        return o1.toLowerCase(Locale.getDefault()).compareTo(o2.toLowerCase(Locale.getDefault()));
                    }
                });
                String strFile = "", myStr;
                // The loop runs once per picked item. When some grants failed, importLines is
                // shorter, and the extra indexes throw and are skipped by the inner catch.
                for (int i = 0; i < cnt; i++) {
                    try {
                        myStr = importLines[i];
                        strFile = strFile + myStr + "\n";
                    }catch (Exception ignore) {}
                }

                importedText = strFile; //return list

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            importedCount = 0;
                            listChanged = true;
                            tagsText = "";
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            String[] oldLines = nowPlayingText.split("\n");
                            importedCount = nowPlayingText.equals("") ? 0 : oldLines.length;

                            nowPlayingText = nowPlayingText + importedText;
                            writeTextFile(folderPath + "nowplaying.txt", nowPlayingText);

                            nowPlayingText = importedText;
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            unresolvedIndexes = "";
                            // PlaylistLoader, through refreshListView, handles this path instead
                            // of PlaylistRebuilder.
                            refreshListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });

                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_2));
                snackbar.show();
            }
            else{
                String strUri = "";
                try {
                    // Single pick: the URI from getData gets persistent read access. On
                    // SecurityException strUri stays "".
                    songUri = data.getData();
                    getContentResolver().takePersistableUriPermission(songUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    strUri = songUri.toString();
                } catch (SecurityException ignore) {}
                songUri = null;
                // Without a granted URI strUri is "", and Uri.parse gives an empty URI, which the
                // retriever cannot open, so it is read only for a granted URI.
                songUri = Uri.parse(strUri);

                if (!strUri.equals("")) {
                    metadataRetriever.setDataSource(getBaseContext(), songUri);
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                }

                String[] importLines;
                importLines = strUri.split("//");
                String strFile = "", myStr;
                for (int i = 0; i < importLines.length; i++) {
                    myStr = importLines[i];
                    if (myStr.contains("com.android")) {
                        if (myStr.contains(".mp3")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".mp3") + 4);
                        }
                        if (myStr.contains(".ogg")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".ogg") + 4);
                        }
                        if (myStr.contains(".wav")) {
                            myStr = importLines[i].substring(0, importLines[i].lastIndexOf(".wav") + 4);
                        }
                        try {
                            myStr = java.net.URLDecoder.decode(myStr, "UTF-8");
                        } catch (Exception ignore) {
                        }

                        if (myStr.contains(".mp3")) {
                            myStr = myStr.substring(myStr.lastIndexOf("/") + 1,
                                    myStr.lastIndexOf(".mp3") + 4);
                        }

                        if (myStr.contains(" flg")) {
                            String trimmed = myStr.substring(0, myStr.lastIndexOf(" flg"));
                            myStr = trimmed.substring(trimmed.lastIndexOf("/")+1, trimmed.length()).replace("audio:", "");
                        }

                        strFile = strFile + myStr;
                    }
                }

                // The entry appended to the list is the full URI string.
                importedText = strUri; //return file
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            selectedIndex = -1;
                            importedCount = 0;
                            listChanged = true;
                            tagsText = "";
                            nowPlayingText = readFileText(folderPath + "nowplaying.txt"); // get list
                            String[] oldLines = nowPlayingText.split("\n");
                            importedCount = nowPlayingText.equals("") ? 0 : oldLines.length;

                            nowPlayingText = nowPlayingText + importedText;
                            writeTextFile(folderPath + "nowplaying.txt", nowPlayingText);
                            nowPlayingText = importedText;
                            songLines = nowPlayingText.split("\n");
                            songCount = songLines.length;
                            unresolvedIndexes = "";
                            refreshListView(MainActivity.this);
                        }catch (Exception ignore) {}
                    }
                });

                snackbar = makeSnackbar(findViewById(R.id.activity_main),
                        getResources().getString(R.string.str_2));
                snackbar.show();
            }
        }
    }

    /**
     * Moves the task to the background instead of finishing, so the activity and its state survive
     * a Back press.
     */
    @Override
    public void onBackPressed() {
        try {
            moveTaskToBack (true);
        }catch (Exception ignore) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_menu, menu);
        return true;
    }

    /**
     * Stores a stopped state (both flags false) together with shuffle mode and the current index,
     * so the next onResume does not restore a playing track.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            isPlaying = false;
            isPaused = false;
            preferences.edit().putBoolean("isPlaying", isPlaying).apply();
            preferences.edit().putBoolean("isPaused", isPaused).apply();
            preferences.edit().putBoolean("isShuffle", isShuffle).apply();
            preferences.edit().putInt("songNumber", songNumber).apply();
        }catch (Exception ignore) {}
    }

    /**
     * Runs each time the menu is about to show. Played Songs depends on the shuffle round, so it
     * is visible only in shuffle mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem playedItem = menu.findItem(R.id.played_songs);
        playedItem.setVisible(false);
        if (isShuffle) {
            playedItem.setVisible(true);
        }

        return true;
    }

    /**
     * Stops the image rotation; onResume starts it again.
     */
    @Override
    public void onStop() {
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
        super.onStop();
    }

    /**
     * Posts a PlaylistRebuilder for the activity to the UI thread; called from the UI thread, it
     * runs at once.
     */
    public static void rebuildListView(MainActivity activity) {
        activity.runOnUiThread(new PlaylistRebuilder(activity));
    }

    /**
     * Posts a PlaylistLoader for the activity to the UI thread, with the same timing as
     * rebuildListView.
     */
    public static void refreshListView(MainActivity activity) {
        activity.runOnUiThread(new PlaylistLoader(activity));
    }

    /**
     * Explains battery optimisation and offers shortcuts: BATTERY opens the battery-optimisation
     * settings list, APPS the application settings list, and CANCEL closes. The buttons are
     * created with null listeners and given View listeners after show. The dialog then closes only
     * after startActivity succeeds, and a failure leaves it open.
     */
    public final void showBatteryDialog() { //battery doze
        final LinearLayout batteryLayout;
        try {
            batteryLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.batterydlg, null);
            try {
                TextView batteryNote = batteryLayout.findViewById(R.id.txtBatteryNote);
                String bText = getResources().getString(R.string.str_12); //text
                batteryNote.setText(bText);
                // Linkify.ALL turns web addresses, e-mail addresses and phone numbers in the note
                // into tappable links.
                Linkify.addLinks(batteryNote, Linkify.ALL);
                ((ScrollView) findViewById(R.id.batteryScrollView)).smoothScrollTo(0,0); //scroll to top
                ((ScrollView) findViewById(R.id.batteryScrollView)).smoothScrollTo(0,0);
            }catch (Exception ignore) {}

            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Fix the Doze Mode")
                .setPositiveButton("BATTERY", null)// Dont start any listener here, or it will close at any responds
                .setNegativeButton("APPS", null)
                .setNeutralButton("CANCEL", null)
                .setView(batteryLayout)
                .setCancelable(false)
                .create();

            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE); //change button color
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE); //change button color
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.WHITE); //change button color

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }catch (Exception ignore) {}
                }
            });

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }catch (Exception ignore) {}
                }
            });

            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    }catch (Exception ignore) {}
                }
            });

        }catch (Exception ignore) {}
    }

    /**
     * Requests READ_EXTERNAL_STORAGE, plus WRITE_EXTERNAL_STORAGE below Android 10 (Q), with
     * request code 123 through the PermissionRequester. The result reaches
     * onRequestPermissionsResult, which calls the FirstStartListener passed here. The comma join
     * and split build the array, so on Q and later it holds a single permission.
     */
    public static void requestStoragePermissions(MainActivity activity) {
        try{
            String permissions = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissions = android.Manifest.permission.READ_EXTERNAL_STORAGE + "," +
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
            } else {
                permissions = android.Manifest.permission.READ_EXTERNAL_STORAGE;
            }
            String[] arr = permissions.split(",");
            activity.permissionHelper.request(activity, arr, 123, new FirstStartListener(activity));
        }catch (Exception ignore) {}
    }
}
