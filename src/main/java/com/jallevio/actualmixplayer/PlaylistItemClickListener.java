/*
 * Handles a tap on a saved-playlist row by opening a Yes/No confirmation dialog. Yes hands the
 * tapped position, plus this listener's activity, list view and outer dialog, to
 * PlaylistConfirmListener, which loads that list and dismisses both dialogs; No only closes the
 * confirmation.
 */
package com.jallevio.actualmixplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class PlaylistItemClickListener implements AdapterView.OnItemClickListener {

    // Enclosing class
    public final MainActivity activity;
    public final ListView listView;
    /**
     * The saved-playlist dialog, kept so the confirm step can close it after loading.
     */
    public final AlertDialog dialog;

    public PlaylistItemClickListener(MainActivity activity, ListView listView, AlertDialog dialog) {
        this.activity = activity;
        this.listView = listView;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The row's text names the list for the user, while position is passed on to index
            // savedListNames.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("Please confirm").setMessage("Load saved playlist " + listView.getItemAtPosition(position).toString() + "\n\n Are you sure?").setCancelable(true).setPositiveButton("Yes", new PlaylistConfirmListener(this, position))
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

            // Customise dialog
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            // Buttons are styled after show(), since AlertDialog creates them only then.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        } catch (Exception e) {
        }
    }

}
