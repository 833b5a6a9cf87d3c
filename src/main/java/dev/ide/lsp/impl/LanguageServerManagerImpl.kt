/*
 * Keeps the project's set of running language servers. Opening or closing an editor emits into a
 * conflated change flow; a collector started in init works from it and reaches back through
 * processServers, which starts each handle without an entry and stops each handle with one, in
 * list order. A start spawns the server process, connects lsp4j over its standard streams,
 * initializes it, and only then adds the entry that findServerConfigurations searches and starts
 * its Synchronizer. stop removes the entry first, then shuts the server down. dispose stops every
 * running entry before cancelling the manager's scope.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.impl.LanguageServerSession
import dev.j_a.ide.lsp.impl.ServerSession
import dev.j_a.ide.lsp.impl.UriProviderImpl
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The project's [LanguageServerManager]: a file opened or closed in an editor feeds the change flow, whose debounced
 * collector starts the servers that the open files need and stops those that they no longer need; disposing the
 * project stops them all.
 */
internal class LanguageServerManagerImpl(private val project: Project) : LanguageServerManager, Disposable {
    /**
     * With a supervisor job, a failing child does not cancel the collector or other work in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * replay 1 with DROP_OLDEST makes tryEmit always succeed and collapses a burst of open and
     * close events into one pending signal, which a collector that subscribes late still receives.
     */
    private val changes = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Copy-on-write lets findServerConfigurations read a stable snapshot while start and stop
     * change the list.
     */
    private val entries = CopyOnWriteArrayList<ServerEntry>()
    /**
     * Counts every start attempt per descriptor id, failed or not; starts counts only the
     * successful ones.
     */
    private val attempts = ConcurrentHashMap<String, Int>()
    private val starts = ConcurrentHashMap<String, Int>()

    /**
     * Registering under the project makes disposing the project dispose this manager.
     */
    init {
        Disposer.register(project, this)
        val editors = object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                changes.tryEmit(Unit)
            }

            override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                changes.tryEmit(Unit)
            }
        }
        project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, editors)
        // The collector runs for the manager's whole life and ends with scope.cancel in dispose.
        scope.launch { DebouncedFlowCollectorLambda(this@LanguageServerManagerImpl)() }
    }

    override fun findServerConfigurations(
        predicate: (LanguageServerConfiguration<*>) -> Boolean,
    ): List<LanguageServerConfiguration<*>> = entries.filter(predicate)

    override fun dispose() {
        // Every handle carries its entry, so processing them stops each running server;
        // runBlocking waits until all are stopped.
        val running = entries.map { ServerHandle(it.descriptor, it) }
        @Suppress("UNCHECKED_CAST")
        runBlocking(block = ServerStopLambda(this, running, null) as suspend CoroutineScope.() -> Unit)
        scope.cancel()
    }

    /**
     * Handles are processed one after another, so a slow start or stop delays the rest.
     */
    private suspend fun process(servers: List<ServerHandle<LanguageServer>>) {
        for (handle in servers) {
            val entry = handle.entry
            if (entry != null) stop(entry) else start(handle.descriptor)
        }
    }

    private suspend fun start(descriptor: LanguageServerDescriptor<LanguageServer>) {
        // A one-based attempt number per descriptor id: the third try of "pyright" reports attempt
        // 3.
        val attempt = attempts.merge(descriptor.id, 1, Int::plus)!!
        var process: Process? = null
        try {
            // The server runs in the project folder. Its error stream is discarded, so it never
            // needs to be drained.
            process = ProcessBuilder(descriptor.createCommandLine(project)).directory(File(project.basePath))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val clientCapabilities = ClientCapabilitiesFactory.createClientCapabilities()
            val session = LanguageServerSession(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
            // Failures in message handling are logged; the supervisor job keeps one failure from
            // cancelling the other coroutines of this server.
            val serverScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
                descriptor.serverSupport.logger.warn("Handling a message of ${descriptor.id} failed", e)
            })
            // The local service answers requests and notifications from the server, and the remote
            // proxy sends client messages; both use the process's standard streams.
            val launcher = Launcher.Builder<LanguageServer>()
                .setLocalService(LanguageClientAdapter(session, serverScope))
                .setRemoteInterface(LanguageServer::class.java)
                .setInput(process.inputStream)
                .setOutput(process.outputStream)
                .create()
            // lsp4j starts reading the server's output in a background thread here.
            launcher.startListening()
            val serverSession = ServerSession(SuspendingIdeLanguageServer(launcher.remoteProxy, session), serverScope)
            session.initSession(serverSession, MessageJsonHandler(emptyMap()).gson, UriProviderImpl())
            val entry = ServerEntry(project, descriptor, process, session, serverSession, clientCapabilities)
            session.configure(entry)
            // Limits the initialize request to 30 seconds.
            val result = withTimeout(30_000) {
                entry.server.initialize(InitializeParams().apply {
                    processId = ProcessHandle.current().pid().toInt()
                    capabilities = clientCapabilities
                    initializationOptions = descriptor.initializationOptions
                    clientInfo = ClientInfo("IntelliJ Platform LSP client")
                    workspaceFolders = session.workspaceFolders()
                    // Inside apply, workspaceFolders is the list just set on the params, so
                    // rootUri is the first folder's URI, or null when there is none.
                    rootUri = workspaceFolders.firstOrNull()?.uri
                })
            }
            // The capabilities are recorded first, then the initialized notification is sent, and
            // only after that is the session's ready signal completed.
            entry.initialized(result)
            entry.server.server.initialized(InitializedParams())
            serverSession.ready.complete(Unit)
            // Launched in the server scope, which stop cancels, tied to the entry's disposable.
            serverScope.launch { disposeOnCancellation(AtomicReference(entry.disposable)) }
            // The entry becomes visible only after initialization, so lookups such as
            // ConsoleHost.open never see a half-started server.
            entries += entry
            // Starts synchronization, which also opens files that are already in editors.
            entry.synchronizer.start()
            val listener = project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
            // Listeners receive the number of successful starts of this descriptor id together
            // with the entry.
            ServerStartedNotifier(starts.merge(descriptor.id, 1, Int::plus)!!, listener, entry)()
        } catch (e: CancellationException) {
            // On any failure the process is destroyed; cancellation is rethrown, and other
            // exceptions are reported with the attempt number to listeners such as ConsoleHost,
            // which sets its failed flag.
            process?.destroy()
            throw e
        } catch (e: Exception) {
            process?.destroy()
            ServerStartFailedNotifier(this, descriptor, attempt, e)()
        }
    }

    private suspend fun stop(entry: ServerEntry) {
        // Removing the entry first means lookups stop finding the server while it shuts down.
        entries -= entry
        try {
            // shutdown gets 5 seconds, then exit is sent; a failure in either is only logged, and
            // the cleanup below still runs.
            withTimeout(5_000) { entry.server.shutdown() }
            entry.server.server.exit()
        } catch (e: Exception) {
            entry.logger.warn("${entry.id} did not shut down", e)
        }
        entry.session.disposeProgress()
        entry.serverScope.cancel()
        // Waits 5 more seconds for the process to exit and destroys it if it has not.
        if (!entry.process.waitFor(5, TimeUnit.SECONDS)) entry.process.destroy()
    }

    companion object {
        /**
         * These accessors expose private members to code outside the class, such as the
         * change-flow collector.
         */
        fun changeFlow(manager: LanguageServerManagerImpl) = manager.changes

        fun project(manager: LanguageServerManagerImpl) = manager.project

        /** Starts or stops [servers]; a suspend function called with its continuation. */
        fun processServers(
            manager: LanguageServerManagerImpl,
            servers: List<ServerHandle<LanguageServer>>,
            continuation: Continuation<Any?>,
        ): Any? =
            suspend { manager.process(servers) }.startCoroutineUninterceptedOrReturn(continuation)
    }
}
