/*
 * Stand-in for Expo's module runtime. A Module declares itself with ModuleDefinition { … }; the host
 * (on a device Expo, here the example or a test) sets the module's AppContext, fires OnCreate and
 * OnDestroy, calls its functions by name with JS-shaped arguments and creates its view, as Expo does.
 */
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.content.Context
import android.view.View as AndroidView
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

abstract class Module {
  /** Set by the host when it creates the module, before it reads the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(this, name, body)
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()

/** A function JS can call; an async one may suspend, and the caller waits for its result. */
class FunctionDefinition(val name: String, val arity: Int, private val body: suspend (List<Any?>) -> Any?) {
  fun call(args: List<Any?>): Any? {
    require(args.size == arity) { "$name takes $arity arguments, not ${args.size}" }
    return runBlocking { body(args) }
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val functions: Map<String, FunctionDefinition>,
  val view: ViewDefinition<*>?,
) {
  fun call(function: String, args: List<Any?>): Any? =
    (functions[function] ?: throw IllegalArgumentException("$name has no function $function")).call(args)
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val functions = linkedMapOf<String, FunctionDefinition>()
  private var view: ViewDefinition<*>? = null

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun AsyncFunction(name: String, body: suspend () -> Any?) = add(name, 0) { body() }
  inline fun <reified P0> AsyncFunction(name: String, noinline body: suspend (P0) -> Any?) =
    add(name, 1) { body(arg(it, 0)) }
  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: suspend (P0, P1) -> Any?) =
    add(name, 2) { body(arg(it, 0), arg(it, 1)) }

  fun Function(name: String, body: () -> Any?) = add(name, 0) { body() }
  inline fun <reified P0> Function(name: String, noinline body: (P0) -> Any?) = add(name, 1) { body(arg(it, 0)) }

  fun <T : AndroidView> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  @PublishedApi
  internal fun add(name: String, arity: Int, body: suspend (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, arity, body)
  }

  fun build() = ModuleDefinitionData(name, events.toList(), onCreate, onDestroy, functions.toMap(), view)
}

/** A JS argument as the declared type, or a readable error. */
@PublishedApi
internal inline fun <reified T> arg(args: List<Any?>, index: Int): T = args[index] as? T
  ?: if (args[index] == null && null is T) null as T
  else throw IllegalArgumentException("Argument ${index + 1} is not a ${T::class.simpleName}: ${args[index]}")

class ViewDefinitionBuilder<T : AndroidView>(private val viewClass: KClass<T>) {
  private var name = viewClass.simpleName.orEmpty()
  private val events = mutableListOf<String>()
  @PublishedApi internal val props = linkedMapOf<String, (T, Any?) -> Unit>()
  private var onViewDestroys: (T) -> Unit = {}

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view, arg(listOf(value), 0)) }
  }
  fun OnViewDestroys(body: (T) -> Unit) { onViewDestroys = body }

  fun build() = ViewDefinition(viewClass, name, events.toList(), props.toMap(), onViewDestroys)
}

class ViewDefinition<T : AndroidView>(
  val viewClass: KClass<T>,
  val name: String,
  val events: List<String>,
  private val props: Map<String, (T, Any?) -> Unit>,
  private val onViewDestroys: (T) -> Unit,
) {
  /** Creates the view as Expo does, through its (Context, AppContext) constructor. */
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: AndroidView, prop: String, value: Any?) =
    (props[prop] ?: throw IllegalArgumentException("$name has no prop $prop"))(viewClass.java.cast(view), value)

  /** The view was dropped from the screen. */
  fun destroy(view: AndroidView) = onViewDestroys(viewClass.java.cast(view))
}
