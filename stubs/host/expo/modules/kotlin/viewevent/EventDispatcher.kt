/*
 * Stand-in for Expo's view events: `by EventDispatcher()` gives a view an event named after the
 * property it is delegated to, handed to the host with a map body.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class ViewEventDelegate {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> thisRef.appContext.onEvent(thisRef, property.name, body) }
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ExpoView.EventDispatcher() = ViewEventDelegate()
