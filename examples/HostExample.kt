/*
 * The start: plays the JS app and Android around the real classes, with the portal and printer
 * stand-ins running beside it (see README). It launches MainActivity, lets the stand-in host create
 * the modules named in expo-module.config.json, prints every event, then runs the JS calls in the
 * file named by -Dcalls, one a line: `function [json args]`, `view Name {json props}` or
 * `wait seconds`. Not part of the normal test run.
 */
package example

import inc.maple.device.MainActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.AndroidKeyStoreStandIn
import standin.Host

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = Host(activity) { sender, name, body -> println("  event ${sender.javaClass.simpleName}.$name ${toJson(body)}") }
        println("MainActivity is up; modules: ${host.modules.joinToString { it.name }}")
        val calls = File(System.getProperty("calls") ?: error("Name the calls file with -Dcalls=..."))
        for (line in calls.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val words = line.split(Regex("\\s+"), 2)
            val rest = words.getOrElse(1) { "" }
            try {
                when (words[0]) {
                    "wait" -> host.runFor((rest.toDouble() * 1000).toLong())
                    "view" -> {
                        val (name, props) = rest.split(Regex("\\s+"), 2)
                        @Suppress("UNCHECKED_CAST")
                        host.createView(name, fromJson(JSONObject(props)) as Map<String, Any?>)
                        host.runFor(500)
                    }
                    else -> {
                        val args = fromJson(JSONArray(rest.ifEmpty { "[]" })) as List<*>
                        println("< ${toJson(host.call(words[0], *args.toTypedArray()))}")
                    }
                }
            } catch (e: Exception) {
                println("! ${e.message}")
            }
        }
        host.close()
    }

    /** As values arrive from JS: objects as maps, arrays as lists, numbers as Double. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is Number -> value.toDouble()
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): String = when (value) {
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}
