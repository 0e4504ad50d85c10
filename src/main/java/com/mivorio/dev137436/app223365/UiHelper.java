package com.mivorio.dev137436.app223365;

import java.util.Arrays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and default menu helpers shared by the dashboard, the station screens and the
 * preferences. A screen's index is its position in the dashboard's activity_000 arrays; with list
 * navigation, the action bar lists the dashboard's titles and picking another one opens it.
 */
public class UiHelper {

    /** Returns the index of the activity's class in activity_000_classes, or -1. */
    public static int getScreenIndex(Activity activity) {
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        return Arrays.asList(classNames).indexOf(activity.getClass().getName());
    }

    /** A top-level screen has no up arrow; home leads every other screen to the dashboard. */
    public static void setupActionBar(ActionBar actionBar, boolean isHome, boolean listNavigation) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(!isHome);
        actionBar.setDisplayShowTitleEnabled(!listNavigation);
        actionBar.setNavigationMode(listNavigation ? ActionBar.NAVIGATION_MODE_LIST : ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public static void setActionBarTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** Shows the screen at index as the current one: its list item, or its title. */
    public static void showScreenInActionBar(final Activity activity, ActionBar actionBar, final int index) {
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            ArrayAdapter<CharSequence> titles = ArrayAdapter.createFromResource(actionBar.getThemedContext(),
                    R.array.activity_000_titles, R.layout.sherlock_spinner_item);
            titles.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            actionBar.setListNavigationCallbacks(titles, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int position, long id) {
                    String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
                    if (position == index || position >= classNames.length) {
                        return false;
                    }
                    ActivityLauncher.launchNamedActivity(activity, classNames[position], getAppTitle(activity, position));
                    return true;
                }
            });
            updateActionBar(actionBar, index);
        }
        else {
            actionBar.setTitle(getAppTitle(activity, index));
        }
    }

    /** Selects the screen's own list item again, as when coming back from another screen. */
    public static void updateActionBar(ActionBar actionBar, int index) {
        if (actionBar != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && index >= 0) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    /** The dashboard title at index, or the app name for a screen that is not on the dashboard. */
    public static String getAppTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
    }

    /** Handles the items of default_options_menu and the home button; false for any other item. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            activity.startActivity(Dashboard_000.createIntent(activity));
            return true;
        case R.id.settings:
            activity.startActivity(new Intent(activity, PodcastPreferences.class));
            return true;
        case R.id.about:
            activity.showDialog(0);
            return true;
        default:
            return false;
        }
    }
}
