package inc.maple.device.core

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.util.Log
import inc.maple.device.core.net.DeviceApi
import inc.maple.device.core.net.DeviceApiClient
import inc.maple.device.core.net.Heartbeat
import inc.maple.device.core.net.PrintedJobs
import inc.maple.device.core.net.PushChannel
import inc.maple.device.core.net.TicketPoller
import inc.maple.device.core.net.UpdateInfo
import inc.maple.device.core.print.PrintDocument
import inc.maple.device.core.print.PrintException
import inc.maple.device.core.print.PrintSpooler
import inc.maple.device.core.print.PrinterStatus
import inc.maple.device.core.print.ReceiptRenderer
import inc.maple.device.core.service.DeviceService
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The device's headless engine: owns the [DeviceStore], the [PrintSpooler], and
 * (while paired) the work loop, and reports its state to listeners.
 */
object CoreRuntime {
    private const val TAG = "MapleDeviceCore"
    private const val HEARTBEAT_SECONDS = 60L

    /** How long [testPrint] waits for the spooler's verdict. */
    private const val TEST_PRINT_TIMEOUT_SECONDS = 60L

    /** Idle time after which a heartbeat round asks the printer again. */
    private const val IDLE_PRINTER_CHECK_MILLIS = 5 * 60 * 1000L

    private lateinit var context: Context
    private lateinit var store: DeviceStore
    private lateinit var printedJobs: PrintedJobs
    private lateinit var spooler: PrintSpooler

    /**
     * Copy-on-write lets listeners be added or removed from any thread, even while emit iterates.
     */
    private val listeners = CopyOnWriteArrayList<(CoreState) -> Unit>()

    private var poller: TicketPoller? = null
    private var push: PushChannel? = null
    private var heartbeat: ScheduledExecutorService? = null

    @Volatile
    private var updateInfo: UpdateInfo? = null

    @Volatile
    private var pushState: String = CoreState.PUSH_OFF

    @Volatile
    private var running = false

    /** The last known printer status, [PrinterStatus.UNKNOWN] until someone checks. */
    @Volatile
    private var printerState: String = CoreState.PRINTER_UNKNOWN

    @Volatile
    private var lastJob: CoreState.LastJob? = null

    @Synchronized
    fun init(appContext: Context) {
        // Later calls are ignored, so the first context wins; only the application context is
        // kept, never an activity.
        if (::context.isInitialized) return
        context = appContext.applicationContext
        store = DeviceStore(context)
        printedJobs = PrintedJobs(File(context.filesDir, "printed-job-ids"))
        updateInfo = store.updateInfo(appBuild())
        // Builds the driver and renderer from the current printer settings.
        spooler = PrintSpooler {
            val config = printerConfig()
            config.createDriver(context) to ReceiptRenderer(config.widthDots)
        }
    }

    // ── State access ─────────────────────────────────────────────

    fun addListener(listener: (CoreState) -> Unit) { listeners += listener }
    fun removeListener(listener: (CoreState) -> Unit) { listeners -= listener }

    fun state(): CoreState {
        val creds = store.credentials()
        val role = store.roleConfig()
        return CoreState(
            paired = creds != null,
            deviceId = creds?.deviceId,
            storeName = creds?.storeName,
            apiBaseUrl = creds?.apiBaseUrl,
            running = running,
            push = pushState,
            printer = printerState,
            printerConfig = store.printerConfig(),
            lastJob = lastJob,
            role = role.role,
            kioskUrl = role.kioskUrl,
        )
    }

    private fun printerConfig(): PrinterConfig =
        store.printerConfig() ?: PrinterConfig.DEFAULT

    private fun emit() {
        // Skips building a snapshot, which reads the store, when nobody listens.
        if (listeners.isEmpty()) return
        val snapshot = state()
        listeners.forEach { it(snapshot) }
    }

    // ── Mutations ────────────────────────────────────────────────

    /**
     * Claims the device with a pairing code, stores the credentials and starts
     * the device service.
     */
    fun pair(apiBaseUrl: String, code: String): CoreState {
        val base = DeviceApiClient.parseBase(apiBaseUrl)
            ?: throw IllegalArgumentException("Not a valid API URL: $apiBaseUrl")
        val result = DeviceApiClient.pair(base, code, deviceName = Build.MODEL)
        // Runs only after the claim succeeded, so a failed pairing keeps the old pairing's work
        // loop, pending slips and printed-job ids. start() below brings the loop up on the new token.
        stopWork()
        forgetPairingWork()
        val client = DeviceApiClient(base, result.deviceToken)
        // Bootstrap gives a human label for the store; null if it cannot be fetched.
        val storeName = storeName(client)
        store.saveCredentials(
            Credentials(
                apiBaseUrl = base.toString().trimEnd('/'),
                deviceToken = result.deviceToken,
                deviceId = result.deviceId,
                storePublicId = result.storePublicId,
                storeName = storeName,
            )
        )
        Log.i(TAG, "Paired as device ${result.deviceId}")
        start()
        return state()
    }

    private fun storeName(client: DeviceApiClient): String? = try {
        val response = client.bootstrap()
        if (response.status == 200) {
            // A missing field throws and is caught below, so pairing still succeeds without a
            // store name.
            JSONObject(response.body).getJSONObject("store").getString("name")
        } else null
    } catch (e: Exception) {
        Log.w(TAG, "Could not fetch the store name", e)
        null
    }

    fun unpair(): CoreState {
        // The service stops first, then the work loop, and only then are pending slips and
        // credentials dropped.
        DeviceService.stop(context)
        stopWork()
        forgetPairingWork()
        store.clearCredentials()
        lastJob = null
        // The last job belongs to the old pairing and is not shown after unpairing.
        emit()
        return state()
    }

    /**
     * Drops everything tied to the current pairing that must not carry over to
     * another one: slips still waiting to print and the printed-job ids.
     */
    private fun forgetPairingWork() {
        spooler.cancelPending()
        printedJobs.clear()
    }

    fun start(): CoreState {
        // Unpaired devices never start the service; the state is returned either way.
        if (store.credentials() != null) {
            DeviceService.start(appContext = context)
        }
        return state()
    }

    fun configurePrinter(config: PrinterConfig): CoreState {
        store.savePrinterConfig(config)
        // Cleared so the previous printer's status is not shown for the new one until checkPrinter
        // answers.
        printerState = CoreState.PRINTER_UNKNOWN
        emit()
        checkPrinter()
        return state()
    }

    fun setRole(role: String, kioskUrl: String?): CoreState {
        store.saveRoleConfig(RoleConfig.of(role, kioskUrl))
        emit()
        return state()
    }

    fun setUpdateInfo(info: UpdateInfo) {
        updateInfo = info
        store.saveUpdateInfo(info, appBuild())
    }

    /**
     * A versionName of 2.1 with code 21 gives "2.1 (21)"; null when the package info cannot be
     * read.
     */
    private fun appBuild(): String? = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        "${info.versionName} ($versionCode)"
    } catch (_: Exception) { null }

    private fun appVersion(): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (_: Exception) { null }

    // ── The print paths ──────────────────────────────────────────

    /** The paired credentials, or null. */
    internal fun credentials(): Credentials? = store.credentials()

    /**
     * A slip the kiosk page rendered goes to the same spooler the tickets do;
     * its outcome is recorded as the last job.
     */
    internal fun printFromKiosk(document: PrintDocument) {
        Log.i(TAG, "Kiosk slip ${document.jobId} arrived")
        spooler.submit(document, object : PrintSpooler.Listener {
            override fun onPrinted(hardwareConfirmed: Boolean) {
                jobFinished(document.jobId, error = null, status = printedStatus(hardwareConfirmed))
            }

            override fun onFailed(message: String, printerStatus: PrinterStatus) {
                jobFinished(document.jobId, error = message, status = printerStatus)
            }
        })
    }

    /** Logs that a kiosk page is ready to print. */
    internal fun kioskPrinterConnected(origin: String) {
        Log.i(TAG, "Kiosk page at $origin is ready to print")
    }

    /** A kiosk slip the page could not print; recorded as a failed job. */
    internal fun kioskDocumentRejected(error: String) = jobFinished("kiosk", error, null)

    // ── Printer status ───────────────────────────────────────────

    /** Checks the printer off the caller's thread and records a known answer. */
    fun checkPrinter() {
        // Each call starts its own thread and driver, built from the settings current at that
        // moment.
        Thread {
            val driver = printerConfig().createDriver(context)
            val status = driver.status()
            // An UNKNOWN answer never overwrites a known status.
            if (status != PrinterStatus.UNKNOWN) setPrinter(status)
        }.start()
    }

    /**
     * Asks the spooler to check the printer once it has been idle long enough,
     * and records a known answer.
     */
    private fun refreshIdlePrinter() {
        spooler.checkIdle(IDLE_PRINTER_CHECK_MILLIS) { status ->
            if (status != PrinterStatus.UNKNOWN) setPrinter(status)
        }
    }

    internal fun setPrinter(status: PrinterStatus) {
        printerState = when (status) {
            PrinterStatus.READY -> CoreState.PRINTER_READY
            PrinterStatus.PAPER_OUT -> CoreState.PRINTER_PAPER_OUT
            PrinterStatus.ERROR -> CoreState.PRINTER_ERROR
            PrinterStatus.UNKNOWN -> CoreState.PRINTER_UNKNOWN
        }
        emit()
    }

    /**
     * Prints a known test slip through the spooler and waits for its verdict.
     * Returns whether the hardware confirmed the print; throws [PrintException]
     * when it failed, was dropped or did not finish in time.
     */
    fun testPrint(): Boolean {
        val done = CountDownLatch(1)
        var error: PrintException? = null
        var hardwareConfirmed = false
        spooler.submit(testTicket(), object : PrintSpooler.Listener {
            override fun onPrinted(confirmed: Boolean) {
                hardwareConfirmed = confirmed
                setPrinter(printedStatus(confirmed))
                done.countDown()
            }

            override fun onFailed(message: String, printerStatus: PrinterStatus) {
                error = PrintException(printerStatus, message)
                setPrinter(printerStatus)
                done.countDown()
            }

            // A dropped slip says nothing about the printer, so the printer state is left as it
            // was.
            override fun onDropped() {
                error = PrintException(
                    PrinterStatus.UNKNOWN,
                    "The pairing changed before the test printed",
                )
                done.countDown()
            }
        })
        // On timeout the listener may still fire later, but its result is no longer read. The
        // latch's countDown/await also makes the listener's writes to error and hardwareConfirmed
        // visible here.
        if (!done.await(TEST_PRINT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw PrintException(PrinterStatus.UNKNOWN, "The printer did not finish in time")
        }
        error?.let { throw it }
        return hardwareConfirmed
    }

    private fun testTicket(): PrintDocument {
        val credentials = store.credentials()
        val config = printerConfig()
        // Exhaustive over the driver kinds, so a new kind must be given a label here.
        val printer = when (val driver = config.driver) {
            is PrinterConfig.InnerPrinter -> "Built-in printer"
            is PrinterConfig.NetworkEscPos -> "${driver.host}:${driver.port}"
        }
        return PrintDocument.of(
            "test",
            listOf(
                PrintDocument.Text("MAPLE", align = PrintDocument.Align.CENTER, bold = true, size = PrintDocument.Size.LARGE),
                PrintDocument.Text("Printer test", align = PrintDocument.Align.CENTER, size = PrintDocument.Size.NORMAL, bold = false),
                PrintDocument.Divider,
                PrintDocument.Row("Store", credentials?.storeName ?: credentials?.storePublicId ?: "Not paired", size = PrintDocument.Size.NORMAL, bold = false),
                PrintDocument.Row("Printer", printer, size = PrintDocument.Size.NORMAL, bold = false),
                PrintDocument.Row("Width", "${config.widthDots} dots", size = PrintDocument.Size.NORMAL, bold = false),
                PrintDocument.Divider,
                PrintDocument.Mono("1x Burger                  14.00", 32),
                PrintDocument.Mono("   no onions", 32),
                PrintDocument.Feed(1),
            ),
        )
    }

    /**
     * Bonded Bluetooth devices as name/address maps.
     *
     * @throws IllegalStateException when the Bluetooth permission is missing.
     */
    fun bondedPrinters(): List<Map<String, String>> {
        val manager = context.getSystemService(BluetoothManager::class.java)
        // A device without Bluetooth yields an empty list rather than an error.
        val adapter = manager?.adapter ?: return emptyList()
        return try {
            // A null bonded set is treated as empty.
            adapter.bondedDevices.orEmpty().map { device ->
                mapOf("name" to (device.name ?: ""), "address" to device.address)
            }
        } catch (_: SecurityException) {
            // The permission failure is rethrown as an IllegalStateException with a readable
            // message.
            throw IllegalStateException("Bluetooth permission not granted")
        }
    }

    // ── The work loop ────────────────────────────────────────────

    @Synchronized
    internal fun startWork() {
        // Repeated starts are no-ops while work is running; @Synchronized pairs this with
        // stopWork.
        if (poller != null) return
        val credentials = store.credentials() ?: return
        // Stored URL that no longer parses: no work starts and running stays false.
        val base = DeviceApiClient.parseBase(credentials.apiBaseUrl) ?: return
        val api = DeviceApiClient(base, credentials.deviceToken)

        val ticketPoller = TicketPoller(api, spooler::submit, printedJobs, ::jobFinished)
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        // Only a channel that was up took polling duty from the poller, so only
        // its drop hands that duty back.
        var pushWasConnected = false
        val pushChannel = PushChannel(
            api,
            object : PushChannel.Listener {
                override fun onConnecting() = setPush(CoreState.PUSH_CONNECTING)

                override fun onConnected() {
                    pushWasConnected = true
                    setPush(CoreState.PUSH_CONNECTED)
                    ticketPoller.setPushConnected(true)
                }

                override fun onDisconnected() {
                    setPush(CoreState.PUSH_DOWN)
                    if (pushWasConnected) ticketPoller.setPushConnected(false)
                    pushWasConnected = false
                }

                override fun onOff() = setPush(CoreState.PUSH_OFF)
                override fun onWork() = ticketPoller.pollNow()
                override fun onConfig() {
                    // Same path as a heartbeat's version jump, run straight away.
                    if (!scheduler.isShutdown) {
                        // The single-thread scheduler runs this in turn with the heartbeat rounds,
                        // so a config sync never overlaps one.
                        scheduler.execute {
                            if (syncConfig(api)) sendHeartbeat(api)
                        }
                    }
                }
            },
        )
        val beat: Runnable = Runnable {
            // Every exception is caught because scheduleWithFixedDelay stops all later runs once a
            // round throws.
            try {
                refreshIdlePrinter()
                val nextVersion = sendHeartbeat(api)
                // With the portal at version 5 and version 3 applied, this round syncs and then
                // sends a second heartbeat reporting the new version.
                if (nextVersion != null && nextVersion > store.appliedConfigVersion()) {
                    // The portal's settings moved past the applied version;
                    // pull them now.
                    if (syncConfig(api)) sendHeartbeat(api)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Heartbeat round failed", e)
            }
        }
        // The first round runs at once; each later one starts 60 seconds after the previous round
        // ends.
        scheduler.scheduleWithFixedDelay(beat, 0, HEARTBEAT_SECONDS, TimeUnit.SECONDS)
        ticketPoller.start()
        pushChannel.start()

        // Published only after everything started, so a non-null poller means the whole loop is
        // up.
        poller = ticketPoller
        push = pushChannel
        heartbeat = scheduler
        running = true
        emit()
        checkPrinter()
    }

    /**
     * One heartbeat. Returns the portal's settings version, or null when the
     * heartbeat failed.
     */
    internal fun sendHeartbeat(api: DeviceApi): Int? = try {
        // Reports the applied settings version so the portal can see whether this device has
        // caught up.
        val response = api.heartbeat(Heartbeat.body(state(), appVersion(), updateInfo, store.appliedConfigVersion()))
        if (response.status == 200) {
            Heartbeat.configVersion(response.body)
        } else {
            Log.w(TAG, "Heartbeat returned ${response.status}")
            null
        }
    } catch (e: Exception) {
        Log.w(TAG, "Heartbeat failed", e)
        null
    }

    /**
     * Pulls the portal-owned device settings and applies them. Returns true only
     * when a change was applied; otherwise the applied version stays as it was.
     */
    internal fun syncConfig(api: DeviceApi): Boolean {
        val remote = try {
            val response = api.config()
            if (response.status != 200) {
                Log.w(TAG, "Config fetch returned ${response.status}")
                return false
            }
            RemoteConfig.parse(response.body)
        } catch (e: Exception) {
            Log.w(TAG, "Could not read the portal settings", e)
            return false
        }

        // A settings version this build cannot apply is skipped.
        val plan = try {
            // Passes the current settings so the plan holds only what differs.
            remote.plan(store.appliedConfigVersion(), store.roleConfig(), store.printerConfig())
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Ignoring portal settings version ${remote.version}", e)
            return false
        }
        // Null means there is nothing to change, and the applied version stays as it is.
        if (plan == null) return false
        // configurePrinter also resets the printer state and starts a fresh check.
        plan.printer?.let(::configurePrinter)
        plan.role?.let { setRole(it.role.value, it.kioskUrl) }
        // Saved only after the printer and role changes were applied, so a failure before this
        // leaves the old version to be retried.
        store.saveAppliedConfigVersion(plan.version)
        Log.i(TAG, "Applied portal settings version ${plan.version}")
        return true
    }

    @Synchronized
    internal fun stopWork() {
        push?.stop()
        poller?.stop()
        // shutdownNow also interrupts a heartbeat round in progress and drops a queued config
        // sync.
        heartbeat?.shutdownNow()
        push = null
        poller = null
        heartbeat = null
        running = false
        // Set directly rather than through setPush so stopping sends a single update.
        pushState = CoreState.PUSH_OFF
        emit()
    }

    internal fun setPush(state: String) {
        // Repeated reports of the same state do not notify listeners again.
        if (pushState == state) return
        pushState = state
        emit()
    }

    /** Records the outcome of a print job and, when known, the printer status. */
    internal fun jobFinished(
        jobId: String,
        error: String?,
        status: PrinterStatus?,
    ) {
        // Hardware confirmation needs both no error and a READY status. An unconfirmed print
        // (UNKNOWN) still counts as a success, but with confirmed false.
        val success = error == null && status == PrinterStatus.READY
        lastJob = CoreState.LastJob(
            id = jobId,
            printed = error == null,
            at = System.currentTimeMillis(),
            error = error,
            confirmed = success,
        )
        // setPrinter already emits, so listeners get exactly one update either way.
        status?.let { setPrinter(it) } ?: emit()
    }

    /** READY when the hardware confirmed the print, otherwise UNKNOWN. */
    internal fun printedStatus(hardwareConfirmed: Boolean): PrinterStatus =
        if (hardwareConfirmed) PrinterStatus.READY else PrinterStatus.UNKNOWN
}
