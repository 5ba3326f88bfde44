package com.mivorio.dev137436.app222581;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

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


		// playModePreference is assigned in a(), which must run before this line or it throws
		// NullPointerException.
		playModePreference.a( (CharSequence) playModePreference.f().toString() );

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key)
	{
		Preference preference = a(key);		
		
		// Only ListPreference keys are handled; other types, and keys with no preference (null),
		// are ignored.
		if (preference instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) preference;
			preference.a( listPref.f());
		}				
	}

	@Override
	public final void a()
	{
		if (this.a_4 == null) {
			// Fails fast if this runs before super.onCreate has set a_4.
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		
		PreferenceScreen mPreferenceScreen = this.a_4.a(d_3, this.a_4.c_3);

		// Swap in the new screen and request a rebind when it changed.
		PreferenceManager preferenceManager = this.a_4;
		boolean screenChanged;
		if (mPreferenceScreen != preferenceManager.c_3) {
			if (preferenceManager.c_3 != null) {
				preferenceManager.c_3.l();
			}
			preferenceManager.c_3 = mPreferenceScreen;
			screenChanged = true;
		} else {
			screenChanged = false;
		}
		if (screenChanged && mPreferenceScreen != null) {
			b = true;
			// Message 1 is queued only when none is pending, so repeated screen swaps produce a
			// single one.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		
        // Throws ClassCastException if the key is not a ListPreference; a missing key leaves null
        // for onResume to dereference.
        playModePreference = (ListPreference) this.a_4.c_3.b("DEFAULT_PLAY_MODE");
	}
}
