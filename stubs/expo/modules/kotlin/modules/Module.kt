/*
 * Stand-in for Expo's native module API (part of the Expo runtime, not of this project): the
 * definition DSL that ConvoyCarModule uses, and [JavaScriptModule], which plays the JavaScript side:
 * it creates a module, calls its functions by name and receives the events it sends.
 */
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinitionData

  internal var eventSink: ((String, Map<String, Any?>) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>) {
    eventSink?.invoke(name, body)
  }
}

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val onCreate: List<() -> Unit>,
    val onDestroy: List<() -> Unit>,
    val functions: Map<String, (List<Any?>) -> Any?>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = ArrayList<String>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()
  val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events.addAll(names) }
  fun OnCreate(body: () -> Unit) { onCreate.add(body) }
  fun OnDestroy(body: () -> Unit) { onDestroy.add(body) }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) {
    functions[name] = { body() }
  }

  /** Lower in overload resolution, so that a lambda without parameters picks the one above. */
  @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun build() = ModuleDefinitionData(name, events.toList(), onCreate.toList(), onDestroy.toList(), functions.toMap())
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

/** The JavaScript side of one module: only the events the module declared reach [onEvent]. */
class JavaScriptModule(private val module: Module, onEvent: (String, Map<String, Any?>) -> Unit) {
  val definition = module.definition()

  init {
    module.eventSink = { name, body -> if (name in definition.events) onEvent(name, body) }
    definition.onCreate.forEach { it() }
  }

  fun call(function: String, vararg args: Any?): Any? = definition.functions.getValue(function)(args.toList())

  fun destroy() {
    definition.onDestroy.forEach { it() }
    module.eventSink = null
  }
}
