/*
 * Defines the view that features have of a running server. They check isSupported before sending a
 * request, send through sendRequest or sendRequestAsync, and convert document URIs in both
 * directions.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/** A running language server, as the features of the library see it. */
interface LanguageServerConfiguration<T : LanguageServer> {
    val project: Project
    val id: String
    /**
     * The descriptor that this server was started from, which decides the files it serves and its
     * language ids.
     */
    val descriptor: LanguageServerDescriptor<T>

    /** Disposed when the server stops. */
    val disposable: Disposable
    val logger: Logger
    /**
     * This may be null when the server has given no information about itself.
     */
    val serverInfo: ServerInfo?

    /** The position encoding negotiated with the server. */
    val positionEncoding: PositionEncoding

    /**
     * Whether the server supports [serverFeature] for [file], by its static capabilities or by a registration
     * whose document selector matches the file, and the client advertised [clientFeature].
     */
    fun isSupported(file: VirtualFile?, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean

    /** Sends a request or notification without waiting for its result. */
    fun sendRequest(block: suspend (SuspendingLanguageServer<T>) -> Unit)

    /**
     * Suspends until the block has finished against the server, and returns the block's result.
     */
    suspend fun <R> sendRequestAsync(block: suspend (SuspendingLanguageServer<T>) -> R): R

    /**
     * The URI of a client file, as it is sent to the server.
     */
    fun uriFromClient(file: VirtualFile): DocumentUri

    /**
     * The reverse of uriFromClient, for URIs that arrive from the server.
     */
    fun uriFromServer(uri: String): DocumentUri
}
