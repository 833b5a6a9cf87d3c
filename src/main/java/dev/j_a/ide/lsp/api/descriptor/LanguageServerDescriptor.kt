/*
 * Describes one language server through abstract file checks and a command line, with defaults for
 * the rest. Instances are registered at EP_NAME, and ServerStateCollector reads them from there to
 * decide which servers to start.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.services.LanguageServer

/** Describes a language server: which files it serves, how to start it, and how the client talks to it. */
abstract class LanguageServerDescriptor<T : LanguageServer>(val id: String) {
    /** Whether the server serves [file]. */
    abstract fun isSupported(file: VirtualFile): Boolean

    /** The language identifier that the server knows [file] by. */
    abstract fun getLanguageId(file: VirtualFile): String

    /** The command line that starts the server, which then speaks LSP on its standard input and output. */
    abstract fun createCommandLine(project: Project): List<String>

    /** The `initializationOptions` of the server's `initialize` request. */
    open val initializationOptions: Any? = null

    /**
     * These defaults are open, so a subclass can replace any of them with its own settings,
     * logging, customization or folders.
     */
    open val clientConfiguration = ClientConfiguration()
    /**
     * The logger category carries the descriptor's id, giving each server its own log category.
     */
    open val serverSupport = ServerSupport(Logger.getInstance("#dev.j_a.ide.lsp.$id"))
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFolders()

    /**
     * Logging and messages that format a descriptor show only its id.
     */
    override fun toString() = id

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<LanguageServerDescriptor<*>>("dev.j_a.ide.lsp.languageServer")
    }
}
