package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.LanguageSyntaxSupport
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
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

    open val clientConfiguration = ClientConfiguration()
    open val serverSupport = ServerSupport(Logger.getInstance("#dev.j_a.ide.lsp.$id"))
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFolders()

    override fun toString() = id

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<LanguageServerDescriptor<*>>("dev.j_a.ide.lsp.languageServer")
    }
}

class ServerSupport(val logger: Logger)

open class ClientCustomization {
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport = LanguageSyntaxSupport()
}

open class WorkspaceFolders {
    /** The project's base folder. */
    open fun findWorkspaceFolders(project: Project): List<VirtualFile> =
        listOfNotNull(LocalFileSystem.getInstance().findFileByPath(project.basePath))
}

/** The settings that the server asks for with `workspace/configuration`, as one JSON object. */
open class ClientConfiguration(settings: JsonObject = JsonObject()) {
    private val listeners = CopyOnWriteArrayList<(Any) -> Unit>()

    /** Setting new settings tells the listeners. */
    var settings: JsonObject = settings
        set(value) {
            field = value
            listeners.forEach { it(value) }
        }

    fun addConfigurationListener(parentDisposable: Disposable, listener: (Any) -> Unit) {
        listeners += listener
        Disposer.register(parentDisposable) { listeners -= listener }
    }

    /** The value at the item's dotted section, all settings where it has none. */
    open fun getConfigurationValue(item: ConfigurationItem): Any? =
        item.section?.split('.')?.fold<String, JsonElement?>(settings) { value, key -> (value as? JsonObject)?.get(key) } ?: settings.takeIf { item.section == null }
}

interface LanguageServerLogMessageListener {
    fun logMessage(params: MessageParams) {}

    fun logTraceMessage(params: LogTraceParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("Language server log", LanguageServerLogMessageListener::class.java)
    }
}
