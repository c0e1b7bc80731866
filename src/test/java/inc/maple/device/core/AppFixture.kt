package inc.maple.device.core

import android.Manifest
import android.bluetooth.BluetoothManager
import inc.maple.device.MainActivity
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import standin.AndroidKeyStoreStandIn
import standin.Host
import standin.PortalStandIn
import standin.PrinterStandIn

/**
 * The app as the stand-in host runs it: the keystore installed, MainActivity up, DeviceCore created
 * with OnCreate fired, and its events recorded. CoreRuntime keeps its first context, so a class
 * that uses this has one test.
 */
abstract class AppFixture {
    @get:Rule val tmp = TemporaryFolder()

    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
    lateinit var activity: MainActivity
    lateinit var host: Host
    val app get() = activity.application
    private val closers = mutableListOf<() -> Unit>()

    @Before
    fun startApp() {
        AndroidKeyStoreStandIn.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = Host(activity) { _, name, body -> events += name to body }
    }

    @After
    fun stopApp() {
        host.close()
        closers.forEach { it() }
    }

    fun portal(settings: String? = null): PortalStandIn {
        val file = File(tmp.root, "settings.json").apply { settings?.let(::writeText) }
        return PortalStandIn(CODE, STORE, tmp.newFolder(), file).start(0).also { closers += it::shutdown }
    }

    fun printer(state: PrinterStandIn.State = PrinterStandIn.State.READY) = PrinterStandIn(tmp.newFolder(), state)

    var printerPort = 0

    /** A network printer stand-in, configured as the printer through the module. */
    fun networkPrinter(): PrinterStandIn {
        val printer = printer()
        printerPort = printer.listen(0).also { closers += it::close }.localPort
        call("configurePrinter", mapOf("driver" to mapOf("kind" to "network-escpos", "host" to "127.0.0.1", "port" to printerPort.toDouble()), "widthDots" to 384.0))
        return printer
    }

    /** A bonded built-in printer over Robolectric's Bluetooth, served by the printer stand-in. */
    fun innerPrinter(): PrinterStandIn {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("InnerPrinter")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        return printer().apply { serveBluetooth(device.createRfcommSocketToServiceRecord(UUID.randomUUID())) }
    }

    @Suppress("UNCHECKED_CAST")
    fun call(function: String, vararg args: Any?) = host.call(function, *args) as Map<String, Any?>

    fun pair(portal: PortalStandIn) = call("pair", portal.url, CODE)

    fun state() = call("getState")

    /** Waits, with the main looper running, until [condition] holds. */
    fun until(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) host.runFor(50)
        assertTrue("Timed out waiting for $what", condition())
    }

    /** How many black pixels a saved receipt has. */
    fun inked(png: File): Int {
        val image = ImageIO.read(png)
        return (0 until image.height).sumOf { y -> (0 until image.width).count { x -> image.getRGB(x, y) and 0xFFFFFF == 0 } }
    }

    companion object {
        const val CODE = "4242-1234"
        const val STORE = "Corner Cafe"
    }
}
