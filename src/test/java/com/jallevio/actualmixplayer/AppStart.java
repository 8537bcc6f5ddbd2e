package com.jallevio.actualmixplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
        // The list mixes a media library id with plain file names, and no nowplaying_tags.txt is
        // written, so the app must build the labels itself.
        write("nowplaying.txt", first + "\nevening_walk.mp3\nrain.mp3\n");

        launch();
        idle(1000);

        System.out.println("Title:     " + activity.getTitle());
        System.out.println("List:      " + rows(activity.findViewById(R.id.listView)));
        System.out.println("Song name: \"" + text(R.id.tv_song_name) + "\"");
        System.out.println("Menu:      " + visibleMenuItems());

        View window = activity.getWindow().getDecorView();
        // The window has its size from the layout that launch() ran; ARGB_8888 keeps full colour
        // for the PNG.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // target/ must already exist, as FileOutputStream creates no directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:   target/screen.png");
    }
}
