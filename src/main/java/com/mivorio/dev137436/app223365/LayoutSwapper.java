/*
 * Replaces a view with a newly inflated layout at the same index in the same parent, so sibling
 * order is kept.
 */
package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class LayoutSwapper
{
  public static View inflateInPlace(View currentView, int swapToLayoutResId)
  {
    View newView = null;
    
    if (currentView != null)
    {
      LayoutInflater inflater = (LayoutInflater)currentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (inflater != null)
      {
        ViewGroup parentGroup = (ViewGroup)currentView.getParent();
        // A view with no parent cannot be swapped, so null is returned and nothing changes.
        if (parentGroup != null)
        {
          // Get the index of the current view
          int currentViewIndex = parentGroup.indexOfChild(currentView);
          
          // Remove the current view
          parentGroup.removeView(currentView);
    
          // Inflate and add the new view in-place
          newView = inflater.inflate(swapToLayoutResId, parentGroup, false);
          // Inflate gets false so it does not attach; here the view goes in at the saved index.
          parentGroup.addView(newView, currentViewIndex);
        }
      }
    }
    return newView;
  }
}
