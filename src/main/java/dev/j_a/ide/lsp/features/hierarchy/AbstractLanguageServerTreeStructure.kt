/*
 * Builds hierarchy tree children by asking the language server. Each node's descriptor carries a
 * server item, and its children become non-base descriptors.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import kotlinx.coroutines.runBlocking

/** A hierarchy tree whose children the language server gives, through [loadChildren]. */
abstract class AbstractLanguageServerTreeStructure(
    project: Project,
    protected val configuration: LanguageServerConfiguration<*>,
    adapter: LanguageServerCallHierarchySupport,
    baseNodeDescriptor: LanguageServerHierarchyNodeDescriptor,
) : HierarchyTreeStructure(project, baseNodeDescriptor) {
    protected abstract suspend fun loadChildren(hierarchyItem: LanguageServerHierarchyItem): Set<LanguageServerHierarchyItem>

    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any> {
        // runBlocking holds the calling thread until the server answers. The cast needs every
        // node, the base included, to be a server node descriptor, and this holds because children
        // are built as such below.
        val children = runBlocking { loadChildren((descriptor as LanguageServerHierarchyNodeDescriptor).item) }
        // The Set from loadChildren has already dropped items that compare equal, so each item
        // appears once under a parent.
        return children.map { LanguageServerHierarchyNodeDescriptor(myProject, descriptor, it, false) }.toTypedArray()
    }
}
