package com.mivorio.dev137436.app223365;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

/**
 * Dashboard list screen whose rows come from the activity_000 title and class arrays. In home mode
 * it shows the app name in the action bar, and the home button is disabled.
 */
public class Dashboard_000
	extends SherlockListActivity
	implements ActivityContentHolder
{
	private static ThemeHelper menuHelper = new ThemeHelper();
	private ImageView backgroundImage;
	int navIndex = -1;
	private boolean homeMode = true;
	private boolean lifecycleEnabled = true;
	private boolean shareEnabled = true;
	private ActivityListAdapter adapter = null;
	
	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context, Dashboard_000.class);
		// CLEAR_TOP finishes any activities above an existing dashboard instance in the task, so
		// returning here does not stack another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	@Override
	public String[] getClassNamesArray(Context context)
	{
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	public int getClassNamesArrayResId()
	{
		return R.array.activity_000_classes;
	}
	
	@Override
	public void onBackPressed()
	{
		// ActivityTracker is told about the back press before super runs, because super may finish
		// the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	// Called when the activity is first created. 
	  @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.dashboard_000_layout);
        // The custom slide transition is applied only on API 10 and below.
        if(Build.VERSION.SDK_INT <= 10){
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);    	
        }
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (homeMode)
			{
				UiHelper.setupActionBar(actionBar, true, false);
				UiHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
				actionBar.setHomeButtonEnabled(false);
			}
			else
			{
				// -1 marks the index as not yet resolved, so it is looked up once and then kept
				// for onStart.
				if (navIndex == -1)
				{
					navIndex = UiHelper.getScreenIndex(this);
				}
				UiHelper.setupActionBar(actionBar, false, menuHelper.getSetting(this, "list"));
				UiHelper.showScreenInActionBar(this, actionBar, navIndex);	
			}
		}
				
		this.backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// Both sizes must be positive to count as known. A zero in either one means the
				// size is still unmeasured.
				final boolean prevCreated = (TextureSizeHelper.maxWidth > 0 && TextureSizeHelper.maxHeight > 0) ? true : false;
				// Measure the max texture size with an invisible view if it isn't known yet
				if (!prevCreated)
				{
					final ViewGroup content = ((ViewGroup) findViewById(android.R.id.content));
					if (content != null)
					{
						final MaxTextureSizeView view = new MaxTextureSizeView(this);
						content.addView(view);
					}
				}
			}
			else
			{
				// Fixed 1024 x 1024 limit for loading the background before ICS.
				TextureSizeHelper.maxWidth = 1024;
				TextureSizeHelper.maxHeight = 1024;
			}
			
			// This runs on every path. On a first ICS+ launch, nothing in this method sets the
			// helper's sizes before this call.
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.dashboard_000_background_image);
		}
				
		// The adapter must be created here, because onResume and onDestroy use it without a null
		// check.
		adapter = new ActivityListAdapter(this);
		setListAdapter(adapter);

		if (lifecycleEnabled)
		{
			// The RootView layout element must be a LinearLayout, or this cast fails.
			ActivityTracker.attachToRootView(this, (LinearLayout)findViewById(R.id.RootView));
		}
		ActivityUpdater.init(this);
	}
 
		/**
	 * Called just before the dialog is displayed.
	 * The preparation done by this method happens every time,
	 * rather than just the first time the dialog is created
	 */
	  @Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
	}


	/**
	 * Called only when the dialog is first created.
	 * The preparation done by this method happens just once -
	 * after that, the dialog is re-used each time the user invokes the dialog
	 */
	  @Override
	  protected Dialog onCreateDialog(int dialogId) {
	    Dialog dialog;

	    // Dialog id 0 is built by DialogFactory. Every other id falls through to the default
	    // handling.
	    switch(dialogId) {
	      case 0:
	              dialog = DialogFactory.create(this);
	              break;

	      default:  dialog = super.onCreateDialog(dialogId);
	    }
	    return dialog;
	  }

	/**
	 * Called to create the options menu, which can be shown either as a sliding panel on the right
	 * side of the screen or as an action bar item.
	 * 
	 * Note:
	 * 
	 * The onCreateOptionsMenu() method is called only when the Android system needs to present the
	 * UI of the options menu. For example, after calling getSupportActionBar().hide(),
	 * the Android system calls onCreateOptionsMenu() because the UI changed.
	 * However, if the options menu is already being displayed and you call getSupportActionBar().hide(),
	 * the system won't call onCreateOptionsMenu() because the options menu UI is still the same.
	 * In situations like this, you would need to manually call supportInvalidateOptionsMenu().
	 **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getSupportMenuInflater();
		
		if (shareEnabled)
		{
			// The share menu is inflated before the default menu, so its items come first.
			mi.inflate(R.menu.dashboard_options_menu, menu);
			final MenuItem menuItem = menu.findItem(R.id.share);
	
			if (menuItem != null)
			{
				// The share item's action provider must be a ShareActionProvider, or this cast
				// fails.
				final ShareActionProvider provider = (ShareActionProvider) menuItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(ShareIntentFactory.create(this));
			}
		}
		mi.inflate(R.menu.default_options_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the activity is destroyed.
	 **/
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		// The adapter is released only after super.onDestroy has run.
		adapter.release();
		if (backgroundImage != null)
		{
			// Clearing both drawables drops this view's references to the background image once
			// the activity is gone.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Called when the user clicks a list item on the dashboard.
	 **/
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		final String[] activityTitles = getResources().getStringArray(R.array.activity_000_titles);
		final String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
		// The titles array is indexed without a bounds check, so it needs at least position + 1
		// entries. Only the class lookup is guarded. A row past the end of the class array
		// launches nothing.
		final String activityTitle = activityTitles[position];
		if (position < activityClasses.length)
		{
			final String activityClass = activityClasses[position];
			ActivityLauncher.launchNamedActivity(this,
												 activityClass,
												 activityTitle);
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Called when a menu item is selected from the options menu
	 **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int menuItemId = item.getItemId();

		// UiHelper gets the first chance to handle the item. Super runs only if the helper
		// returns false.
		return UiHelper.handleOptionsItem(this, item) ||
			   super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the activity is paused.
	 **/
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
	}

	/**
	 * Called when the activity is resumed
	 **/
	@Override
	protected void onResume()
	{
		super.onResume();
		adapter.resume(this);
		ActivityTracker.onResume(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (!homeMode)
		{
			// The saved navigation index is reapplied only when not in home mode.
			UiHelper.updateActionBar(getSupportActionBar(), navIndex);
		}
		ActivityTracker.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.onStop(this);
	}
}
