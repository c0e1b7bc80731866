/*
 * Stand-in for the host around the app on a device. As Expo, it creates each module named in
 * expo-module.config.json with an AppContext (reactContext = the application, currentActivity =
 * the given activity, permissions answering with Robolectric's grant state), fires OnCreate, calls
 * functions by name, creates and drops views, and hands every event to [onEvent]. As Android, it
 * creates the service the app started and destroys the one it stopped, which Robolectric does not
 * do by itself.
 */
package standin

import android.app.Activity
import android.app.Service
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class Host(
    private val activity: Activity,
    config: File = File("expo-module.config.json"),
    private val onEvent: (sender: Any, name: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> },
) {
    private val application = activity.application
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    private val permissions = object : Permissions {
        override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) =
            responseListener.onResult(permissions.associateWith {
                val granted = application.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
                PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
            })
    }

    val appContext = AppContext(application, activity, permissions) { sender, name, body -> onEvent(sender, name, body) }

    val modules: List<ModuleDefinitionData> = JSONObject(config.readText()).getJSONObject("android")
        .getJSONArray("modules").let { names -> (0 until names.length()).map { names.getString(it) } }
        .map { name ->
            val module = Class.forName(name).getConstructor().newInstance() as Module
            module.appContext = appContext
            module.definition().also { it.onCreate() }
        }

    /** Calls a module function as JS does, then plays Android's part for any service it started or stopped. */
    fun call(function: String, vararg args: Any?): Any? = try {
        (modules.firstOrNull { function in it.functions } ?: throw IllegalArgumentException("No module has $function"))
            .call(function, args.toList())
    } finally {
        launchServices()
    }

    private fun view(name: String) = modules.firstNotNullOf { it.view?.takeIf { view -> view.name == name } }

    /** Creates a module's view, sets its props, and attaches it to the activity. */
    fun createView(name: String, props: Map<String, Any?>): View {
        val definition = view(name)
        val view = definition.createView(activity, appContext)
        props.forEach { (prop, value) -> definition.setProp(view, prop, value) }
        activity.setContentView(view)
        return view
    }

    /** The view was dropped: detached and handed to its definition. */
    fun dropView(name: String, view: View) {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        view(name).destroy(view)
    }

    /** Lets [millis] pass with the main looper running. */
    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            launchServices()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    fun launchServices() {
        val app = shadowOf(application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
    }

    fun service(name: String): Service? = services[name]?.get()

    fun close() {
        modules.forEach { it.onDestroy() }
        services.values.forEach { it.destroy() }
        services.clear()
    }
}
