package inc.maple.device.core.net

/**
 * Version details of the running app: the runtime version and the id of the
 * applied update, either of which may be unknown.
 */
data class UpdateInfo(val runtimeVersion: String?, val updateId: String?)
