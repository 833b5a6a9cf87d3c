/*
 * Builds the caller side of a call hierarchy: for each expanded item, asks the language server for
 * its incoming calls and makes each calling item a child, mirroring the callee tree.
 */
package dev.lsp.features.hierarchy.callHierarchy.tree

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.features.hierarchy.AbstractLanguageServerTreeStructure
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor

import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams

import java.util.LinkedHashSet

class CallerTreeStructure(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    adapter: LanguageServerCallHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : AbstractLanguageServerTreeStructure(project, configuration, adapter, baseNodeDescriptor) {
    override suspend fun loadChildren(hierarchyItem: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem> {
        // Throws for items not created as CallHierarchyItemAdapter; the smart-cast then allows
        // reading the wrapped item below.
        hierarchyItem as CallHierarchyItemAdapter
        val callers = this.configuration.sendRequestAsync {
            it.textDocumentService.callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams(hierarchyItem.item))
        }
        // Children come from each call's from field; a null result gives an empty set, and equal
        // callers appear once in server order.
        return callers?.mapTo(LinkedHashSet(callers.size)) { CallHierarchyItemAdapter(configuration.id, it.from) } ?: emptySet()
    }
}
