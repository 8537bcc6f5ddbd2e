package com.jallevio.actualmixplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app under Robolectric as the system launches it, on a device whose media
 * library holds a few songs and whose list has no labels yet, prints what the screen shows and
 * saves a picture of the window to target/screen.png. Run by the README's start command; the test
 * run does not pick it up, and it asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        long first = addSong("sunrise.mp3", "The Larks", "Sunrise", 185000);
        addSong("evening_walk.mp3", null, null, 201000);
        addSong("rain.mp3", "Grey Skies", "Rain", 242000);
        write("nowplaying.txt", first + "\nevening_walk.mp3\nrain.mp3\n");

        launch();
        idle(1000);

        System.out.println("Title:     " + activity.getTitle());
        System.out.println("List:      " + rows(activity.findViewById(R.id.listView)));
        System.out.println("Song name: \"" + ((TextView) activity.findViewById(R.id.tv_song_name)).getText() + "\"");
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.listView)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) items.append(items.length() > 0 ? ", " : "").append(item.getTitle());
        }
        System.out.println("Menu:      " + items);

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:   target/screen.png");
    }
}
