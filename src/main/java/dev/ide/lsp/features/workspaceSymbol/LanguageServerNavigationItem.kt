/*
 * Turns workspace/symbol results into navigation items. search asks every server that supports the
 * request and streams each one's partial results and final answer into one channel, which is
 * drained into a list. navigate finds the symbol's range, taken from its location, resolved
 * through the server, or the start of the file, under modal progress, and then opens the file at
 * the matching offset in the server's position encoding.
 */
package dev.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.NavigationItem
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.ide.lsp.impl.PartialResultForwardLambda
import dev.ide.lsp.impl.ServerEntry
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.impl.RequestHandler
import dev.j_a.ide.lsp.impl.findFile
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer

/** A workspace symbol found by Go to Symbol; navigating to it opens its file at its range. */
internal class LanguageServerNavigationItem<T : LanguageServer>(
    val configuration: LanguageServerConfiguration<T>,
    val symbol: WorkspaceSymbol,
) : NavigationItem {
    override fun getName(): String = symbol.name

    /** Asks the server for the symbol's location, for a symbol that the server gave only with its URI. */
    suspend fun doResolveServerLocation(symbol: WorkspaceSymbol): Range {
        // The resolved symbol's range is used only when it now carries a full location; otherwise,
        // or with no answer, the start of the file is used.
        val location = configuration.sendRequestAsync { ResolveWorkspaceSymbolLocation(symbol)(it) }
        return location?.takeIf { it.isLeft }?.left?.range ?: Range(Position(0, 0), Position(0, 0))
    }

    /** The symbol's range, resolved first where the server gave only a URI and can resolve it. */
    suspend fun findRange(): Range = when {
        symbol.location.isLeft -> symbol.location.left.range
        configuration.isSupported(null, ServerFeatures.Workspace.symbolResolve, null) -> ResolveServerRange(this, symbol)()
        else -> Range(Position(0, 0), Position(0, 0))
    }

    override fun navigate(requestFocus: Boolean) {
        val project = configuration.project
        // Blocks the calling thread under a modal progress titled with the symbol's name while the
        // range is found.
        val range = runWithModalProgressBlocking(project, symbol.name) { findRange() }
        val uri = symbol.location.let { if (it.isLeft) it.left.uri else it.right.uri }
        // Stops silently when the URI maps to no file or the file has no document.
        val file = findFile(configuration.uriFromServer(uri)) ?: return
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        // The range start is converted to a document offset with the server's position encoding.
        val offset = configuration.positionEncoding.positionToOffset(document, range.start)
        FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), requestFocus)
    }

    companion object {
        /**
         * lsp4j's message Gson, used to turn JSON partial results and SymbolInformation values
         * into WorkspaceSymbol.
         */
        private val gson = MessageJsonHandler(emptyMap()).gson

        /**
         * The symbols matching [query] of every running server that supports workspace symbols. Each request carries a
         * partial-result token: the partial results and the final response go to one channel, closed at the end. Its
         * work-done token shows the server's progress, which ends when the search is cancelled.
         */
        suspend fun search(project: Project, query: String): List<LanguageServerNavigationItem<*>> =
            LanguageServerManager.getInstance(project)
                .findServerConfigurations { it.isSupported(null, ServerFeatures.Workspace.symbol, null) }
                .flatMap { configuration ->
                    search(configuration as ServerEntry, query).map { LanguageServerNavigationItem(configuration, it) }
                }

        private suspend fun search(configuration: ServerEntry, query: String): List<WorkspaceSymbol> {
            // The partial-result token and the work-done token are two successive values of the
            // session's sequence, so they differ.
            val token = configuration.session.workDoneSequence.next()
            val params = WorkspaceSymbolParams(query).apply {
                partialResultToken = token
                workDoneToken = configuration.session.workDoneSequence.next()
            }
            // Holds every value the request produces; only WorkspaceSymbol values are kept at the
            // end.
            val channel = Channel<Any?>(Channel.UNLIMITED)
            // The scope shares the server scope's job, so stopping the server cancels this search;
            // Unconfined starts its work on the caller's thread.
            val scope = CoroutineScope(configuration.serverScope.coroutineContext + Dispatchers.Unconfined)
            // Registers a handler under the partial-result token that parses JSON into
            // WorkspaceSymbol and sends it to the channel; it is removed again in the finally
            // block.
            configuration.serverSession.requestHandlers[token] =
                RequestHandler(scope, channel) { gson.fromJson(it, WorkspaceSymbol::class.java) }
            // Handles the final answer: null gives nothing, workspace symbols pass through, and
            // SymbolInformation is copied into WorkspaceSymbol through a JSON round trip of
            // matching fields. Closing the channel afterwards is what ends toList below.
            val request: suspend (PartialResultParams) -> Any? = {
                val result = configuration.server.workspaceService.symbol(it as WorkspaceSymbolParams)
                val symbols = when {
                    result == null -> emptyList()
                    result.isRight -> result.right
                    else -> result.left.map { information ->
                        gson.fromJson(gson.toJsonTree(information), WorkspaceSymbol::class.java)
                    }
                }
                symbols.forEach { symbol -> channel.send(symbol) }
                channel.close()
            }
            // At run time a one-parameter suspend lambda is a two-argument function of that
            // parameter and a Continuation, the form PartialResultForwardLambda takes.
            @Suppress("UNCHECKED_CAST")
            val function = request as Function2<PartialResultParams, Continuation<*>, Any?>
            val forward = PartialResultForwardLambda(function, params, channel, null)
            @Suppress("UNCHECKED_CAST")
            val job = scope.launch(block = forward as suspend CoroutineScope.() -> Unit)
            // toList suspends until the channel is closed. Whether the search completes, fails or
            // is cancelled, the request job is cancelled and the handler unregistered, so the
            // token is not left registered.
            try {
                return channel.toList().filterIsInstance<WorkspaceSymbol>()
            } finally {
                job.cancel()
                configuration.serverSession.requestHandlers.remove(token)
            }
        }
    }
}
