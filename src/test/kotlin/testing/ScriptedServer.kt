/*
 * Runs as its own process, started by main over standard input and output, and plays back a
 * script. initialize stores the options that every later answer and the symbol progress behaviour
 * read, so anything asked before initialize meets an empty script. Notifications are appended to
 * one JSON array under a lock on that array, and the received command copies it under the same
 * lock.
 */
package testing

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * A language server for the tests, for what no real server does on demand. It answers each request with the value
 * that its initialization options hold under the request's method (an object with `code` and `message` under
 * `error` fails it), records the notifications it receives, and serves three commands: `request` and `notify`
 * send the client a message (method, params) and give back its reply; `received` lists what it recorded. Command
 * results are JSON text.
 */
@Suppress("UNCHECKED_CAST")
class ScriptedServer : LanguageServer, TextDocumentService, WorkspaceService {
    lateinit var client: Endpoint
    private val gson = MessageJsonHandler(emptyMap()).gson
    /**
     * Empty until initialize replaces it, so an early request is answered with null.
     */
    private var options = JsonObject()
    private val received = JsonArray()

    /**
     * Passes the stored value on unchanged through an unchecked cast, and a method missing from
     * the script gets a null result. Only an object holding an error object fails: {"error":
     * {"code": -32803, "message": "no"}} fails the future with a ResponseErrorException carrying
     * code -32803 and message no. An error entry that is not an object throws
     * IllegalStateException here instead.
     */
    private fun <T> answer(method: String): CompletableFuture<T> {
        val value = options[method]
        val error = (value as? JsonObject)?.get("error")?.asJsonObject
            ?: return CompletableFuture.completedFuture(value as T)
        val response = ResponseError(error["code"].asInt, error["message"].asString, null)
        return CompletableFuture.failedFuture(ResponseErrorException(response))
    }

    /**
     * Params become a JSON tree at once, using lsp4j's Gson, so the array already holds what
     * received later returns as text.
     */
    private fun record(method: String, params: Any) = synchronized(received) {
        received.add(JsonObject().apply { addProperty("method", method); add("params", gson.toJsonTree(params)) })
    }

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        options = params.initializationOptions as JsonObject
        // A script without capabilities gives null here, because Gson returns null for a null
        // element.
        val capabilities = gson.fromJson(options["capabilities"], ServerCapabilities::class.java)
        return CompletableFuture.completedFuture(InitializeResult(capabilities))
    }

    override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)
    override fun exit() = System.exit(0)
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this
    override fun cancelProgress(params: WorkDoneProgressCancelParams) = record("window/workDoneProgress/cancel", params)

    override fun didOpen(params: DidOpenTextDocumentParams) = record("textDocument/didOpen", params)
    override fun didChange(params: DidChangeTextDocumentParams) = record("textDocument/didChange", params)
    override fun didClose(params: DidCloseTextDocumentParams) = record("textDocument/didClose", params)
    override fun didSave(params: DidSaveTextDocumentParams) = record("textDocument/didSave", params)
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) = record("workspace/didChangeConfiguration", params)
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = record("workspace/didChangeWatchedFiles", params)

    override fun prepareRename(
        params: PrepareRenameParams,
    ): CompletableFuture<Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>> = answer("textDocument/prepareRename")
    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> = answer("textDocument/rename")
    override fun prepareCallHierarchy(params: CallHierarchyPrepareParams): CompletableFuture<List<CallHierarchyItem>> =
        answer("textDocument/prepareCallHierarchy")
    override fun callHierarchyIncomingCalls(
        params: CallHierarchyIncomingCallsParams,
    ): CompletableFuture<List<CallHierarchyIncomingCall>> = answer("callHierarchy/incomingCalls")
    override fun documentSymbol(
        params: DocumentSymbolParams,
    ): CompletableFuture<List<Either<SymbolInformation, DocumentSymbol>>> = answer("textDocument/documentSymbol")
    override fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol): CompletableFuture<WorkspaceSymbol> =
        answer("workspaceSymbol/resolve")

    /**
     * Sends the partial results that the options hold under `partialResults` before answering; with a `progress` title,
     * begins a progress on the request's work-done token instead and never answers.
     */
    override fun symbol(
        params: WorkspaceSymbolParams,
    ): CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
        options["progress"]?.let {
            val begin = WorkDoneProgressBegin().apply { title = it.asString }
            client.notify("$/progress", ProgressParams(params.workDoneToken, Either.forLeft(begin)))
            // This future is never completed, so the request stays unanswered, and partial results
            // and the answer are skipped.
            return CompletableFuture()
        }
        options["partialResults"]?.asJsonArray?.forEach {
            // Each element goes out raw, as the right side of the progress value, in array order
            // and before the answer. For example, two elements give two $/progress notifications
            // on the partial result token, followed by the answer stored under workspace/symbol.
            client.notify("$/progress", ProgressParams(params.partialResultToken, Either.forRight(it)))
        }
        return answer("workspace/symbol")
    }

    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any> {
        // Both request and notify read the method name from the first argument with asString and
        // throw when it is absent; the second argument, the params, may be missing and is then
        // sent as null.
        val arguments = params.arguments.orEmpty().map { it as JsonElement }
        // Any command other than request and notify lists the recordings, so received is never
        // matched by name; every result, including the client's reply to request, is turned back
        // into JSON text.
        return when (params.command) {
            "request" -> client.request(arguments[0].asString, arguments.getOrNull(1))
            "notify" -> CompletableFuture.completedFuture(client.notify(arguments[0].asString, arguments.getOrNull(1)))
            else -> CompletableFuture.completedFuture(synchronized(received) { received.deepCopy() })
        }.thenApply { gson.toJson(it) }
    }
}

fun main() {
    val server = ScriptedServer()
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    // client is set before startListening, so no incoming message finds it unset; get() then
    // blocks until the input stream closes.
    server.client = launcher.remoteEndpoint
    launcher.startListening().get()
}
