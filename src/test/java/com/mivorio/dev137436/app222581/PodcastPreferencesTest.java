/*
 * Opens the podcast preferences screen and checks that the toolbar title, the play-mode list's
 * summary and the stored default play mode agree before and after the mode is changed, and that
 * the home item closes the screen. The change goes through the preference's change listener before
 * the value is set, just as the list dialog does it, so whatever the listener does on a real pick
 * also runs here.
 */
package com.mivorio.dev137436.app222581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void pickingAPlayModeShowsItAndMakesItTheDefault() {
        // setup() takes the activity through create, start and resume, so the preference fragment
        // is attached before it is looked up by container id.
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        assertEquals("Preferences", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // Before any pick, the stored default is STREAM and the summary reads "Stream".
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // What the list's dialog does with the entry picked.
        if (playMode.callChangeListener("DOWNLOAD")) {
            playMode.setValue("DOWNLOAD");
        }
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // The home item, the toolbar's up action, is expected to finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
