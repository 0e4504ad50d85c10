/*
 * Negates the tall-screen check, so a null context counts as not small.
 */
package com.mivorio.dev137436.app223365;

import android.content.Context;

public final class SmallScreenCheck
{
  public static boolean isSmallScreen(Context context)
  {
    return !TallScreenCheck.isTallScreen(context);
  }
}
