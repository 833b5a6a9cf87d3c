/*
 * Wraps a server's call hierarchy item. Two wrappers are equal when their server ids and items are
 * equal, and hashing the item alone stays consistent with that.
 */
package dev.lsp.features.hierarchy.callHierarchy.tree

import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import org.eclipse.lsp4j.CallHierarchyItem

/** A call hierarchy item of the server with id [configurationId]. */
class CallHierarchyItemAdapter(override val configurationId: String, val item: CallHierarchyItem) : LanguageServerHierarchyItem {
    override val name: String get() = item.name

    override fun equals(other: Any?) =
        other is CallHierarchyItemAdapter && other.configurationId == configurationId && other.item == item

    override fun hashCode() = item.hashCode()
}
