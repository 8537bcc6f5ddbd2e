package com.jallevio.actualmixplayer;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.playlist.MediaButtonCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;

// This is the main MediaPlayer player service.
// It runs in the background and handles all major playback functions
// and playback control requests from any activity.
//
// It plays the current playlist in background, if it is in Shuffle mode it handles that as well,
// and it owns the MediaSession that receives the media button and transport controls.


public class PlayInBackground extends Service {

    // Initialize 'mediaPlayer' as a MediaPlayer
    public MediaPlayer mediaPlayer = null;
    // Initialize Equalizer
    public Equalizer equalizer = null;
    public LoudnessEnhancer loudnessEnhancer = null;
    public BassBoost bassBoost = null;
    public Virtualizer virtualizer = null;
    // Initialize audioManager
    public AudioManager audioManager = null;
    // Initialize ContentResolver
    public ContentResolver contentResolver = null;
    public Boolean pausedByButton=false;
    // true after playback was stopped by a "stopsong" request
    public Boolean stopped=false;
    public Boolean ignoringButtons=false;
    // This will hold our App Files storage dir full path
    public String storageDir = "";
    // this will hold the index of the song in the playlist
    public int songIndex = 0;
    // this will hold the number of the songs in the playlist
    public int songCount = 0;
    // the actual mediaId
    public int mediaId = -1;
    // will tell us if we are in shuffle mode
    public boolean shuffle = false;
    // this holds our song URI
    public Uri songUri = null;
    // will hold the playback position of the song currently playing
    public int playbackPosition = 0;
    // will hold the playback position of the seekbar for the Loudness enhancer
    public int loudnessLevel = 1000;
    // will hold the playback position of the seekbar for the Bass Boost
    public int bassBoostStrength = 1000;
    // will hold the playback position of the seekbar for the 3D surround effect
    public int virtualizerStrength = 1000;
    // will hold the current music stream volume
    public int streamVolume = 0;
    // will hold the max music stream volume
    public int maxStreamVolume = 0;
    // will hold the volume percentage
    public float volumePercent = 0;
    public SharedPreferences preferences = null;

    public PlayInBackground() {
    }

    // plays the next song of the playlist (a random one in shuffle mode) on the service's player
    public static void playNextSong(PlayInBackground background) {
        String shuffleSList = "";
        try {
            // get from file all the songs path that the app pulled from the device
            String[] songsArray = background.readFile(background.storageDir + "nowplaying.txt").split("\n");
            // get last index
            background.songIndex = background.preferences.getInt("songNumber", 0);
            // get last songCount
            background.songCount = background.preferences.getInt("songCount", 0);
            // get last isShuffle
            background.shuffle = background.preferences.getBoolean("isShuffle", false);
            if (!background.shuffle) {
                // take the next song, wrap around after the last one
                background.songIndex++;
                // Wraps after the last song. For example, with songCount 5, index 4 goes to 0.
                if (background.songIndex > (background.songCount - 1)) {
                    background.songIndex = 0;
                }
            } else {
                String shuffleText;
                try {
                    shuffleText = background.readFile(background.storageDir + "shuffleplaying.txt");
                } catch (Exception e) {
                    shuffleText = "";
                }
                String[] shuffleArray = shuffleText.split("\n");
                int checkShuffle;
                try {
                    checkShuffle = Integer.parseInt(shuffleArray[0]);
                } catch (Exception e) {
                    checkShuffle = -1;
                }
                // The shuffle list is rebuilt when shuffleplaying.txt is missing, empty or starts
                // with a non-number. readFile returns "" for a missing file, "".split gives [""],
                // and parseInt fails, which leaves -1. When removeEntry has taken the last index,
                // the file holds "" and the same rebuild happens, so every song plays once per
                // round.
                if (checkShuffle < 0) {
                    // make the new file
                    int plCount = background.preferences.getInt("songCount", 0);
                    // Writes one index per line, 0 to songCount-1. For songCount 3 this gives
                    // "0\n1\n2\n". When songCount is 0 the list is "", which splits to [""], and
                    // parseInt on it throws into the outer catch.
                    for (int i = 0; i <= (plCount - 1); i++) {
                        shuffleSList = shuffleSList + i + "\n";
                    }
                    shuffleArray = shuffleSList.split("\n");
                    background.writeFile(background.storageDir + "shuffleplaying.txt", shuffleSList);
                }
                // Picks one of the indexes not yet played. For example, with "0\n1\n2\n" the array
                // is ["0","1","2"], and nextInt(3) returns 0 to 2. This works because String.split
                // drops trailing empty strings, so the final newline adds no empty entry.
                int randomNumber = new SecureRandom().nextInt(shuffleArray.length);
                background.preferences.edit().putInt("randomNum", randomNumber).apply();
                background.songIndex = Integer.parseInt(shuffleArray[randomNumber]);
                // The chosen index is removed from the list on disk. For example, ["0","1","2"]
                // with randomNumber 1 becomes "0\n2\n". The next pick then draws only from songs
                // not yet played.
                String indexNextString = removeEntry(shuffleArray, randomNumber);
                background.writeFile(background.storageDir + "shuffleplaying.txt", indexNextString);
            }
            background.preferences.edit().putInt("songNumber", background.songIndex).apply();
            background.preferences.edit().putInt("songCount", background.songCount).apply();
            // The index comes from the "songNumber" preference, so nowplaying.txt must keep the
            // same order and line count as "songCount". An index past the end throws, the outer
            // catch swallows it, and the player below is restarted with the previous songUri.
            String keyedPlaylist = songsArray[background.songIndex];
            try {
                // Transform the string to an int
                background.mediaId = Integer.parseInt(keyedPlaylist);
                background.songUri = MediaStore.Audio.Media.getContentUri("external");
                background.songUri = Uri.parse(background.songUri.toString() + "/" + background.mediaId);
            } catch (Exception e) {
                // Strings that already are content Uris are parsed as they stand and are not
                // searched by name.
                if (!keyedPlaylist.contains("content://com.android")) {
                    // a plain path to the file? >if yes keep only the file name
                    if (keyedPlaylist.contains("/")) {
                        // Keeps the name after the last "/". For example, "/sdcard/Music/a.mp3"
                        // becomes "a.mp3".
                        keyedPlaylist = keyedPlaylist.substring(keyedPlaylist.lastIndexOf("/") + 1);
                    }
                    // The internal volume is searched first. The external volume is searched only
                    // when nothing matched there.
                    background.songUri = background.findMediaUri(background.contentResolver, keyedPlaylist, "internal");
                    if (background.songUri == null) {
                        background.songUri = background.findMediaUri(background.contentResolver, keyedPlaylist, "external");
                    }
                } else {
                    background.songUri = Uri.parse(keyedPlaylist);
                }
            }
        } catch (Exception ignored) {}
        // tell the activities that the song changed
        try {
            // Sent even when resolving the song failed, so listeners reread the current song from
            // preferences.
            Intent intent = new Intent("changename");
            intent.putExtra("changename", "changeit");
            LocalBroadcastManager.getInstance(background).sendBroadcast(intent);
        } catch (Exception ignored) {}
        try {
            // A fresh data source needs stop and reset first. Any failure here leaves the player
            // idle and the isPlaying flags unchanged.
            background.mediaPlayer.stop();
            background.mediaPlayer.reset();
            background.mediaPlayer.setDataSource(background.getApplicationContext(), background.songUri);
            background.mediaPlayer.prepare();
            background.mediaPlayer.start();
            // Written only after start succeeded, so the activities show the Pause icon only for a
            // song that actually started.
            background.preferences.edit().putBoolean("isPlaying", true).apply();
            background.preferences.edit().putBoolean("isPaused", false).apply();
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound. All control goes through start intents,
        // whose extras are handled in onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The effects below are bound to this player's audio session id, so they must be created
        // after the player exists.
        mediaPlayer = new MediaPlayer();
        // initialize AudioManager
        audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // initialize ContentResolver
        contentResolver = getApplicationContext().getContentResolver();
        // initialize SharedPreferences
        preferences = getSharedPreferences("myOptions", Context.MODE_PRIVATE);
        // Handling app files directory
        try {
            // this returns the app file directory: Android/data/<your_package>/files
            // external storage is storage that can be seen by the user!!
            // Create a File object for the root of app's private files
            File extFilesDir = getExternalFilesDir(null);
            // Convert the File object to a String
            if (extFilesDir != null) {
                // Ends with "/" because file names are appended straight to it. If external
                // storage is unavailable this stays "", and the lists are then read and written by
                // relative name.
                storageDir = extFilesDir.getAbsolutePath() + "/";
            }
        } catch (Exception ignored) {}

        // initialize some player default settings
        // loop set to false
        mediaPlayer.setLooping(false);
        // set player's volume to max:
        mediaPlayer.setVolume(100, 100);
        // get current stream volume
        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // get max stream volume
        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Initialize the equalizer
        if (equalizer==null) {
            // Priority 0 is used for the equalizer, bass boost and virtualizer. Each effect is
            // created only once here and later re-created only if null.
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
        }
        // Initialize the loudnessEnhancer
        if (loudnessEnhancer==null) {
            loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
        }
        // Initialize the bassBoost
        if (bassBoost==null) {
            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
        }
        // Initialize the Virtualizer
        if (virtualizer==null) {
            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
        }

        // Set up our player's OnCompletion listener:
        // when a song ends, the next one of the playlist gets played
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    // Create an array
                    String[] songsArray = null;
                    try {
                        // get from file all the songs path that the app pulled from the device
                        String playlistText = readFile(storageDir+"nowplaying.txt");
                        // split songs into the array
                        songsArray = playlistText.split("\n");
                        // get last index
                        songIndex = preferences.getInt("songNumber", 0);
                        // get last songCount
                        songCount = preferences.getInt("songCount", 0);
                        // get last isShuffle
                        shuffle = preferences.getBoolean("isShuffle", false);
                        // next song to play
                        if (!shuffle) {
                            // this will take the next song in the playlist
                            songIndex++;
                            // if it is at the final song in the playlist, set it back to the first...
                            if (songIndex > (songCount - 1)) {
                                songIndex = 0;
                            }
                        } else {
                            // "shuffleplaying.txt" in the app files directory holds, one per line,
                            // the indexes of the songs not played yet in shuffle mode;
                            // each played index is removed from it, and the full list is
                            // written again when it is empty
                            // Random it up!!!
                            String shuffleText = "";
                            try {
                                shuffleText = readFile(storageDir+"shuffleplaying.txt");
                            } catch (Exception ignored) {}
                            // Create an array
                            String[] shuffleArray = null;
                            // split songs into the array
                            shuffleArray = shuffleText.split("\n");
                            int checkShuffle = -1;
                            try {
                                checkShuffle = Integer.parseInt(shuffleArray[0]);
                            } catch (Exception ignored) {}
                            if (checkShuffle < 0) {
                                // make the new file
                                int plCount = preferences.getInt("songCount", 0);
                                String shuffleSList = "";
                                for(int i = 0; i <= (plCount - 1); i++) {
                                    shuffleSList = shuffleSList + i + "\n";
                                }
                                // split paths into the array
                                shuffleArray = shuffleSList.split("\n");
                                // Write the new file
                                writeFile(storageDir+"shuffleplaying.txt", shuffleSList);
                            }
                            // create secure random
                            SecureRandom r = new SecureRandom();
                            // get the random number
                            int randomNumber = r.nextInt(shuffleArray.length);
                            // save random number
                            preferences.edit().putInt("randomNum", randomNumber).apply();
                            // get the entry at the random number
                            String randomEntry = shuffleArray[randomNumber];
                            // transform random entry from string to int
                            songIndex = Integer.parseInt(randomEntry);
                            // remove the entry from the array
                            String indexNextString = removeEntry(shuffleArray, randomNumber);
                            // write the new shuffle list to the file
                            writeFile(storageDir+"shuffleplaying.txt", indexNextString);
                        }
                        // save last index to shared pref
                        preferences.edit().putInt("songNumber", songIndex).apply();
                        // save songCount
                        preferences.edit().putInt("songCount", songCount).apply();

                        // get id of requested mp3 file as a string
                        String keyedPlaylist = songsArray[songIndex];
                        // this goes to try[01] - mediaId catch[02] - is it a 'content://com.android' string >if not ' catch[03] - is it a plain path to the file? >if not: it is a file name
                        // try[01]
                        try {
                            // Transform the string to an int
                            mediaId = Integer.parseInt(keyedPlaylist);
                            songUri = MediaStore.Audio.Media.getContentUri("external");
                            songUri = Uri.parse(songUri.toString() + "/" + mediaId);
                            // catch[02]
                            // Check's for standard String uri:
                        } catch (Exception e) {
                            // is it a 'content://com.android' string >if yes ' catch[03] - is it a plain path to the file? >if not: it is a file name
                            if (!keyedPlaylist.contains("content://com.android")) {
                                // a plain path to the file? >if yes keep only the file name
                                if (keyedPlaylist.contains("/")) {
                                    keyedPlaylist = keyedPlaylist.substring(keyedPlaylist.lastIndexOf("/") + 1);
                                }
                                songUri = findMediaUri(contentResolver, keyedPlaylist, "internal");
                                if (songUri == null) {
                                    songUri = findMediaUri(contentResolver, keyedPlaylist, "external");
                                }
                            } else {
                                songUri = Uri.parse(keyedPlaylist);
                            }
                        }

                    } catch(Exception ignored){}
                    // tell the activities that the song changed
                    try {
                        Intent intent = new Intent("changename");
                        intent.putExtra("changename", "changeit");
                        LocalBroadcastManager.getInstance(PlayInBackground.this).sendBroadcast(intent);
                    } catch (Exception ignored) {}

                    try {
                        // This is the player that just completed, that is, the service's own
                        // mediaPlayer.
                        mp.stop();
                        mp.reset();
                        mp.setDataSource(getApplicationContext(), songUri);
                        mp.prepare();
                        mp.start();
                        // Start repeating task for tracking the playback position
                        startPositionTimer();
                        // make sure to show Pause icon in the activity
                        preferences.edit().putBoolean("isPlaying", true).apply();
                        preferences.edit().putBoolean("isPaused", false).apply();
                    } catch (Exception ignored) {}
                }
        });

        // This block of code initializes and sets up the MediaSession object
        // that receives the media button and transport controls
        mediaSession = new MediaSession(this, "TSPMediaSession");
        MediaButtonCallback mediaButtonCallback = new MediaButtonCallback(PlayInBackground.this);
        mediaSession.setCallback(mediaButtonCallback);
        // These flags make the callback receive headset buttons and transport controls.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
        // Stop comes before release. After release the player must not be used again, and the
        // static session is released too.
        mediaPlayer.stop();
        mediaPlayer.release();
        // Release the audio effects bound to the player's session
        if (equalizer != null) equalizer.release();
        if (loudnessEnhancer != null) loudnessEnhancer.release();
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
        // Clean up the MediaSession
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each command block below clears the intent's extras when it finishes. Later hasExtra
        // checks in the same call then see nothing, so at most one command that gets that far runs
        // per intent.
        if (intent != null) {

            try {
                // Handle "playfromuri" intent
                if (intent.hasExtra("playfromuri") && intent.getStringExtra("playfromuri").equals("playituri")) {
                    try {
                        // Get the file name/path
                        String filePath = intent.getStringExtra("file_name");
                        // Check for uri string:
                        // this goes to try[01] - mediaId catch[02] - is it a 'content://com.android' string >if not ' catch[03] - is it a plain path to the file? >if not: it is a file name
                        Uri mediaUri = null;
                        // try[01]
                        try {
                            // Transform the string to an int
                            mediaId = Integer.parseInt(filePath);
                            mediaUri = Uri.parse(MediaStore.Audio.Media.getContentUri("external").toString() + "/" + mediaId);
                            // catch[02]
                            // Check's for standard String uri:
                        } catch (Exception ignored) {
                            // is it a 'content://com.android' string >if yes ' catch[03] - is it a plain path to the file? >if not: it is a file name
                            if (!filePath.contains("content://com.android")) {
                                // a plain path to the file? >if yes keep only the file name
                                if (filePath.contains("/")) {
                                    filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
                                }
                                mediaUri = findMediaUri(contentResolver, filePath, "internal");
                                if (mediaUri == null) {
                                    mediaUri = findMediaUri(contentResolver, filePath, "external");
                                }
                            } else {
                                mediaUri = Uri.parse(filePath);
                            }
                        }
                        // When a song is already playing it is stopped and replaced. The second
                        // check below is then false after a successful start, so it is skipped. A
                        // player that is not playing is reset and started there instead.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(getApplicationContext(), mediaUri);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            // Playback restarts from 0, and the position timer refreshes this
                            // value every second while the player is playing.
                            playbackPosition = 0;
                            // Start repeating task for tracking the playback position
                            startPositionTimer();
                            stopped = false;

                            try {
                                // An effect is reapplied only if its "…On" key exists in
                                // preferences. The value stored under the key is not checked.
                                if (preferences.contains("equalizerOn")) {
                                    if (equalizer == null) {
                                        equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored selected preset and apply to the Equalizer
                                    int selPreset = preferences.getInt("selectedPreset", 0);
                                    // The preset index is cast to short and must be one the
                                    // device's Equalizer offers, otherwise usePreset throws and
                                    // this block is skipped.
                                    equalizer.usePreset((short) selPreset);
                                    // enable the Equalizer
                                    equalizer.setEnabled(true);
                                    // get current stream volume
                                    streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // get max stream volume
                                    maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // calculate percentage of volume
                                    volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                    // set player's volume:
                                    mediaPlayer.setVolume(volumePercent, volumePercent);
                                }
                            } catch (Exception ignored) {}
                            // LoudnessEnhancer
                            try {
                                if (preferences.contains("loudnessOn")) {
                                    if (loudnessEnhancer == null) {
                                        loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the LoudnessEnhancer
                                    loudnessLevel = preferences.getInt("seekbarPos", 1000);
                                    // enable the LoudnessEnhancer
                                    loudnessEnhancer.setEnabled(true);
                                    // loudnessLevel is a gain in millibels, defaulting to 1000.
                                    loudnessEnhancer.setTargetGain(loudnessLevel);
                                    // get current stream volume
                                    streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // get max stream volume
                                    maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // calculate percentage of volume
                                    volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                    // set player's volume:
                                    mediaPlayer.setVolume(volumePercent, volumePercent);
                                }
                            } catch (Exception ignored) {}
                            // BassBoost
                            try {
                                if (preferences.contains("bassboostOn")) {
                                    if (bassBoost == null) {
                                        bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the BassBoost
                                    bassBoostStrength = preferences.getInt("seekbarBassBoostPos", 1000);
                                    // if the strength is supported
                                    if (bassBoost.getStrengthSupported()) {
                                        if (bassBoost == null) {
                                            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // apply strength
                                        bassBoost.setStrength((short) bassBoostStrength);
                                        // enable the BassBoost
                                        bassBoost.setEnabled(true);
                                    }
                                }
                            } catch (Exception ignored) {}
                            // Virtualizer
                            try {
                                if (preferences.contains("virtualizerOn")) {
                                    if (virtualizer == null) {
                                        virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the Virtualizer
                                    virtualizerStrength = preferences.getInt("seekbarVirtualizerPos", 1000);
                                    // if the strength is supported
                                    if (virtualizer.getStrengthSupported()) {
                                        if (virtualizer == null) {
                                            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // apply strength
                                        virtualizer.setStrength((short) virtualizerStrength);
                                        // enable the Virtualizer
                                        virtualizer.setEnabled(true);
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                        try {
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(getApplicationContext(), mediaUri);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                playbackPosition = 0;
                                // Start repeating task for tracking the playback position
                                startPositionTimer();
                                stopped = false;

                                try {
                                    if (preferences.contains("equalizerOn")) {
                                        if (equalizer == null) {
                                            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // get last stored selected preset and apply to the Equalizer
                                        int selPreset = preferences.getInt("selectedPreset", 0);
                                        equalizer.usePreset((short) selPreset);
                                        // enable the Equalizer
                                        equalizer.setEnabled(true);
                                        // get current stream volume
                                        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // get max stream volume
                                        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        // calculate percentage of volume
                                        volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                        // set player's volume:
                                        mediaPlayer.setVolume(volumePercent, volumePercent);
                                    }
                                } catch (Exception ignored) {}
                                // LoudnessEnhancer
                                try {
                                    if (preferences.contains("loudnessOn")) {
                                        if (loudnessEnhancer == null) {
                                            loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                                        }
                                        // get last stored position of seekbar and apply to the LoudnessEnhancer
                                        loudnessLevel = preferences.getInt("seekbarPos", 1000);
                                        // enable the LoudnessEnhancer
                                        loudnessEnhancer.setEnabled(true);
                                        loudnessEnhancer.setTargetGain(loudnessLevel);
                                        // get current stream volume
                                        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // get max stream volume
                                        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        // calculate percentage of volume
                                        volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                        // set player's volume:
                                        mediaPlayer.setVolume(volumePercent, volumePercent);
                                    }
                                } catch (Exception ignored) {}
                                // BassBoost
                                try {
                                    if (preferences.contains("bassboostOn")) {
                                        if (bassBoost == null) {
                                            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // get last stored position of seekbar and apply to the BassBoost
                                        bassBoostStrength = preferences.getInt("seekbarBassBoostPos", 1000);
                                        // if the strength is supported
                                        if (bassBoost.getStrengthSupported()) {
                                            if (bassBoost == null) {
                                                bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                            }
                                            // apply strength
                                            bassBoost.setStrength((short) bassBoostStrength);
                                            // enable the BassBoost
                                            bassBoost.setEnabled(true);
                                        }
                                    }
                                } catch (Exception ignored) {}
                                // Virtualizer
                                try {
                                    if (preferences.contains("virtualizerOn")) {
                                        if (virtualizer == null) {
                                            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // get last stored position of seekbar and apply to the Virtualizer
                                        virtualizerStrength = preferences.getInt("seekbarVirtualizerPos", 1000);
                                        // if the strength is supported
                                        if (virtualizer.getStrengthSupported()) {
                                            if (virtualizer == null) {
                                                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                            }
                                            // apply strength
                                            virtualizer.setStrength((short) virtualizerStrength);
                                            // enable the Virtualizer
                                            virtualizer.setEnabled(true);
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                            // Clearing the extras, data, action and flags keeps later checks, in
                            // this call and on a redelivered intent, from running the command
                            // again.
                            Bundle clearBundle = new Bundle();
                            intent.replaceExtras(clearBundle);
                            intent.setData(null);
                            intent.setAction("");
                            intent.setFlags(0);
                        } catch (Exception ignored) {}
                    } catch (Exception ignored) {}
                }

                if (intent.hasExtra("setposition") && intent.getStringExtra("setposition").equals("seek")) {
                    try {
                        // The seek is applied only while playing. A paused song keeps its
                        // position.
                        int seekPosition = intent.getIntExtra("seekto", 0);
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(seekPosition);
                        }
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }
                // enter the proper playback position in SharedPreferences
                if (intent.hasExtra("getposition") && intent.getStringExtra("getposition").equals("getit")) {
                    // Get the actual playback position of the song
                    try {
                        // Save playback position to SharedPreferences
                        preferences.edit().putInt("Position", playbackPosition).apply();
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);;
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle "playfromlist" intent
                if (intent.hasExtra("playfromlist") && intent.getStringExtra("playfromlist").equals("playit")) {
                    try {
                        // A numeric value is taken as a MediaStore id. Any other value is searched
                        // by file name, and content Uris are not parsed directly here.
                        String filePath = intent.getStringExtra("file_path");
                        // this goes to try[01] - mediaId catch[02] - is it a plain path to the file? >if not: it is a file name
                        // try[01]
                        try {
                            // Transform the string to an int
                            mediaId = Integer.parseInt(filePath);
                            songUri = MediaStore.Audio.Media.getContentUri("external");
                            songUri = Uri.parse(songUri.toString() + "/" + mediaId);
                            // catch[02]
                        } catch (Exception e) {
                            // a plain path to the file? >if yes keep only the file name
                            if (filePath.contains("/")) {
                                filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
                            }
                            songUri = findMediaUri(contentResolver, filePath, "internal");
                            if (songUri == null) {
                                songUri = findMediaUri(contentResolver, filePath, "external");
                            }
                        }

                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(getApplicationContext(), songUri);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            playbackPosition = 0;
                            // Start repeating task for tracking the playback position
                            startPositionTimer();
                            stopped = false;

                            try {
                                if (preferences.contains("equalizerOn")) {
                                    if (equalizer == null) {
                                        equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored selected preset and apply to the Equalizer
                                    int selPreset = preferences.getInt("selectedPreset", 0);
                                    equalizer.usePreset((short) selPreset);
                                    // enable the Equalizer
                                    equalizer.setEnabled(true);
                                    // get current stream volume
                                    streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // get max stream volume
                                    maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // calculate percentage of volume
                                    volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                    // set player's volume:
                                    mediaPlayer.setVolume(volumePercent, volumePercent);
                                }
                            } catch (Exception ignored) {}
                            // LoudnessEnhancer
                            try {
                                if (preferences.contains("loudnessOn")) {
                                    if (loudnessEnhancer == null) {
                                        loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the LoudnessEnhancer
                                    loudnessLevel = preferences.getInt("seekbarPos", 1000);
                                    // enable the LoudnessEnhancer
                                    loudnessEnhancer.setEnabled(true);
                                    loudnessEnhancer.setTargetGain(loudnessLevel);
                                    // get current stream volume
                                    streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // get max stream volume
                                    maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // calculate percentage of volume
                                    volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                    // set player's volume:
                                    mediaPlayer.setVolume(volumePercent, volumePercent);
                                }
                            } catch (Exception ignored) {}
                            // BassBoost
                            try {
                                if (preferences.contains("bassboostOn")) {
                                    if (bassBoost == null) {
                                        bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the BassBoost
                                    bassBoostStrength = preferences.getInt("seekbarBassBoostPos", 1000);
                                    // if the strength is supported
                                    if (bassBoost.getStrengthSupported()) {
                                        if (bassBoost == null) {
                                            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // apply strength
                                        bassBoost.setStrength((short) bassBoostStrength);
                                        // enable the BassBoost
                                        bassBoost.setEnabled(true);
                                    }
                                }
                            } catch (Exception ignored) {}
                            // Virtualizer
                            try {
                                if (preferences.contains("virtualizerOn")) {
                                    if (virtualizer == null) {
                                        virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the Virtualizer
                                    virtualizerStrength = preferences.getInt("seekbarVirtualizerPos", 1000);
                                    // if the strength is supported
                                    if (virtualizer.getStrengthSupported()) {
                                        if (virtualizer == null) {
                                            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // apply strength
                                        virtualizer.setStrength((short) virtualizerStrength);
                                        // enable the Virtualizer
                                        virtualizer.setEnabled(true);
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(getApplicationContext(), songUri);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            playbackPosition = 0;
                            // Start repeating task for tracking the playback position
                            startPositionTimer();
                            stopped = false;

                            try {
                                if (preferences.contains("equalizerOn")) {
                                    if (equalizer == null) {
                                        equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored selected preset and apply to the Equalizer
                                    int selPreset = preferences.getInt("selectedPreset", 0);
                                    equalizer.usePreset((short) selPreset);
                                    // enable the Equalizer
                                    equalizer.setEnabled(true);
                                    // get current stream volume
                                    streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // get max stream volume
                                    maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // calculate percentage of volume
                                    volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                    // set player's volume:
                                    mediaPlayer.setVolume(volumePercent, volumePercent);
                                }
                            } catch (Exception ignored) {}
                            // LoudnessEnhancer
                            try {
                                if (preferences.contains("loudnessOn")) {
                                    if (loudnessEnhancer == null) {
                                        loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the LoudnessEnhancer
                                    loudnessLevel = preferences.getInt("seekbarPos", 1000);
                                    // enable the LoudnessEnhancer
                                    loudnessEnhancer.setEnabled(true);
                                    loudnessEnhancer.setTargetGain(loudnessLevel);
                                    // get current stream volume
                                    streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    // get max stream volume
                                    maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // calculate percentage of volume
                                    volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                    // set player's volume:
                                    mediaPlayer.setVolume(volumePercent, volumePercent);
                                }
                            } catch (Exception ignored) {}
                            // BassBoost
                            try {
                                if (preferences.contains("bassboostOn")) {
                                    if (bassBoost == null) {
                                        bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the BassBoost
                                    bassBoostStrength = preferences.getInt("seekbarBassBoostPos", 1000);
                                    // if the strength is supported
                                    if (bassBoost.getStrengthSupported()) {
                                        if (bassBoost == null) {
                                            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // apply strength
                                        bassBoost.setStrength((short) bassBoostStrength);
                                        // enable the BassBoost
                                        bassBoost.setEnabled(true);
                                    }
                                }
                            } catch (Exception ignored) {}
                            // Virtualizer
                            try {
                                if (preferences.contains("virtualizerOn")) {
                                    if (virtualizer == null) {
                                        virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                    }
                                    // get last stored position of seekbar and apply to the Virtualizer
                                    virtualizerStrength = preferences.getInt("seekbarVirtualizerPos", 1000);
                                    // if the strength is supported
                                    if (virtualizer.getStrengthSupported()) {
                                        if (virtualizer == null) {
                                            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // apply strength
                                        virtualizer.setStrength((short) virtualizerStrength);
                                        // enable the Virtualizer
                                        virtualizer.setEnabled(true);
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                        try {
                            Bundle clearBundle = new Bundle();
                            intent.replaceExtras(clearBundle);
                            intent.setData(null);
                            intent.setAction("");
                            intent.setFlags(0);
                        } catch (Exception ignored) {}
                    } catch (Exception ignored) {}
                }

                // Handle "pausesong" intent
                if (intent.hasExtra("pausesong") && intent.getStringExtra("pausesong").equals("pauseit")) {
                    try {
                        // Pause leaves the stopped flag false, so a later "playsong" resumes from
                        // the same position.
                        if (mediaPlayer.isPlaying()) {
                            // pause the track
                            mediaPlayer.pause();
                        }
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);;
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle "stopsong" intent
                if (intent.hasExtra("stopsong") && intent.getStringExtra("stopsong").equals("stopit")) {
                    try {
                        // Only a playing song is stopped. A paused song is left paused with the
                        // stopped flag unchanged.
                        if (mediaPlayer.isPlaying()) {
                            // stop the track
                            mediaPlayer.stop();
                            // reset playback position
                            playbackPosition = 0;
                            // After reset the player has no data source. "playsong" must therefore
                            // set one again, which the stopped flag signals.
                            mediaPlayer.reset();
                            // set flag to stopped state
                            stopped = true;
                        }
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);;
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle "playsong" intent
                if (intent.hasExtra("playsong") && intent.getStringExtra("playsong").equals("playit")) {
                    try {
                        if (!mediaPlayer.isPlaying()) {

                            // paused: just resume
                            if (!stopped) {
                                mediaPlayer.start();
                                // Start repeating task for tracking the playback position
                                startPositionTimer();
                            }

                            // Only after "stopsong" is the data source set again and the effects
                            // reapplied.
                            if (stopped) {
                                // resolve the song at the list's current index ("songNumber")
                                String filePath = readFile(storageDir + "nowplaying.txt").split("\n")[preferences.getInt("songNumber", 0)];
                                // this goes to try[01] - mediaId catch[02] - is it a plain path to the file? >if not: it is a file name
                                // try[01]
                                try {
                                    // Transform the string to an int
                                    mediaId = Integer.parseInt(filePath);
                                    songUri = MediaStore.Audio.Media.getContentUri("external");
                                    songUri = Uri.parse(songUri.toString() + "/" + mediaId);
                                    // catch[02]
                                } catch (Exception e) {
                                    // a plain path to the file? >if yes keep only the file name
                                    if (filePath.contains("/")) {
                                        filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
                                    }
                                    songUri = findMediaUri(contentResolver, filePath, "internal");
                                    if (songUri == null) {
                                        songUri = findMediaUri(contentResolver, filePath, "external");
                                    }
                                }
                                mediaPlayer.setDataSource(getApplicationContext(), songUri);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                playbackPosition = 0;
                                // Start repeating task for tracking the playback position
                                startPositionTimer();
                                stopped = false;

                                try {
                                    if (preferences.contains("equalizerOn")) {
                                        if (equalizer == null) {
                                            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // get last stored selected preset and apply to the Equalizer
                                        int selPreset = preferences.getInt("selectedPreset", 0);
                                        equalizer.usePreset((short) selPreset);
                                        // enable the Equalizer
                                        equalizer.setEnabled(true);
                                        // get current stream volume
                                        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // get max stream volume
                                        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        // calculate percentage of volume
                                        volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                        // set player's volume:
                                        mediaPlayer.setVolume(volumePercent, volumePercent);
                                    }
                                } catch (Exception ignored) {}
                                // LoudnessEnhancer
                                try {
                                    if (preferences.contains("loudnessOn")) {
                                        if (loudnessEnhancer == null) {
                                            loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                                        }
                                        // get last stored position of seekbar and apply to the LoudnessEnhancer
                                        loudnessLevel = preferences.getInt("seekbarPos", 1000);
                                        // enable the LoudnessEnhancer
                                        loudnessEnhancer.setEnabled(true);
                                        loudnessEnhancer.setTargetGain(loudnessLevel);
                                        // get current stream volume
                                        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // get max stream volume
                                        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        // calculate percentage of volume
                                        volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                                        // set player's volume:
                                        mediaPlayer.setVolume(volumePercent, volumePercent);
                                    }
                                } catch (Exception ignored) {}
                                // BassBoost
                                try {
                                    if (preferences.contains("bassboostOn")) {
                                        if (bassBoost == null) {
                                            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // get last stored position of seekbar and apply to the BassBoost
                                        bassBoostStrength = preferences.getInt("seekbarBassBoostPos", 1000);
                                        // if the strength is supported
                                        if (bassBoost.getStrengthSupported()) {
                                            if (bassBoost == null) {
                                                bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                                            }
                                            // apply strength
                                            bassBoost.setStrength((short) bassBoostStrength);
                                            // enable the BassBoost
                                            bassBoost.setEnabled(true);
                                        }
                                    }
                                } catch (Exception ignored) {}
                                // Virtualizer
                                try {
                                    if (preferences.contains("virtualizerOn")) {
                                        if (virtualizer == null) {
                                            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                        }
                                        // get last stored position of seekbar and apply to the Virtualizer
                                        virtualizerStrength = preferences.getInt("seekbarVirtualizerPos", 1000);
                                        // if the strength is supported
                                        if (virtualizer.getStrengthSupported()) {
                                            if (virtualizer == null) {
                                                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                                            }
                                            // apply strength
                                            virtualizer.setStrength((short) virtualizerStrength);
                                            // enable the Virtualizer
                                            virtualizer.setEnabled(true);
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle 'startequalizer' intent
                if (intent.hasExtra("equalizerOn") && intent.getStringExtra("equalizerOn").equals("startequalizer")) {

                    // enable equalizer...
                    try {
                        // The effect is created if missing, so an off or on request works even if
                        // creation in onCreate failed.
                        if (equalizer==null) {
                            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                        }
                        // get last stored selected preset and apply to the Equalizer
                        int selPreset = preferences.getInt("selectedPreset", 0);
                        equalizer.usePreset((short)selPreset);
                        // enable the Equalizer
                        equalizer.setEnabled(true);
                        // get current stream volume
                        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // get max stream volume
                        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // calculate percentage of volume
                        volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                        // set player's volume:
                        mediaPlayer.setVolume(volumePercent, volumePercent);
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle 'stopequalizer' intent
                if (intent.hasExtra("equalizerOff") && intent.getStringExtra("equalizerOff").equals("stopequalizer")) {

                    // disable Equalizer
                    try {
                        if (equalizer==null) {
                            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                        }
                        // disable the Equalizer
                        equalizer.setEnabled(false);
                        // get current stream volume
                        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // get max stream volume
                        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // calculate percentage of volume
                        volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                        // set player's volume:
                        mediaPlayer.setVolume(volumePercent, volumePercent);
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle 'startloudness' intent
                if (intent.hasExtra("loudnessOn") && intent.getStringExtra("loudnessOn").equals("startloudness")) {

                    // enable loudness enhancer...
                    try {
                        if (loudnessEnhancer==null) {
                            loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                        }
                        // get last stored position of seekbar and apply to the LoudnessEnhancer
                        loudnessLevel = preferences.getInt("seekbarPos", 1000);
                        // enable the LoudnessEnhancer
                        loudnessEnhancer.setEnabled(true);
                        loudnessEnhancer.setTargetGain(loudnessLevel);
                        // get current stream volume
                        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // get max stream volume
                        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // calculate percentage of volume
                        volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                        // set player's volume:
                        mediaPlayer.setVolume(volumePercent, volumePercent);
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle 'stoploudness' intent
                if (intent.hasExtra("loudnessOff") && intent.getStringExtra("loudnessOff").equals("stoploudness")) {

                    // disable loudness
                    try {
                        if (loudnessEnhancer==null) {
                            loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                        }
                        // disable the Loudness enhancer
                        loudnessEnhancer.setEnabled(false);
                        // get current stream volume
                        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // get max stream volume
                        maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // calculate percentage of volume
                        volumePercent = (float) (streamVolume * 100) / maxStreamVolume;
                        // set player's volume:
                        mediaPlayer.setVolume(volumePercent, volumePercent);
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle 'startbassboost' intent
                if (intent.hasExtra("bassboostOn") && intent.getStringExtra("bassboostOn").equals("startbassboost")) {

                    // enable BassBoost...
                    try {
                        if (bassBoost==null) {
                            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                        }
                        // get last stored position of seekbar and apply to the BassBoost
                        bassBoostStrength = preferences.getInt("seekbarBassBoostPos", 1000);
                        // if the strength is supported
                        if (bassBoost.getStrengthSupported()) {
                            if (bassBoost==null) {
                                bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                            }
                            // apply strength
                            bassBoost.setStrength((short) bassBoostStrength);
                            // enable the BassBoost
                            bassBoost.setEnabled(true);
                        }
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle 'startvirtualizer' intent
                if (intent.hasExtra("virtualizerOn") && intent.getStringExtra("virtualizerOn").equals("startvirtualizer")) {

                    // enable Virtualizer...
                    try {
                        if (virtualizer==null) {
                            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                        }
                        // get last stored position of seekbar and apply to the Virtualizer
                        virtualizerStrength = preferences.getInt("seekbarVirtualizerPos", 1000);
                        // if the strength is supported
                        if (virtualizer.getStrengthSupported()) {
                            if (virtualizer==null) {
                                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                            }
                            // apply strength
                            virtualizer.setStrength((short) virtualizerStrength);
                            // enable the Virtualizer
                            virtualizer.setEnabled(true);
                        }
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle 'stopbassboost' intent
                if (intent.hasExtra("bassboostOff") && intent.getStringExtra("bassboostOff").equals("stopbassboost")) {

                    // disable BassBoost
                    try {
                        if (bassBoost==null) {
                            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                        }
                        // disable the BassBoost
                        bassBoost.setEnabled(false);
                        Bundle clearBundle = new Bundle();
                        intent.replaceExtras(clearBundle);
                        intent.setData(null);
                        intent.setAction("");
                        intent.setFlags(0);
                    } catch (Exception ignored) {}
                }

                // Handle 'stopvirtualizer' intent
                if (intent.hasExtra("virtualizerOff") && intent.getStringExtra("virtualizerOff").equals("stopvirtualizer")) {

                    // disable Virtualizer
                    if (virtualizer==null) {
                        virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                    }
                    // disable the virtualizer
                    virtualizer.setEnabled(false);
                    Bundle clearBundle = new Bundle();
                    intent.replaceExtras(clearBundle);
                    intent.setData(null);
                    intent.setAction("");
                    intent.setFlags(0);
                }
            } catch (Exception ignored) {}
        }
        // With START_STICKY the system may recreate the service and call this with a null intent,
        // which the check on the intent above skips.
        return START_STICKY;
    }

    // looks up a file by its display name on the given volume ("internal" or "external")
    // and returns its content Uri, or null if it is not found
    public final Uri findMediaUri(ContentResolver contentResolver, String fileName, String volName) {
        // Define the projection to query the file ID
        String[] projection = new String[]{MediaStore.MediaColumns._ID};

        // Build the query to find the file with the specified name in the specified location
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = new String[]{fileName};

        // Query the content resolver to get the file ID
        Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri(volName), projection, selection, selectionArgs, null);

        // If the cursor is not null and has a valid result, get the file ID
        if (cursor != null && cursor.moveToFirst()) {
            // Yields a content Uri on the same volume that was queried. The cursor is closed on
            // both the found and not-found paths.
            int fileId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();

            // Return the file URI using the file ID
            return MediaStore.Files.getContentUri(volName, fileId);
        }

        // Close the cursor and return null if the file is not found
        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    // returns the entries of the array, one per line, without the one at index
    public static String removeEntry(String[] array, int index) {
        // Out-of-range indexes and a null array do not go through the loop.
        if (array == null || index < 0 || index >= array.length) {
            return array.toString();
        }

        String remList = "";
        for (int i = 0; i < array.length; i++) {
            if (i != index) {
                // Every kept entry ends with "\n", so the result has the same one-per-line format
                // that the shuffle code splits and parses.
                remList = remList + array[i] + "\n";
            }
        }
        return remList;
    }

    // this handles reading list (string) from a file
    // you can use this call 'String mydata = readFile(fileName);'
    public String readFile(String fileName) {
        // define the string that will hold the read value
        String loadedContent = "";
        // This code is for internal app files
        if (fileName.equals("")) {
            // This branch runs only for an empty name, which openFileInput reads from the app's
            // private files.
            try {
                InputStream fis = openFileInput(fileName);
                if (fis != null) {
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String txt;
                    while ((txt = br.readLine()) != null) {
                        // A newline is appended after each line, so split("\n") gives back the
                        // lines, with no trailing empty entry.
                        sb.append(txt).append("\n");
                    }
                    fis.close();
                    loadedContent = sb.toString();
                }
            } catch (IOException ignored) {}
        } else {
            // This block of code is for external app files or a path
            File file = new File(fileName);
            StringBuilder data = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    data.append(line);
                    data.append('\n');
                }
                br.close();
                // A missing or unreadable file leaves the result "", which callers treat as an
                // empty list.
                loadedContent = data.toString();
            } catch (IOException ignored) {}
        }
        // and return it
        return loadedContent;
    }

    // this handles writing list (string) to a file
    public void writeFile(String fileName, String content) {
        try {
            File file = new File(fileName);
            FileOutputStream fos;

            // FileOutputStream truncates the file, so each write replaces the whole list.
            fos = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.write(content);
            outputStreamWriter.flush();
            // The sync runs before close, so the list is on disk before the next song reads it.
            fos.getFD().sync();
            outputStreamWriter.close();
        } catch (IOException ignored) {}
    }

    public static MediaSession mediaSession = null;

    // Keeps playbackPosition up to date: every second, while the player is playing,
    // the current position is stored and the timer is started again
    public final void startPositionTimer() {
        try {
            // This is a one-second timer whose ticks do nothing. Only onFinish samples the
            // position.
            new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        // The chain restarts only while the player is playing. Pause, stop or
                        // completion ends it, and each start call begins a new chain of its own.
                        if (mediaPlayer.isPlaying()) {
                            // update playbackPosition with new position
                            playbackPosition = mediaPlayer.getCurrentPosition();
                            // Restart the timer
                            startPositionTimer();
                        }
                    } catch (Exception ignored) {}
                }
            }.start();
        } catch (Exception ignored) {}
    }
}
