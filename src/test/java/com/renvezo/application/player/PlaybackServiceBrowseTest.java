/*
 * Browses the playback service's media tree through the harness's media browser, before and after
 * the directory is loaded. Without discovery, the root lists its two browsable folders, while
 * country, favorites and search return null. After discovery, country lists the stations with
 * subtitles and playlist extras, and favorites follow the order of the last favorites action. A
 * search for rock returns two stations, and a second discovery replaces the country list.
 */
package com.renvezo.application.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.playback.SessionCallback;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceBrowseTest extends PlaybackServiceHarness {
    @Test
    public void withoutDiscoveryOnlyTheRootAnswers() {
        List<MediaBrowserCompat.MediaItem> root = children(browser.getRoot());
        assertEquals(ROOT_ID, browser.getRoot());
        // The favorites folder comes before the country folder.
        assertEquals(2, root.size());
        assertEquals(FAVORITES_ID, root.get(0).getMediaId());
        assertEquals(COUNTRY_ID, root.get(1).getMediaId());
        assertTrue(root.get(0).isBrowsable());

        // Folders with no data yet answer null, not an empty list.
        assertNull(children(COUNTRY_ID));
        assertNull(children(FAVORITES_ID));
        assertNull(search("rock"));
    }

    @Test
    public void browsesCountryFavoritesAndSearchOnTheDirectory() throws Exception {
        discover("ua");
        assertEquals(2, children(ROOT_ID).size());

        List<MediaBrowserCompat.MediaItem> country = children(COUNTRY_ID);
        assertEquals(Arrays.asList("101", "102", "103"), ids(country));
        assertEquals("Kyiv Wave", country.get(0).getDescription().getTitle());
        assertEquals("Kyiv, 101.5 MHz, FM", country.get(0).getDescription().getSubtitle());
        assertTrue(country.get(0).isPlayable());
        // Every playable item carries the whole country list as its playlist, checked here on the
        // last item.
        assertTrue(Arrays.equals(new int[]{101, 102, 103}, country.get(2).getDescription().getExtras()
                .getIntArray("com.renvezo.radiobox.player.SessionCallback.KEY_PLAYLIST")));

        assertNull(children(FAVORITES_ID));
        // Each favorites action replaces the list and keeps the order sent, so reversing the ids
        // reverses the children.
        customAction("com.renvezo.radiobox.player.SessionCallback.ACTION_FAVORITES", SessionCallback.createPlaylistBundle(new int[]{201, 101}));
        assertEquals(Arrays.asList("201", "101"), ids(children(FAVORITES_ID)));
        customAction("com.renvezo.radiobox.player.SessionCallback.ACTION_FAVORITES", SessionCallback.createPlaylistBundle(new int[]{101, 201}));
        assertEquals(Arrays.asList("101", "201"), ids(children(FAVORITES_ID)));

        // Search is not limited to the country list, since 202 is not among its children.
        assertEquals(Arrays.asList("101", "202"), ids(search("rock")));

        // another country: the cached country list is not reused
        discover("pl");
        assertEquals(Arrays.asList("201", "202"), ids(children(COUNTRY_ID)));
    }
}
