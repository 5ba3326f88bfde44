/*
 * Activity that hosts the podcast settings. onCreate sets its layout, puts a
 * PodcastPreferencesFragment in the content container and sets up the toolbar as an action bar
 * with an Up button. getDefaultPlayMode is a static helper that reads the stored play mode from
 * the default shared preferences without needing an instance. Up closes the activity, and onStop
 * reports to ActivityTracker.
 */
package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{    
	protected Toolbar toolbar;

	public static PlayMode getDefaultPlayMode(Context context)
	{
		// STREAM is returned both when preferences are null and when nothing is stored under
		// DEFAULT_PLAY_MODE.
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// valueOf throws IllegalArgumentException if the stored string names no PlayMode constant.
		if (sharedPreferences != null)
			playMode = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		return playMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		

		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// After finishing, the item still goes on to super.
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	@Override
	protected void onStart()
	{		
		super.onStart();								
	}		
	
	@Override
	protected void onStop()
	{
		super.onStop();			       
		ActivityTracker.onActivityStop(this);	
	}
}
