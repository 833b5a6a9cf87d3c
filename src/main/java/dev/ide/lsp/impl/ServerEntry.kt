/*
 * Wraps one started server and its session as the LanguageServerConfiguration that features use.
 * Capabilities live in the session's store. The store holds defaults until initialized() copies in
 * the result of the initialize request, and serverInfo is null until then. File-watcher
 * registrations that reach the store are forwarded to the entry's Synchronizer. Requests run on
 * the session's server scope, so they are cancelled with it.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.documentSynchronization.RegisterFileWatchers
import dev.ide.lsp.features.documentSynchronization.Synchronizer
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.impl.LanguageServerSession
import dev.j_a.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.impl.UriProviderImpl
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** A running server: its process, its session and what it told the client when it was initialized. */
internal class ServerEntry(
    override val project: Project,
    override val descriptor: LanguageServerDescriptor<LanguageServer>,
    val process: Process,
    val session: LanguageServerSession,
    val serverSession: ServerSession<LanguageServer>,
    private val clientCapabilities: ClientCapabilities,
) : LanguageServerConfiguration<LanguageServer> {
    private val uriProvider = UriProviderImpl()
    /**
     * The cast throws ClassCastException when the session uses another store implementation,
     * because this entry sets that store's fields directly.
     */
    private val store = session.getCapabilitiesStore() as ServerCapabilitiesStoreImpl
    private var initializeResult: InitializeResult? = null

    override val id: String get() = descriptor.id
    override val disposable = Disposer.newDisposable()
    override val logger get() = descriptor.serverSupport.logger
    override val serverInfo: ServerInfo? get() = initializeResult?.serverInfo
    /**
     * This is read from the current capabilities on each access, so it reflects the server's
     * choice only after initialized() has run.
     */
    override val positionEncoding get() = PositionEncoding.of(capabilities.positionEncoding)

    val capabilities get() = store.capabilities
    val server = serverSession.server as SuspendingIdeLanguageServer
    val serverScope get() = serverSession.serverScope
    val synchronizer = Synchronizer(this)

    init {
        // Each change to the watched-files registrations passes the merged watcher options,
        // together with this entry, to RegisterFileWatchers on the synchronizer.
        store.fileWatchersListener = { synchronizer.RegisterFileWatchers(this, it) }
    }

    /**
     * Call this with the server's initialize response. It replaces the stored capabilities
     * wholesale rather than merging them.
     */
    fun initialized(result: InitializeResult) {
        initializeResult = result
        store.capabilities = result.capabilities
    }

    /**
     * All three checks must pass. A null file skips the descriptor check and gives the store a
     * null language id, so only the server's support for the feature decides. A null clientFeature
     * skips the client check.
     */
    override fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?) =
        (file == null || descriptor.isSupported(file)) && (clientFeature == null || clientCapabilities.contains(clientFeature)) &&
            store.isSupported(file, file?.let { descriptor.getLanguageId(it) }, serverFeature)

    override fun sendRequest(block: suspend (SuspendingLanguageServer<LanguageServer>) -> Unit) {
        // The request is fired without waiting: the launched coroutine belongs to the server scope
        // and is cancelled when that scope is.
        serverScope.launch { sendRequestAsync(block) }
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <R> sendRequestAsync(block: suspend (SuspendingLanguageServer<LanguageServer>) -> R): R =
        ServerActionLambda(block, this)() as R

    override fun uriFromClient(file: VirtualFile) = uriProvider.fromClient(file)

    override fun uriFromServer(uri: String) = uriProvider.fromServer(uri)
}
