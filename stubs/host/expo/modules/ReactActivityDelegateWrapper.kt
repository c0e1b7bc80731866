/*
 * Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's React activity delegate so that
 * Expo's modules can hook the activity. No module hooks it here; the wrapped delegate's JS app name
 * is kept.
 */
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName)
