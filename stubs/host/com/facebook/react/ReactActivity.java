/*
 * Stand-in for React Native's ReactActivity: React Native cannot run off a device, so no JS app is
 * loaded here. It keeps what MainActivity uses: the main component's name, the delegate that
 * createReactActivityDelegate() builds, and BACK, which goes straight to
 * invokeDefaultOnBackPressed() since no JS is there to take it first.
 */
package com.facebook.react;

import androidx.activity.ComponentActivity;

public abstract class ReactActivity extends ComponentActivity {
  private final ReactActivityDelegate delegate;

  protected ReactActivity() {
    delegate = createReactActivityDelegate();
  }

  /** The name the JS app registered itself under. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** BACK as the activity itself handles it: its back callbacks first, else finishing. */
  @SuppressWarnings("deprecation")
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
