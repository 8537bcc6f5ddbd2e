/*
 * Shows the played songs in a dialog once the countdown finishes. It lists every index from 0 to
 * songCount-1, keeps those that appear in no line of shuffleplaying.txt, and maps each kept index
 * to its line in nowplaying_tags.txt. The names are sorted case-insensitively and shown in a list
 * whose long-press opens showPlayedSongMenu. activity.nowPlayingText holds the text of each stage
 * in turn, and the dialog is stored as activity.playlistDialog. Any exception ends in a "No Played
 * Songs." message instead.
 */
package app.playlist;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jallevio.actualmixplayer.MainActivity;
import com.jallevio.actualmixplayer.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class PlayedSongsTimer extends CountDownTimer {
    
    public final MainActivity activity;

    public PlayedSongsTimer(MainActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
    
    @Override
    public void onFinish() {
        try {
            String allSongsList = "";
            String[] allSongsArray;
            String[] nowPlayingArray;
            String[] playedSongsArray;
            String[] tagsArray;
            int songCount = activity.preferences.getInt("songCount", 0);
            // With songCount 3 this builds "0\n1\n2\n"; with 0 it stays empty, and splitting gives
            // one empty string that fails to parse below.
            for (int index = 0; index <= songCount - 1; ++index) {
                allSongsList += index + "\n";
            }
            allSongsArray = allSongsList.split("\n");
            activity.nowPlayingText = activity.readFileText(activity.folderPath + "shuffleplaying.txt");
            nowPlayingArray = activity.nowPlayingText.split("\n");
            activity.nowPlayingText = "";
            // For example, with songCount 4 and shuffleplaying.txt holding "1\n3", indexes 0 and 2
            // are kept, giving "0\n2\n".
            for (int j = 0; j < allSongsArray.length; ++j) {
                int songIndex = Integer.parseInt(allSongsArray[j]);
                boolean itemFound = false;
                for (int k = 0; k < nowPlayingArray.length; ++k) {
                    // Any non-numeric line in shuffleplaying.txt throws here and leads to the
                    // message.
                    int remainingIndex = Integer.parseInt(nowPlayingArray[k]);
                    if (songIndex == remainingIndex) {
                        itemFound = true;
                    }
                }
                if (!itemFound) {
                    activity.nowPlayingText += allSongsArray[j] + "\n";
                }
            }
            // When every index is still listed, the text is empty, the split yields one empty
            // string, and parsing it below throws, so the message is shown.
            playedSongsArray = activity.nowPlayingText.split("\n");
            activity.nowPlayingText = activity.readFileText(activity.folderPath + "nowplaying_tags.txt");
            tagsArray = activity.nowPlayingText.split("\n");
            activity.nowPlayingText = "";
            for (int l = 0; l < playedSongsArray.length; ++l) {
                int playedIndex = Integer.parseInt(playedSongsArray[l]);
                // An index beyond the number of tag lines throws and leads to the message.
                activity.nowPlayingText += tagsArray[playedIndex] + "\n";
            }
            ConstraintLayout constraintLayout = (ConstraintLayout)
                    activity.getLayoutInflater().inflate(R.layout.played_lists, null);
            final ListView listView = constraintLayout.findViewById(R.id.playedListsView);
            TextView listTitle = constraintLayout.findViewById(R.id.textViewListTitle);
            listTitle.setText("Played Songs");
            // Arrays.asList gives a fixed-size list backed by the array, which can still be sorted
            // in place.
            activity.savedListNames = Arrays.asList(activity.nowPlayingText.split("\n"));
            try {
                // List.sort is available only from API 24; older releases use Collections.sort
                // with the same default-locale, case-insensitive comparison.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    activity.savedListNames.sort(new Comparator<String>() {
                        public int compare(String o1, String o2) {
                            return o1.toLowerCase(Locale.getDefault())
                                    .compareTo(o2.toLowerCase(Locale.getDefault()));
                        }
                    });
                } else {
                    Collections.sort(activity.savedListNames, new Comparator<String>() {
                        public int compare(String o1, String o2) {
                            return o1.toLowerCase(Locale.getDefault())
                                    .compareTo(o2.toLowerCase(Locale.getDefault()));
                        }
                    });
                }
            } catch (Exception ignored) {
            }
            listView.setAdapter(new ArrayAdapter<>
                    (activity, android.R.layout.simple_list_item_1, activity.savedListNames));
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The menu receives the row's text, which is a line from nowplaying_tags.txt.
                    activity.showPlayedSongMenu(view, listView.getItemAtPosition(position).toString());
                    return true;
                }
            });
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).setPositiveButton("OK", null).setView(constraintLayout)
                    .setCancelable(true).create();
            alertDialog.show();
            // The window and buttons are styled after show(), because the dialog's buttons exist
            // only once it has been shown.
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
            activity.playlistDialog = alertDialog;
            // Replacing the OK button's listener means the dialog is closed only by this explicit
            // dismiss call.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
        } catch (Exception e) {
            try {
                activity.showMessage("Note", "No Played Songs.");
            } catch (Exception ignored) {
            }
        }
    }
}
