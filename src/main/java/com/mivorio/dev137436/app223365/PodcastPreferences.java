/*
 * Shows the podcast settings screen, built from an XML preference resource, and keeps each list
 * preference's summary showing its chosen entry. The static getPlayMode reads the same default
 * shared preferences under DEFAULT_PLAY_MODE, so other code can get the play mode without opening
 * this screen. The change listener is registered in onResume and removed in onPause, so summaries
 * follow changes only while the screen is in the foreground.
 */
package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity 
							    implements SharedPreferences.OnSharedPreferenceChangeListener  {

	/**
	 * Falls back to STREAM when no preferences object is returned or the key is missing. A stored
	 * value must be an exact PlayerType constant name, because valueOf throws on any other string.
	 */
	public static PlayerType getPlayMode(Context context) {
		
		PlayerType result = PlayerType.STREAM;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	if (null != prefs) {
    		result = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
    	}
    	
    	return result;
    	
	}

    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.podcast_prefs);
        
        ActionBar actionBar = this.getSupportActionBar();
    	
        if (null != actionBar) {
   			UiHelper.setupActionBar(actionBar, true, false);
   			UiHelper.setActionBarTitle(actionBar, this.getString(R.string.app_name));
        	actionBar.setHomeButtonEnabled(false);
        }
        
        // Looked up after addPreferencesFromResource, since the preference exists only once the
        // XML is inflated; onResume reads this field.
        this.playModePreference = (ListPreference)this.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        
    }
    
    @Override
    protected void onStart() {
    	
    	super.onStart();
    	
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
    	// Set once on resume because the listener is registered only below, so changes made while
    	// paused were not seen.
    	playModePreference.setSummary(playModePreference.getEntry().toString());
  	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
    	
    	if (null != prefs) {
    		prefs.registerOnSharedPreferenceChangeListener(this);
    	}

    }

    @Override
    protected void onPause() {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
    	
    	if (null != prefs) {
    		prefs.unregisterOnSharedPreferenceChangeListener(this);
    	}
    	
    	super.onPause();
    	
    }

    @Override
    protected void onStop () {
    	
    	super.onStop();
    	
    	ActivityTracker.onStop(this);
    	
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    	// Only ListPreference keys get a summary update; a key with no preference on this screen
    	// gives null, which fails the instanceof test and is ignored.
    	Preference pref = findPreference(key);
    	
    	if (pref instanceof ListPreference) {
    		ListPreference listPref = (ListPreference)pref;
    		pref.setSummary(listPref.getEntry());
    	}
		
	}
	
	/**
	 * Assigned in onCreate and read in onResume.
	 */
	private ListPreference playModePreference;

}
