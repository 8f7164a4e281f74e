/*
 * Launches the screen and checks its title, and that the list shows one row per shipped track
 * title, in array order.
 */
package com.garvevik.whistle;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void screenOpensAndListsTheShippedSounds() {
        Audio75027 screen = host.launch().get();
        assertEquals("Whistles", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio75027_track_titles);
        // getChildCount counts only the rows laid out, so this holds only while every title fits
        // on screen at once.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; ++i) {
            TextView row = list.getChildAt(i).findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
    }
}
