/*
 * Decides whether a screen is tall by comparing the display height in pixels with 500, and reports
 * tall when there is no context or no metrics.
 */
package com.mivorio.dev137436.app223365;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class TallScreenCheck
{
  public static boolean isTallScreen(Context context)
  {
    boolean retVal = true;
    DisplayMetrics displayMetrics = new DisplayMetrics();

    // Return true if context is null
    if (context == null)
    {
      return retVal;
    }

    // An activity gives metrics from its window's default display; any other context uses its
    // resources' display metrics.
    if (context instanceof Activity)
    {
      Activity activity = (Activity)context;
      WindowManager windowManager = activity.getWindowManager();
      Display display = windowManager.getDefaultDisplay();
      display.getMetrics(displayMetrics);
    }
    else
    {
      Resources resources = context.getResources();
      displayMetrics = new DisplayMetrics();
      if (resources != null)
      {
        displayMetrics = resources.getDisplayMetrics(); 
      }
    }
    
    
    // Return true if we don't have any metrics available
    if (displayMetrics == null)
    {
      return retVal;
    }
    
    // The test is strictly greater than 500, so a height of 500 pixels counts as not tall and 501
    // as tall.
    if (displayMetrics.heightPixels > 500)
    {
      retVal = true;
    }
    else
    {
      retVal = false;
    }

    return retVal;
  }
}
