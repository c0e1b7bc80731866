package inc.maple.device.core

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import inc.maple.device.core.kiosk.KioskView
import inc.maple.device.core.kiosk.SpeakerRoute
import inc.maple.device.core.net.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceCoreModule : Module() {

    /**
     * Held in a property so OnDestroy removes the same reference it added; a fresh lambda there
     * would not match.
     */
    private val stateListener: (CoreState) -> Unit = { state ->
        sendEvent("onStateChange", state.toMap())
    }

    override fun definition() = ModuleDefinition {
        Name("DeviceCore")

        Events("onStateChange")

        OnCreate {
            // Throws when the React context is no longer available, so nothing is registered.
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            // The runtime is initialised before the listener is added.
            CoreRuntime.init(context)
            CoreRuntime.addListener(stateListener)
        }

        OnDestroy {
            CoreRuntime.removeListener(stateListener)
        }

        // Pairs against the backend; returns the resulting state as a map.
        AsyncFunction("pair") { apiBaseUrl: String, code: String ->
            io { CoreRuntime.pair(apiBaseUrl, code).toMap() }
        }

        // Unpairs the device; returns the resulting state as a map.
        AsyncFunction("unpair") {
            io { CoreRuntime.unpair().toMap() }
        }

        // Applies the printer config: { driver: { kind, host, port }, widthDots }.
        AsyncFunction("configurePrinter") { config: Map<String, Any?> ->
            CoreRuntime.configurePrinter(parsePrinterConfig(config)).toMap()
        }

        // Runs a test print.
        AsyncFunction("testPrint") {
            CoreRuntime.testPrint()
        }

        // Plays a test sound.
        AsyncFunction("playTestSound") {
            SpeakerRoute.playTestSound(appContext.reactContext ?: throw Exceptions.ReactContextLost())
        }

        // Lists bonded (paired) printers.
        AsyncFunction("listBondedPrinters") {
            CoreRuntime.bondedPrinters()
        }

        // Switches the device role; kioskUrl is optional.
        AsyncFunction("setRole") { role: String, kioskUrl: String? ->
            CoreRuntime.setRole(role, kioskUrl).toMap()
        }

        // Synchronous: passes app info to the runtime.
        Function("setAppInfo") { info: Map<String, Any?> ->
            CoreRuntime.setUpdateInfo(UpdateInfo(info["runtimeVersion"] as? String, info["updateId"] as? String))
        }

        // The installed build's versionCode, read from the package manager.
        // Synchronous and in-process.
        Function("appVersionCode") {
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // toInt() keeps only the low 32 bits, which hold versionCode; any versionCodeMajor
                // in the high bits is dropped.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        }

        // Starts the runtime; returns the state as a map.
        AsyncFunction("start") {
            io { CoreRuntime.start().toMap() }
        }

        AsyncFunction("getState") {
            io { CoreRuntime.state().toMap() }
        }

        // Native kiosk view.
        View(KioskView::class) {
            UseCSSProps()
            Name("KioskView")
            Events("onLoadError")
            Prop("url") { view: KioskView, url: String? -> view.setUrl(url) }
            OnViewDestroys { view: KioskView -> view.destroy() }
        }
    }

    // Runs blocking core work on the IO dispatcher.
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    /**
     * Lift the printer config `{ driver: { kind, host, port }, widthDots }`
     * into the core's [PrinterConfig].
     */
    private fun parsePrinterConfig(config: Map<String, Any?>): PrinterConfig {
        // Only the Map type is checked at runtime; its key and value types are not verified.
        @Suppress("UNCHECKED_CAST")
        val driver = config["driver"] as? Map<String, Any?>
            ?: throw IllegalArgumentException("Printer config needs a driver")
        val kind = driver["kind"] as? String ?: throw IllegalArgumentException(
            "Printer driver needs a kind"
        )
        // A host or port of the wrong type becomes null rather than failing; PrinterConfig.from
        // receives the nulls.
        val host = driver["host"] as? String
        val port = (driver["port"] as? Number)?.toInt()
        // Missing or non-numeric widthDots falls back to 384. Numbers from JS may arrive as
        // Double, and toInt() truncates them, so 576.0 becomes 576.
        val widthDots = (config["widthDots"] as? Number)?.toInt() ?: 384
        return PrinterConfig.from(kind, host, port, widthDots)
    }
}
