/*
 * Stand-in for Expo's ExpoView: a native view that a module's View definition creates, given the
 * host's AppContext.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** Whether the view lays its children out the Android way rather than by the JS layout. */
  open val shouldUseAndroidLayout: Boolean = false
}
