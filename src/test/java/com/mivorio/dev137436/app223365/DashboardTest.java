/*
 * Builds Dashboard_000 through Robolectric for each test and checks its title, its station list
 * and the activity a row tap starts. It also checks the share and settings items of its options
 * menu, which are created through onCreatePanelMenu into a MenuBuilder.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();

    @Test
    public void showsTitleAndTwelveStations() {
        ListView list = dashboard.getListView();
        assertEquals("Radio", dashboard.getSupportActionBar().getTitle());
        assertEquals(12, list.getAdapter().getCount());
        // Row 4 is built through the adapter's getView, which returns a TextView.
        TextView row = (TextView) list.getAdapter().getView(4, null, list);
        assertEquals("Radio 72809", row.getText().toString());
    }

    @Test
    public void tappingARowStartsTheClassAtItsIndex() {
        // The tap at position 7 should start the class at index 7 of activity_000_classes,
        // compared by class name.
        dashboard.getListView().performItemClick(null, 7, 7);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes)[7],
                started.getComponent().getClassName());
    }

    @Test
    public void shareSendsTheAppText() {
        // A single fake share target is registered for the share intent so the provider's submenu
        // has an entry to pick.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "mail.app";
        target.activityInfo.name = "mail.app.Send";
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(ShareIntentFactory.create(dashboard), target);
        MenuBuilder menu = new MenuBuilder(dashboard);
        dashboard.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem share = menu.findItem(R.id.share);
        share.getActionProvider().onPrepareSubMenu(share.getSubMenu());
        // Picks the submenu item with id 0 to send to that target.
        share.getSubMenu().performIdentifierAction(0, 0);
        // The send is read from the application's shadow rather than the dashboard's.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(dashboard.getString(R.string.share_app_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsOpensThePreferences() {
        MenuBuilder menu = new MenuBuilder(dashboard);
        dashboard.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // The settings item is handed back through onMenuItemSelected as a real tap would.
        dashboard.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.settings));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
