// Stand-in for the IntelliJ Platform: the tree structure of a hierarchy view and its node descriptors.
package com.intellij.ide.hierarchy

import com.intellij.openapi.project.Project

open class HierarchyNodeDescriptor(project: Project, parentDescriptor: HierarchyNodeDescriptor?, element: Any, isBase: Boolean)

/**
 * Ignores baseDescriptor, which the platform keeps for the root.
 */
abstract class HierarchyTreeStructure(protected val myProject: Project, baseDescriptor: HierarchyNodeDescriptor) {
    protected abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any>

    fun getChildElements(element: Any): Array<Any> = buildChildren(element as HierarchyNodeDescriptor)
}
