package com.calvabex.activity;

import android.app.Activity;

/**
 * The app's base activity; counts its instances that are started and not yet stopped.
 */
public class MFFragmentActivity extends Activity {

  private static int visibilityCount = 0;

  public static int getVisibilityCount() {
    return visibilityCount;
  }

  @Override
  protected void onStart() {
    super.onStart();
    visibilityCount++;
  }

  @Override
  protected void onStop() {
    visibilityCount--;
    super.onStop();
  }
}
