package com.mivorio.dev137436.app222581;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Keeps list preference summaries in step with stored values; the listener is registered only
 * between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
			implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	private ListPreference playModePreference; 

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();


		// playModePreference is assigned in onCreatePreferences, which must run before this line or
		// it throws NullPointerException.
		playModePreference.setSummary( (CharSequence) playModePreference.getEntry().toString() );

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key)
	{
		Preference preference = findPreference(key);		
		
		// Only ListPreference keys are handled; other types, and keys with no preference (null),
		// are ignored.
		if (preference instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) preference;
			preference.setSummary( listPref.getEntry());
		}				
	}

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		if (getPreferenceManager() == null) {
			// Fails fast if this runs before super.onCreate has set the preference manager.
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		
		// Inflates the screen and swaps it in; a changed screen is bound again.
		addPreferencesFromResource(R.xml.podcast_preferences);
		
        // Throws ClassCastException if the key is not a ListPreference; a missing key leaves null
        // for onResume to dereference.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
}
