/*
 * Pins the pure helper rules: formatTime, plus two static helpers that drop one line from a list
 * and join the rest, each followed by a newline.
 */
package com.jallevio.actualmixplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest extends AppTestBase {

    @Test
    public void formatTimePadsSecondsAndKeepsMinutesPastAnHour() {
        MainActivity activity = launch();
        assertEquals("0:00", activity.formatTime(0));
        assertEquals("1:05", activity.formatTime(65000));
        assertEquals("10:00", activity.formatTime(600000));
        // 130999 ms truncates to 130 s, shown as 2:10 instead of being rounded up.
        assertEquals("2:10", activity.formatTime(130999));
        // 3725000 ms is 62 min 5 s; minutes are not carried into hours.
        assertEquals("62:05", activity.formatTime(3725000));
    }

    @Test
    public void joinLinesExceptDropsTheFirstOrLastLine() {
        String[] lines = {"3", "7", "9"};
        assertEquals("7\n9\n", MainActivity.joinLinesExcept(lines, 0));
        assertEquals("3\n7\n", MainActivity.joinLinesExcept(lines, 2));
        // Removing the only line leaves the empty string, not a lone newline.
        assertEquals("", MainActivity.joinLinesExcept(new String[]{"4"}, 0));
    }

    @Test
    public void removeEntryDropsTheFirstOrLastEntry() {
        String[] lines = {"0", "1", "2"};
        assertEquals("1\n2\n", PlayInBackground.removeEntry(lines, 0));
        assertEquals("0\n1\n", PlayInBackground.removeEntry(lines, 2));
        assertEquals("", PlayInBackground.removeEntry(new String[]{"5"}, 0));
    }
}
