/*
 * Acts as the client end of a language-server connection: it receives server-initiated requests
 * and notifications and turns them into IDE actions such as applying workspace edits, publishing
 * diagnostics, showing messages and dialogs, opening documents, and routing progress. Setup
 * happens in two steps: initSession supplies the server session and creates the capability store,
 * and configure supplies the configuration and starts forwarding client configuration changes to
 * the server. Many handlers read these lateinit fields, so both steps must run before the server
 * sends traffic. The handlers then publish to the project's message bus or hand work to the
 * progress router. The set of managed document URIs is shared across threads.
 */
package dev.j_a.ide.lsp.impl

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import dev.ide.lsp.impl.workspaceEditRefresh
import dev.j_a.ide.lsp.ProgressRouter
import dev.j_a.ide.lsp.ServerCapabilitiesStoreImpl
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/** Client-side implementation of [IdeLanguageClient]. */
internal open class LanguageServerSession(
    private val project: Project,
    val descriptor: LanguageServerDescriptor<*>,

    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, CancellationListener {

    /** Session must be set to make requests/notifications on this client. */
    private lateinit var session: ServerSession<out LanguageServer>

    /**
     * Assigned only by configure. applyEdit, publishDiagnostics, showMessage and
     * showMessageRequest check isInitialized first. manage, showDocument and workspaceFolders read
     * it directly and throw UninitializedPropertyAccessException if configure has not run yet.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>

    /**
     * Holds the clientUri strings of documents this client manages, so two DocumentUri objects
     * with equal clientUri count as the same document. The copy-on-write set allows lock-free
     * reads from any thread, suiting frequent isManaged checks and rare changes, and it silently
     * ignores duplicates.
     */
    private val managedUris = CopyOnWriteArraySet<String>()

    /**
     * Created by initSession from its Gson and URI provider. The server's dynamic register and
     * unregister calls update this store.
     */
    private lateinit var capabilitiesStore: ServerCapabilitiesStore

    /**
     * When a progress is cancelled on the IDE side, the router calls back with that progress's
     * token, and the token is forwarded to the server through cancelServerProgress.
     */
    private val progressRouter = ProgressRouter(project) { token: Either<String, Int> ->
        cancelServerProgress(token)
    }

    /**
     * Throws UninitializedPropertyAccessException when called before initSession has created the
     * store.
     */
    fun getCapabilitiesStore(): ServerCapabilitiesStore {
        return capabilitiesStore
    }

    /**
     * Only logs an error when the feature was not advertised in the client capabilities sent to
     * the server. The caller carries on and still handles the message.
     */
    private fun requireFeature(feature: ClientFeature) {
        if (!this.clientCapabilities.contains(feature)) {
            LOG.error(decodeString(-13025, 589) + feature)
        }
    }

    /**
     * Must be called before any handler that talks to the server or uses capabilities. Each call
     * replaces the capability store, so registrations held by an earlier store are discarded.
     */
    fun initSession(session: ServerSession<out LanguageServer>, gson: Gson, uriProvider: UriProviderImpl) {
        this.session = session
        capabilitiesStore = ServerCapabilitiesStoreImpl(gson, uriProvider)
    }

    /**
     * The listener is bound to the configuration's disposable and stops firing once that
     * disposable is disposed. Each change is forwarded only when both the server and the client
     * support workspace/didChangeConfiguration. The changed settings object is sent as the
     * notification's settings.
     */
    fun configure(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
        val providedClientConfiguration = this.descriptor.clientConfiguration
        providedClientConfiguration.addConfigurationListener(
            this.configuration.disposable
        ) { change ->
            if (!this.configuration.isSupported(
                    null,
                    ServerFeatures.Workspace.didChangeConfiguration,
                    ClientFeatures.Workspace.didChangeConfiguration
                )
            ) return@addConfigurationListener

            // Reached only after both the server-side and client-side checks have passed.
            configuration.logger.debug(decodeString(-13026, 31572))
            this.configuration.sendRequest {
                it.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(change))
            }
        }
    }

    /**
     * CancellationException is rethrown so that coroutine cancellation keeps propagating. Any
     * other failure during disposal is only logged as a warning, so callers that dispose the
     * session are not interrupted.
     */
    fun disposeProgress() {
        try {
            progressRouter.dispose()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Log failures without propagating them
            Logger.getInstance(RunSafely::class.java)
                .warn(decodeString(-13035, 15999), e)
        }
    }

    /**
     * If initSession has not run there is no session to reach the server, so the cancel is dropped
     * with a warning. Otherwise the cancel is launched in the server scope, and the caller, the
     * router's callback, is never blocked. The block's null is the value returned from
     * withReadyService.
     */
    private fun cancelServerProgress(token: Either<String, Int>) {
        if (!this::session.isInitialized) {
            LOG.warn(decodeString(-13028, -16509) + token)
            return
        }

        session.serverScope.launch {
            session.withReadyService {
                cancelWorkDoneProgress(token)
                null
            }
        }
    }

    /**
     * Compares by clientUri string only, matching how manage and unmanage store entries.
     */
    override fun isManaged(uri: DocumentUri): Boolean {
        return managedUris.contains(uri.clientUri)
    }

    /**
     * Converts the file to a client URI through the configuration, so configure must have run.
     * Returns false when the file was already managed.
     */
    override fun manage(file: VirtualFile): Boolean {
        val uri = configuration.uriFromClient(file)
        return managedUris.add(uri.clientUri)
    }

    /**
     * Returns false and logs a warning when the URI was not managed, for example after a second
     * unmanage of the same document.
     */
    override fun unmanage(uri: DocumentUri): Boolean {
        val removed = managedUris.remove(uri.clientUri)
        if (!removed) {
            LOG.warn(decodeString(-13032, -18938) + uri)
        }
        return removed
    }

    /**
     * Hands the cancellation to the progress router, which is responsible for the progress shown
     * for that token.
     */
    override fun requestCancelled(token: Either<String, Int>) {
        LOG.debug(decodeString(-13029, -837) + token)
        progressRouter.cancel(token)
    }

    /**
     * Registrations are applied one by one in the order the server listed them.
     */
    override suspend fun registerCapability(params: RegistrationParams) {
        params.registrations.forEach { getCapabilitiesStore().register(it) }
    }

    override suspend fun unregisterCapability(params: UnregistrationParams) {
        params.unregisterations.forEach { getCapabilitiesStore().unregister(it) }
    }

    /**
     * The edit runs as one write command, using the server's label or a bundled fallback. Only
     * WorkspaceEditException is turned into a failed response; other exceptions propagate to the
     * caller. After success, all documents are committed on the EDT so the PSI reflects the edit
     * before workspaceEditRefresh runs, and only then does the server receive applied = true.
     */
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!this::configuration.isInitialized) {
            LOG.error(decodeString(-13033, -7439))
            return ApplyWorkspaceEditResponse(false)
        }

        // Run as a write command
        try {
            writeCommandAction(
                project,
                params.label ?: LanguageServerMessageBundle.i18n(decodeString(-13030, 31858))
            ) { WorkspaceEditApplier.applyWorkspaceEdit(configuration, params.edit) }
        } catch (e: WorkspaceEditException) {
            WorkspaceEditApplier.handleError(null, e)
            return ApplyWorkspaceEditResponse(false)
        }

        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        workspaceEditRefresh(this)

        return ApplyWorkspaceEditResponse(true)
    }

    /**
     * Telemetry events from the server are accepted and ignored.
     */
    override fun telemetryEvent(event: Any?) {
    }

    /**
     * Without a configuration the diagnostics cannot be tied to a server, so they are logged as an
     * error and dropped. The sync publisher calls subscribers on this thread, in turn.
     */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!this::configuration.isInitialized) {
            LOG.error(decodeString(-13047, 3995))
            return
        }

        val messageBus = project.messageBus
        val listener: LanguageServerPushDiagnosticsListener = messageBus.syncPublisher<LanguageServerPushDiagnosticsListener>(
            LanguageServerPushDiagnosticsListener.TOPIC
        )

        // The finally block ensures afterReceivedPushDiagnostics runs even if a listener or the
        // editor refresh throws, so subscribers always receive a matching end call.
        try {
            // Send diagnostics data to listeners
            listener.receivedPushDiagnostics(this.configuration, params)

            // Refresh Editor view for changes
            refreshEditor(
                LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
                this.configuration.uriFromServer(params.uri)
            )
        } finally {
            listener.afterReceivedPushDiagnostics(this.configuration, params)
        }
    }

    /**
     * The message is always logged at debug level. Then the descriptor's window support picks how
     * to display it; Suppressed means nothing is shown.
     */
    override suspend fun showMessage(params: MessageParams) {
        val logger = descriptor.serverSupport.logger
        val messageType = params.type
        val message = params.message
        logger.debug(decodeString(-13031, 15446) + messageType + decodeString(-13040, -9206) + message)

        // Display message based on configuration
        val displaySupport = descriptor.clientCustomization.windowUserInterfaceSupport
        val displayType: ClientWindowUserInterfaceSupport.MessageDisplayType = displaySupport.getMessageType(params)
        if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return

        // The server's own name is used when it reported one, otherwise a bundled fallback is
        // used; this also covers showMessage arriving before configure.
        val serverName = (if (this::configuration.isInitialized) this.configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-13039, 2340))

        // Showing UI requires the EDT, so the coroutine switches there and suspends until the
        // message is shown.
        withContext(Dispatchers.EDT) {
            displaySupport.showMessage(project, params, displayType, serverName, iconFor(params.type))
        }
    }

    /**
     * Returning null tells the server that no action was chosen. In unit-test mode this happens
     * without showing a dialog.
     */
    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        // Skip if we are in test mode
        if (ApplicationManager.getApplication().isUnitTestMode) return null

        val serverName = (if (this::configuration.isInitialized) this.configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decodeString(-13043, -822))

        // Messages.showDialog returns the index of the clicked button, or -1 when the dialog is
        // closed, and getOrNull maps -1 to null. For example, with actions [Retry, Ignore] a click
        // on Ignore returns 1, which yields the Ignore item. Button 0 is the default, and with no
        // actions the dialog has no buttons.
        return withContext(Dispatchers.EDT) {
            val items = params.actions ?: emptyList()
            val chosen = Messages.showDialog(
                project,
                params.message,
                serverName,
                items.map { it.title }.toTypedArray(),
                0,
                iconFor(params.type)
            )
            items.getOrNull(chosen)
        }
    }

    /**
     * Runs on the EDT because opening an editor touches UI. The server URI is mapped to an IDE URI
     * through the configuration, which must already be set.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            openDocumentUsingUri(
                project,
                this@LanguageServerSession.configuration.uriFromServer(params.uri),
                params.selection,
                params.external,
                params.takeFocus
            )
        }
    }

    /**
     * The descriptor chooses the IDE folders. Any folder for which the factory returns null is
     * left out of the reply.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder> {
        val ideFolders = descriptor.workspaceFolders.findWorkspaceFolders(this.project)

        // Convert IDE folders to protocol folders
        return ideFolders.mapNotNull { folder ->
            WorkspaceFolderFactory.create(folder, configuration)
        }
    }

    /**
     * Builds one answer per requested item, in the same order, as the protocol pairs results with
     * items by position.
     */
    override suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?> {
        // Get configuration
        val clientConfiguration = descriptor.clientConfiguration

        // Send configuration to server.
        return params.items.map { clientConfiguration.getConfigurationValue(it) }
    }

    /**
     * A missing client capability is only logged, and the progress is still created for the token.
     */
    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        requireFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressRouter.create(params.token)
    }

    /**
     * A left value is a work-done progress step (begin, report or end) routed to the progress
     * router. A right value is a partial result for a pending request. A null token throws
     * IllegalArgumentException from requireNotNull. A null cancellable is treated as not
     * cancellable.
     */
    override fun notifyProgress(params: ProgressParams) {
        if (params.value.isLeft) {
            requireFeature(ClientFeatures.Window.workDoneProgressCreate)
            val token = requireNotNull(params.token) { decodeString(-13041, -16192) }
            val content = params.value.left

            // Any other left payload is ignored.
            when (content) {
                is WorkDoneProgressBegin -> {
                    progressRouter.begin(
                        token,
                        content.title,
                        content.message,
                        content.cancellable == true,
                        content.percentage
                    )
                }
                is WorkDoneProgressReport -> {
                    progressRouter.report(token, content.message, content.cancellable == true, content.percentage)
                }
                is WorkDoneProgressEnd -> {
                    progressRouter.end(token, content.message)
                }
                else -> {}
            }
        } else if (params.value.isRight) {
            val token = requireNotNull(params.token) { decodeString(-13027, 17229) }
            completeRequest(token, params.value.right)
        }
    }

    /**
     * Finds the request waiting on this partial-result token. Results for tokens with no
     * registered handler are dropped and only logged at debug level.
     */
    private fun completeRequest(token: Either<String, Int>, result: Any?) {
        val request: RequestHandler? = session.requestHandlers.get(token)

        if (request == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(decodeString(-13034, 18585) + token)
            }
            return
        }

        // A null result or an empty JsonArray closes the request instead of publishing. Both the
        // close and the publish are launched in the request's own scope, so this notification
        // handler does not wait for them.
        if (result == null || (result is JsonArray && result.isEmpty())) {
            LOG.debug(decodeString(-13045, -645) + token)
            request.coroutineScope.launch {
                request.close()
            }
        } else {
            // The assert only runs when JVM assertions are enabled. Without assertions, a
            // non-array result fails at the cast with ClassCastException.
            assert(result is JsonArray) { decodeString(-13038, 1309) }
            val values = result as JsonArray
            request.coroutineScope.launch {
                request.publishProgress(values, this@LanguageServerSession)
            }
        }
    }

    /**
     * A disposed project's message bus must not be used, so log messages arriving after disposal
     * are dropped.
     */
    override suspend fun logMessage(params: MessageParams) {
        if (project.isDisposed) return

        val messageBus = project.messageBus
        messageBus.syncPublisher<LanguageServerLogMessageListener>(
            LanguageServerLogMessageListener.TOPIC
        )
            .logMessage(params)
    }

    /**
     * Same disposal guard as logMessage; trace messages go to the same listener topic through
     * logTraceMessage.
     */
    override fun logTrace(params: LogTraceParams) {
        if (project.isDisposed) return

        val messageBus = project.messageBus
        messageBus.syncPublisher<LanguageServerLogMessageListener>(
            LanguageServerLogMessageListener.TOPIC
        )
            .logTraceMessage(params)
    }

    /**
     * The refresh handlers below differ only in the reason they pass. None of them passes a URI,
     * so each leaves uri at its null default.
     */
    override suspend fun refreshSemanticTokens() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlineValues() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshDiagnostics() {
        refreshEditor(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceDiagnostics)
    }

    /**
     * The assert only runs when assertions are enabled. Otherwise an uninitialized configuration
     * throws when it is read in publishRefresh's arguments, which happens only after the
     * disposed-project check.
     */
    internal fun refreshEditor(
        reason: LanguageServerRefreshListener.EditorRefreshReason,
        uri: DocumentUri? = null
    ) {
        assert(this::configuration.isInitialized) { decodeString(-13048, 129) }
        if (this.project.isDisposed) return

        LanguageServerRefreshListener.publishRefresh(project, this.configuration, reason, uri)
    }

    /**
     * Declaration order matters here: the init block must run before LOG is initialized, because
     * LOG's initializer calls decodeString, which reads stringPool and stringCache.
     */
    companion object {
        /**
         * Indexed by the value decodeString derives from its id; it has 23 slots, so valid indices
         * are 0 to 22.
         */
        private val stringPool: Array<String?>
        /**
         * Lazily filled, one decoded entry per index, and the same size as the pool so any index
         * valid for one is valid for the other.
         */
        private val stringCache: Array<String?>

        /**
         * Fills stringPool and then allocates an empty cache of equal size; decodeString depends
         * on both being assigned.
         */
        init {
            // Decodes the packed string table used by decodeString
            val pool = arrayOfNulls<String>(23)
            var count = 0
            var data = ""
            var segmentLength = 'B'.code
            var key = 62
            var lastBlock = false
            var position = -1
            while (data.isNotEmpty()) {
                position++
                val chars = data.substring(position, position + segmentLength).toCharArray()
                var n = 0
                do {
                    val mask = when (n % 7) {
                        0 -> 4
                        1 -> 117
                        2 -> 66
                        3 -> 35
                        4 -> 49
                        5 -> 119
                        else -> 49
                    }
                    chars[n] = (chars[n].code xor (key xor mask)).toChar()
                    n++
                } while (n < chars.size)
                pool[count++] = String(chars).intern()
                position += segmentLength
                if (position < data.length) {
                    segmentLength = data[position].code
                    continue
                }
                if (lastBlock) break
                lastBlock = true
                data = ""
                segmentLength = '/'.code
                key = 64
                position = -1
            }
            stringPool = pool
            stringCache = arrayOfNulls(23)
        }

        /**
         * Must stay after the init block, since its name comes from decodeString.
         */
        private val LOG: Logger = Logger.getInstance(decodeString(-13046, -3924))

        /**
         * Only Error and Warning have dedicated icons. Info, Log and any other type fall through
         * to the information icon.
         */
        @JvmStatic
        private fun iconFor(type: MessageType): Icon {
            return when (type) {
                MessageType.Error -> AllIcons.General.Error
                MessageType.Warning -> AllIcons.General.Warning
                else -> AllIcons.General.Information
            }
        }

        /**
         * Takes the low 16 bits of id xor a fixed constant as the slot index, which must land in 0
         * to 22 or the array access throws. The first call for a slot decodes and caches the
         * string, and later calls return the cached value. Because the cache is keyed by index
         * alone, a later call with the same id but a different salt still gets the first result.
         */
        private fun decodeString(id: Int, salt: Int): String {
            val index = (id xor 0xffffcd1b.toInt()) and 0xffff
            if (stringCache[index] == null) {
                val chars = stringPool[index]?.toCharArray() ?: return ""
                // The seed comes from the low byte of the slot's first stored char, looked up in a
                // fixed table that covers all 256 byte values.
                val seed = when (chars[0].code and 0xff) {
                    0 -> 129
                    1 -> 159
                    2 -> 187
                    3 -> 116
                    4 -> 239
                    5 -> 27
                    6 -> 181
                    7 -> 191
                    8 -> 4
                    9 -> 45
                    10 -> 252
                    11 -> 24
                    12 -> 163
                    13 -> 88
                    14 -> 242
                    15 -> 197
                    16 -> 160
                    17 -> 250
                    18 -> 206
                    19 -> 94
                    20 -> 122
                    21 -> 135
                    22 -> 171
                    23 -> 50
                    24 -> 231
                    25 -> 16
                    26 -> 182
                    27 -> 38
                    28 -> 28
                    29 -> 34
                    30 -> 70
                    31 -> 87
                    32 -> 247
                    33 -> 51
                    34 -> 25
                    35 -> 119
                    36 -> 254
                    37 -> 53
                    38 -> 154
                    39 -> 232
                    40 -> 61
                    41 -> 128
                    42 -> 19
                    43 -> 103
                    44 -> 246
                    45 -> 210
                    46 -> 157
                    47 -> 193
                    48 -> 179
                    49 -> 5
                    50 -> 152
                    51 -> 237
                    52 -> 47
                    53 -> 130
                    54 -> 200
                    55 -> 253
                    56 -> 41
                    57 -> 142
                    58 -> 245
                    59 -> 68
                    60 -> 139
                    61 -> 86
                    62 -> 222
                    63 -> 162
                    64 -> 198
                    65 -> 77
                    66 -> 153
                    67 -> 124
                    68 -> 185
                    69 -> 127
                    70 -> 205
                    71 -> 235
                    72 -> 221
                    73 -> 48
                    74 -> 223
                    75 -> 23
                    76 -> 251
                    77 -> 238
                    78 -> 74
                    79 -> 228
                    80 -> 123
                    81 -> 145
                    82 -> 109
                    83 -> 2
                    84 -> 218
                    85 -> 249
                    86 -> 81
                    87 -> 0
                    88 -> 120
                    89 -> 102
                    90 -> 110
                    91 -> 211
                    92 -> 161
                    93 -> 18
                    94 -> 59
                    95 -> 12
                    96 -> 118
                    97 -> 112
                    98 -> 140
                    99 -> 66
                    100 -> 255
                    101 -> 108
                    102 -> 20
                    103 -> 134
                    104 -> 151
                    105 -> 164
                    106 -> 39
                    107 -> 201
                    108 -> 99
                    109 -> 76
                    110 -> 173
                    111 -> 115
                    112 -> 43
                    113 -> 33
                    114 -> 60
                    115 -> 194
                    116 -> 150
                    117 -> 244
                    118 -> 189
                    119 -> 75
                    120 -> 44
                    121 -> 36
                    122 -> 186
                    123 -> 240
                    124 -> 219
                    125 -> 236
                    126 -> 56
                    127 -> 234
                    128 -> 202
                    129 -> 37
                    130 -> 107
                    131 -> 52
                    132 -> 125
                    133 -> 80
                    134 -> 15
                    135 -> 72
                    136 -> 97
                    137 -> 31
                    138 -> 188
                    139 -> 215
                    140 -> 248
                    141 -> 117
                    142 -> 199
                    143 -> 101
                    144 -> 30
                    145 -> 8
                    146 -> 32
                    147 -> 184
                    148 -> 46
                    149 -> 214
                    150 -> 6
                    151 -> 96
                    152 -> 71
                    153 -> 69
                    154 -> 98
                    155 -> 196
                    156 -> 209
                    157 -> 144
                    158 -> 113
                    159 -> 208
                    160 -> 156
                    161 -> 180
                    162 -> 11
                    163 -> 174
                    164 -> 93
                    165 -> 126
                    166 -> 165
                    167 -> 79
                    168 -> 133
                    169 -> 106
                    170 -> 82
                    171 -> 85
                    172 -> 64
                    173 -> 1
                    174 -> 136
                    175 -> 225
                    176 -> 54
                    177 -> 149
                    178 -> 137
                    179 -> 141
                    180 -> 7
                    181 -> 22
                    182 -> 21
                    183 -> 216
                    184 -> 212
                    185 -> 217
                    186 -> 100
                    187 -> 63
                    188 -> 138
                    189 -> 83
                    190 -> 192
                    191 -> 35
                    192 -> 155
                    193 -> 78
                    194 -> 55
                    195 -> 67
                    196 -> 169
                    197 -> 190
                    198 -> 14
                    199 -> 9
                    200 -> 227
                    201 -> 172
                    202 -> 203
                    203 -> 148
                    204 -> 146
                    205 -> 92
                    206 -> 114
                    207 -> 166
                    208 -> 57
                    209 -> 105
                    210 -> 3
                    211 -> 229
                    212 -> 90
                    213 -> 131
                    214 -> 233
                    215 -> 168
                    216 -> 29
                    217 -> 204
                    218 -> 13
                    219 -> 26
                    220 -> 207
                    221 -> 176
                    222 -> 213
                    223 -> 195
                    224 -> 178
                    225 -> 10
                    226 -> 62
                    227 -> 241
                    228 -> 89
                    229 -> 175
                    230 -> 230
                    231 -> 40
                    232 -> 147
                    233 -> 17
                    234 -> 95
                    235 -> 158
                    236 -> 243
                    237 -> 132
                    238 -> 226
                    239 -> 91
                    240 -> 58
                    241 -> 49
                    242 -> 121
                    243 -> 143
                    244 -> 42
                    245 -> 220
                    246 -> 104
                    247 -> 170
                    248 -> 111
                    249 -> 65
                    250 -> 73
                    251 -> 183
                    252 -> 84
                    253 -> 177
                    254 -> 224
                    else -> 167
                }
                // The two starting keys are the salt's low and high bytes minus the seed, wrapped
                // into 0 to 255. For example, a low byte of 10 with a seed of 20 gives -10, which
                // wraps to 246.
                var evenKey = (salt and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((salt and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even positions use evenKey and odd positions use oddKey. After each char, its
                // key is rotated right by 3 bits within 8 bits and mixed with the decoded char.
                // Each output therefore depends on every earlier char of the same parity, and
                // decoding must go strictly left to right.
                for (n in chars.indices) {
                    if (n % 2 == 0) {
                        chars[n] = (chars[n].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[n].code) and 0xff
                    } else {
                        chars[n] = (chars[n].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[n].code) and 0xff
                    }
                }
                stringCache[index] = String(chars).intern()
            }
            // The slot is non-null here, since it was either filled just above or by an earlier
            // call.
            return stringCache[index]!!
        }
    }
}
