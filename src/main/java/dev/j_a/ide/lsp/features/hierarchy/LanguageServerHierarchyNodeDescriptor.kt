/*
 * Shows a server hierarchy item in a hierarchy tree, passing it as the node's element and using
 * its name as the node's text.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem

class LanguageServerHierarchyNodeDescriptor(
    project: Project,
    parentDescriptor: HierarchyNodeDescriptor?,
    val item: LanguageServerHierarchyItem,
    isBase: Boolean,
) : HierarchyNodeDescriptor(project, parentDescriptor, item, isBase) {
    override fun toString() = item.name
}
