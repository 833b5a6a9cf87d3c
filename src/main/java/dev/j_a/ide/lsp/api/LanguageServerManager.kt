package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/** Starts the language servers that the project's open files need, and stops them with the project. */
interface LanguageServerManager {
    /** The configurations of the running servers that match [predicate]. */
    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
    }
}

interface LanguageServerManagerListener {
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, cause: Throwable) {}

    companion object {
        @JvmField
        val TOPIC = Topic("Language server manager", LanguageServerManagerListener::class.java)
    }
}
