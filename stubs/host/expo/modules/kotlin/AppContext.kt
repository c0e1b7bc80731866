/*
 * Stand-in for Expo's AppContext: what the host hands each module and view. Whatever plays the host
 * (the example, the tests) builds it and takes the events that modules and views send.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.interfaces.permissions.Permissions

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val permissions: Permissions?,
  /** Takes each event: who sent it (a module or a view), its name and its body. */
  val onEvent: (sender: Any, name: String, body: Map<String, Any?>?) -> Unit,
)
