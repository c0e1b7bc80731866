/*
 * Holds pairing data for API calls, where only storeName may be null.
 */
package inc.maple.device.core

data class Credentials(
  val apiBaseUrl: String,
  val deviceToken: String,
  val deviceId: String,
  val storePublicId: String,
  val storeName: String?,
)
