/*
 * Stand-in for Expo's MapEventDispatcher: a view's event, named after the property it is
 * delegated to, handed to the host with a map body.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> thisRef.appContext.onEvent(thisRef, property.name, body) }
}
