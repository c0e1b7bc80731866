/*
 * Stand-in for React Native's ReactActivityDelegate: it names the JS app an activity hosts. No JS
 * runs here, so it loads nothing.
 */
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public Activity getActivity() {
    return activity;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }
}
