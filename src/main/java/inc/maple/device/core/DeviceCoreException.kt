/*
 * Reports failures as an Expo coded exception with code ERR_DEVICE_CORE.
 */
package inc.maple.device.core

import expo.modules.kotlin.exception.CodedException

class DeviceCoreException(message: String, cause: Throwable?) :
  CodedException("ERR_DEVICE_CORE", message, cause)
