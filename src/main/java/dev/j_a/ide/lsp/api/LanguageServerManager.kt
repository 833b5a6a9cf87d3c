/*
 * Gives features access to the running servers of a project. Callers filter them with a predicate,
 * and `{ true }` returns all of them.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project

/** Starts the language servers that the project's open files need, and stops them with the project. */
interface LanguageServerManager {
    /** The configurations of the running servers that match [predicate]. */
    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    companion object {
        // The manager is a project service, so each project has its own.
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}
