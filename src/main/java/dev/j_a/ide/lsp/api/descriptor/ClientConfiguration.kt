/*
 * Holds the client's settings as a JSON object, notifies listeners when the settings are replaced,
 * and answers workspace/configuration items by walking dotted section names.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.lsp4j.ConfigurationItem

/** The settings that the server asks for with `workspace/configuration`, as one JSON object. */
open class ClientConfiguration(settings: JsonObject = JsonObject()) {
    /**
     * Listeners live in a copy-on-write list, so removing one during a notification does not break
     * the iteration.
     */
    private val listeners = CopyOnWriteArrayList<(Any) -> Unit>()

    /** Setting new settings tells the listeners. */
    var settings: JsonObject = settings
        set(value) {
            field = value
            // Listeners are called synchronously on every assignment, even when the new object
            // equals the old one.
            listeners.forEach { it(value) }
        }

    fun addConfigurationListener(parentDisposable: Disposable, listener: (Any) -> Unit) {
        listeners += listener
        // The listener is removed when parentDisposable is disposed.
        Disposer.register(parentDisposable) { listeners -= listener }
    }

    /** The value at the item's dotted section, all settings where it has none. */
    open fun getConfigurationValue(item: ConfigurationItem): Any? =
        item.section?.split('.')?.fold<String, JsonElement?>(settings) { value, key -> (value as? JsonObject)?.get(key) }
            ?: settings.takeIf { item.section == null }
}
