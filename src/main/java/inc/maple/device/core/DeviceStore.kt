/*
 * Keeps pairing credentials in an encrypted preferences file and device settings (applied config
 * version, printer, role with kiosk URL, update record) in a plain private preferences file. The
 * encrypted file is opened lazily on first use; if it cannot be opened it is deleted and recreated
 * empty. Saving or clearing credentials resets the applied config version to 0. Every write uses
 * commit, so it finishes before the method returns. Readers return null, 0 or a default when a
 * value is missing or no longer parses.
 */
package inc.maple.device.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import inc.maple.device.core.net.UpdateInfo

import org.json.JSONObject

/**
 * On-device persistence for the pairing credentials and device settings.
 */
internal class DeviceStore(private val context: Context) {

    private companion object {
        const val TAG = "DeviceStore"
        const val SECURE_PREFS = "maple_device_secure"
        const val PLAIN_PREFS = "maple_device"
        const val TOKEN = "device_token"
        const val API_BASE_URL = "api_base_url"
        const val DEVICE_ID = "device_id"
        const val STORE_PUBLIC_ID = "store_public_id"
        const val STORE_NAME = "store_name"
        const val APPLIED_CONFIG_VERSION = "applied_config_version"
        const val PRINTER_CONFIG = "printer_config"
        const val ROLE = "role"
        const val KIOSK_URL = "kiosk_url"
        const val UPDATE_INFO = "update_info"
    }

    /**
     * Lazy, so key setup and decryption run only when a credential method is first called, not
     * when the store is constructed.
     */
    private val secure: SharedPreferences by lazy { openSecure() }

    private val plain: SharedPreferences =
        context.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)

    /** Null until a pairing code has been redeemed on this install. */
    fun credentials(): Credentials? {
        // A missing value for any of the four required keys yields null, so a partly written set
        // counts as unpaired; only the store name may be absent.
        val token = secure.getString(TOKEN, null) ?: return null
        val apiBaseUrl = secure.getString(API_BASE_URL, null) ?: return null
        val deviceId = secure.getString(DEVICE_ID, null) ?: return null
        val storePublicId = secure.getString(STORE_PUBLIC_ID, null) ?: return null
        val storeName = secure.getString(STORE_NAME, null)
        return Credentials(apiBaseUrl, token, deviceId, storePublicId, storeName)
    }

    fun saveCredentials(credentials: Credentials) {
        // The credentials are written before the version reset, which forces the next
        // hosted-config check to treat any published version above 0 as new.
        secure.edit()
            .putString(API_BASE_URL, credentials.apiBaseUrl)
            .putString(TOKEN, credentials.deviceToken)
            .putString(DEVICE_ID, credentials.deviceId)
            .putString(STORE_PUBLIC_ID, credentials.storePublicId)
            .putString(STORE_NAME, credentials.storeName)
            .commit()
        // A new pairing re-fetches hosted config from scratch.
        saveAppliedConfigVersion(0)
    }

    fun clearCredentials() {
        // Clears every key in the encrypted file, not just the ones this class names.
        secure.edit().clear().commit()
        saveAppliedConfigVersion(0)
    }

    /**
     * The newest hosted-config version already applied.
     */
    fun appliedConfigVersion(): Int = plain.getInt(APPLIED_CONFIG_VERSION, 0)

    fun saveAppliedConfigVersion(version: Int) {
        plain.edit().putInt(APPLIED_CONFIG_VERSION, version).commit()
    }

    /**
     * The saved printer, or null if none is saved or the stored value no
     * longer parses.
     */
    fun printerConfig(): PrinterConfig? {
        val raw = plain.getString(PRINTER_CONFIG, null) ?: return null
        return try {
            // fromJson re-runs PrinterConfig.from, so a stored value that fails its checks or is
            // malformed JSON is caught here and read as null.
            PrinterConfig.fromJson(raw)
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring a saved printer config that no longer parses", e)
            null
        }
    }

    fun savePrinterConfig(config: PrinterConfig) {
        plain.edit().putString(PRINTER_CONFIG, config.toJson()).commit()
    }

    fun roleConfig(): RoleConfig {
        val roleValue = plain.getString(ROLE, null)
            ?: return RoleConfig.DEFAULT
        return try {
            // Only IllegalArgumentException is caught; a null kiosk URL is passed through for
            // RoleConfig.of to judge.
            RoleConfig.of(roleValue, plain.getString(KIOSK_URL, null))
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Ignoring a saved role that no longer validates", e)
            RoleConfig.DEFAULT
        }
    }

    fun saveRoleConfig(config: RoleConfig) {
        plain.edit()
            .putString(ROLE, config.role.value)
            .putString(KIOSK_URL, config.kioskUrl)
            .commit()
    }

    /**
     * Reads the saved update record while its build still matches [appBuild].
     */
    fun updateInfo(appBuild: String?): UpdateInfo? {
        val raw = plain.getString(UPDATE_INFO, null) ?: return null
        return try {
            val json = JSONObject(raw)
            // A record saved with appBuild "12" but read with "13" returns null, so an update
            // identity is never reused across APK builds; null matches only null.
            if (json.optStringOrNull("appBuild") != appBuild) return null
            UpdateInfo(
                runtimeVersion = json.optStringOrNull("runtimeVersion"),
                updateId = json.optStringOrNull("updateId"),
            )
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring saved update info that no longer parses", e)
            null
        }
    }

    /** Persists OTA identity, tied to its APK build. */
    fun saveUpdateInfo(info: UpdateInfo, appBuild: String?) {
        // Null fields are written as JSONObject.NULL so each key stays present and reads back as
        // null.
        val json = JSONObject()
            .put("appBuild", appBuild ?: JSONObject.NULL)
            .put("runtimeVersion", info.runtimeVersion ?: JSONObject.NULL)
            .put("updateId", info.updateId ?: JSONObject.NULL)
        plain.edit().putString(UPDATE_INFO, json.toString()).commit()
    }

    /**
     * isNull is true for a missing key as well as an explicit JSON null, so both read as null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else getString(name)

    private fun openSecure(): SharedPreferences {
        return try {
            create()
        } catch (e: Exception) {
            // Drop the unreadable file and start over with empty secure prefs.
            Log.w(TAG, "Resetting unreadable secure prefs", e)
            // Stored credentials are lost, so credentials() then returns null; the second create
            // is not guarded, so a repeat failure propagates to the first caller of secure.
            context.deleteSharedPreferences(SECURE_PREFS)
            create()
        }
    }

    private fun create(): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names are encrypted deterministically with AES256_SIV so lookups by name still work;
        // values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
