package com.jallevio.actualmixplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device for the tests and the start: songs in the media library (with their metadata
 * and media info for each URI form the app builds), the files dir, the launch, and the delivery
 * of started services to one PlayInBackground instance.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected PlayInBackground service;
    /**
     * Each delivered start gets the next id, counting from 1 across the whole test, as the system
     * hands each start a fresh id.
     */
    private int startId = 1;
    /**
     * Set by seedList; zero until it runs.
     */
    protected long alpha, beta, gamma;

    /** A list of three: a MediaStore id, a file name and an untagged MediaStore id. */
    protected void seedList() throws Exception {
        alpha = addSong("alpha.mp3", "Ann", "Alpha", 100000);
        beta = addSong("beta.mp3", "Bo", "Beta", 120000);
        gamma = addSong("gamma.mp3", null, null, 95000);
        // The second entry is a file name, not an id; gamma has no tags, so its label is its
        // display name without the extension.
        write("nowplaying.txt", alpha + "\nbeta.mp3\n" + gamma + "\n");
        write("nowplaying_tags.txt", "Ann - Alpha\nBo - Beta\ngamma\n");
    }

    /** Adds a song to the media library; null artist or title leaves that tag out. */
    protected long addSong(String displayName, String artist, String title, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // insert returns the new row's URI; parseId takes the id at its end.
        long id = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Media.getContentUri("external"), values));
        // The shadows match only on the exact data source, so metadata and media info are
        // registered under the audio URI and both Files URIs for the same id. A URI form not
        // listed here finds nothing.
        for (Uri uri : new Uri[]{Uri.parse(MediaStore.Audio.Media.getContentUri("external") + "/" + id),
                MediaStore.Files.getContentUri("internal", id), MediaStore.Files.getContentUri("external", id)}) {
            DataSource source = DataSource.toDataSource(app, uri);
            if (artist != null) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            if (title != null) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            // Duration is always registered, even for an untagged song; the MediaInfo's second
            // argument is a preparation delay of 0 ms.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
        return id;
    }

    protected File file(String name) {
        return new File(app.getExternalFilesDir(null), name);
    }

    protected void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected String read(String name) throws Exception {
        // A missing file reads as null rather than "", so a test can tell a deleted file from an
        // emptied one.
        return file(name).exists() ? new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Launches MainActivity the way the system launches the app's launcher activity. */
    protected MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper's clock forward. */
    protected void idle(long ms) {
        // Runs the tasks due within ms; idle(0) runs only what is due now.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Hands every service start the app made to the one PlayInBackground instance. */
    protected PlayInBackground deliverServices() {
        Intent intent;
        // Drains every queued start. The first start builds and creates the service, and later
        // starts go to onStartCommand on that same instance, so player state carries over between
        // starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayInBackground.class, intent).create().startCommand(0, startId++).get();
            } else {
                service.onStartCommand(intent, 0, startId++);
            }
        }
        return service;
    }

    /** Long-presses the row showing text, as the list view reports a long press. */
    protected void longPress(ListView listView, String text) {
        // Runs pending main-thread work first, so the rows reflect the latest list before the text
        // is looked up.
        idle(0);
        int position = shadowOf(listView).findIndexOfItemContainingText(text);
        // The position is passed as the row id too.
        listView.getOnItemLongClickListener().onItemLongClick(listView, shadowOf(listView).findItemContainingText(text), position, position);
    }

    /** Clicks a view of the screen and hands the services it started to the service. */
    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
        deliverServices();
    }

    /** Chooses an item of the popup menu shown last. */
    protected void choosePopupItem(int id) {
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    /** Clicks a button of the dialog shown last. */
    protected void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view shows. */
    protected int imageOf(int id) {
        // The image must be a BitmapDrawable made from a resource, or the cast throws.
        return shadowOf(((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** The media library id of the song the service's player was given. */
    protected long playedId() {
        // The last path segment must be a numeric id; a source given by file name would make
        // parseLong throw.
        return Long.parseLong(shadowOf(service.mediaPlayer).getSourceUri().getLastPathSegment());
    }

    /** The titles of the options menu's visible items, as the menu is built and prepared. */
    protected List<String> visibleMenuItems() {
        // A throwaway PopupMenu supplies a real Menu to build into; its anchor plays no part.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.listView)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return items;
    }

    protected List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        // String.valueOf makes a null row read as "null" instead of throwing.
        for (int i = 0; i < listView.getCount(); i++) rows.add(String.valueOf(listView.getItemAtPosition(i)));
        return rows;
    }
}
