/*
 * Exercises list management: deleting a row, loading and deleting saved lists, saving the current
 * list, starting a new one and scanning the library. A saved list lives in the files dir as
 * NAME.lst, holding song references, and NAME.tags, holding labels. The current list is
 * nowplaying.txt, nowplaying_tags.txt and shuffleplaying.txt. The tests drive the dialogs through
 * AppTestBase, then compare those files and the rows of the main list view. Most tests start from
 * seedList's three songs.
 */
package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class ListsTest extends AppTestBase {

    private ListView list() {
        return activity.findViewById(R.id.listView);
    }

    /**
     * Title of the dialog shown last, used to tell which refusal or completion dialog came up.
     */
    private CharSequence latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void deleteRemovesTheSongFromListTagsAndShuffle() throws Exception {
        seedList();
        launch();

        longPress(list(), "Bo - Beta");
        choosePopupItem(R.id.delete_file);
        // Delete asks for confirmation; the positive button is what removes the song.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(alpha + "\n" + gamma + "\n", read("nowplaying.txt"));
        assertEquals("Ann - Alpha\ngamma\n", read("nowplaying_tags.txt"));
        // The shuffle file then holds positions 0 and 1 of the two songs left.
        assertEquals("0\n1\n", read("shuffleplaying.txt"));
        assertEquals(Arrays.asList("Ann - Alpha", "gamma"), rows(list()));
    }

    @Test
    public void loadListWithAndWithoutTagsAndDeleteASavedList() throws Exception {
        seedList();
        write("Tagged.lst", gamma + "\n" + alpha + "\n");
        write("Tagged.tags", "gamma\nAnn - Alpha\n");
        write("Plain.lst", "beta.mp3\n" + gamma + "\n");
        launch();

        shadowOf(activity).clickMenuItem(R.id.load_list);
        ListView saved = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.savedListsView);
        // Saved lists show by name without the .lst extension, Plain before Tagged, so position 1
        // below is Tagged.
        assertEquals(Arrays.asList("Plain", "Tagged"), rows(saved));
        shadowOf(saved).performItemClick(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(gamma + "\n" + alpha + "\n", read("nowplaying.txt"));
        assertEquals("gamma\nAnn - Alpha\n", read("nowplaying_tags.txt"));
        assertEquals("0\n1\n", read("shuffleplaying.txt"));
        assertEquals(Arrays.asList("gamma", "Ann - Alpha"), rows(list()));

        shadowOf(activity).clickMenuItem(R.id.load_list);
        saved = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.savedListsView);
        shadowOf(saved).performItemClick(0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Plain has no .tags file, so its labels must be worked out from its songs; the idle gives
        // that work time to finish.
        idle(1000);
        assertEquals("beta.mp3\n" + gamma + "\n", read("nowplaying.txt"));
        assertEquals("Bo - Beta\ngamma\n", read("nowplaying_tags.txt"));
        // The labels found are also saved as Plain.tags beside the list.
        assertEquals("Bo - Beta\ngamma\n", read("Plain.tags"));
        assertEquals(Arrays.asList("Bo - Beta", "gamma"), rows(list()));

        shadowOf(activity).clickMenuItem(R.id.load_list);
        // A long press on a saved list offers deletion; confirming removes both files of that pair
        // and leaves the other list.
        longPress(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.savedListsView), "Tagged");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file("Tagged.lst").exists());
        assertFalse(file("Tagged.tags").exists());
        assertTrue(file("Plain.lst").exists());
    }

    @Test
    public void saveListWritesTheNamedPairAndRefusesAnEmptyNameOrList() throws Exception {
        seedList();
        launch();

        shadowOf(activity).clickMenuItem(R.id.save_list);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Road trip");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The saved .lst is a copy of the current list file.
        assertEquals(read("nowplaying.txt"), read("Road trip.lst"));
        assertEquals("Ann - Alpha\nBo - Beta\ngamma\n", read("Road trip.tags"));

        shadowOf(activity).clickMenuItem(R.id.save_list);
        // The field starts empty in the new dialog, so saving is refused with an Empty Name
        // dialog.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Empty Name", latestDialogTitle());

        // A new list is confirmed first, so the save that follows finds nothing and shows the List
        // is empty dialog.
        shadowOf(activity).clickMenuItem(R.id.new_list);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.save_list);
        assertEquals("List is empty", latestDialogTitle());
    }

    @Test
    public void newListStopsPlaybackAndDeletesTheListFiles() throws Exception {
        seedList();
        write("shuffleplaying.txt", "0\n1\n2\n");
        launch();
        click(R.id.b_pp);
        assertTrue(service.mediaPlayer.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.new_list);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The stop caused by the new-list action reaches the service only once its start is
        // delivered.
        deliverServices();

        assertFalse(service.mediaPlayer.isPlaying());
        assertNull(read("nowplaying.txt"));
        assertNull(read("nowplaying_tags.txt"));
        assertNull(read("shuffleplaying.txt"));
        assertEquals(0, list().getCount());
    }

    @Test
    public void findAllAudioWritesAllMusicByArtistFromMp3Only() throws Exception {
        addSong("zed.mp3", "Zed", "Last", 60000);
        addSong("untagged.mp3", null, null, 60000);
        addSong("clip.ogg", "Ann", "Clip", 60000);
        addSong("first.mp3", "abba", "First", 60000);
        launch();

        shadowOf(activity).clickMenuItem(R.id.find_all_audio);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The scan finishes asynchronously, so the test polls up to 100 times, 50 ms apart, for
        // the Note dialog that reports completion, idling the looper each time so posted work
        // runs.
        for (int i = 0; i < 100 && !"Note".contentEquals(String.valueOf(latestDialogTitle())); i++) {
            Thread.sleep(50);
            idle(0);
        }

        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Finished..."));
        // clip.ogg is left out as only .mp3 entries count. The rest are ordered by artist ignoring
        // case, with the untagged song first: abba sorts before Zed, which a case-sensitive order
        // would reverse.
        assertEquals("untagged.mp3\nfirst.mp3\nzed.mp3\n", read("All Music.lst"));
        assertEquals("untagged\nabba - First\nZed - Last\n", read("All Music.tags"));
    }
}
