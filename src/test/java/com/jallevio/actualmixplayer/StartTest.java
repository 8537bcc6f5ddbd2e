package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTestBase {

    @Test
    public void launchShowsTheSavedTagsAsTheListRows() throws Exception {
        write("nowplaying.txt", "12\nb.mp3\n");
        write("nowplaying_tags.txt", "Artist One - Song A\nb\n");

        launch();

        assertEquals(Arrays.asList("Artist One - Song A", "b"), rows(activity.findViewById(R.id.listView)));
    }
}
