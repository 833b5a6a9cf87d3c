/*
 * Mirrors editor and file-system activity onto one server entry. start launches a single consumer
 * of an unlimited channel and subscribes editor, save, virtual file and document listeners; each
 * handler builds its parameters at once on the event's thread and queues a suspend lambda, so
 * notifications reach the server in the order the events happened. The versions map holds, per
 * client URI, the number of the last version sent: 0 at open, plus one per change, removed at
 * close. registerWatchers supplies the patterns that filesChanged matches against, and nothing is
 * sent for file events before it is called.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentEvent
import com.intellij.openapi.editor.DocumentListener
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.VFileEvent
import dev.ide.lsp.impl.ServerEntry
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.matchesGlob
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Keeps a server in step with the host: the files that it serves are opened, changed, saved and closed on it as in
 * the editors, and file events that match its registered watchers are sent to it. Notifications go out in order.
 */
internal class Synchronizer(private val entry: ServerEntry) {
    /**
     * Keyed by client URI string; a key is present exactly while the document is open on the
     * server.
     */
    private val versions = ConcurrentHashMap<String, Int>()
    /**
     * Unlimited capacity lets trySend succeed without suspending, and its single consumer keeps
     * the order.
     */
    private val notifications = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    /**
     * Server and patterns are stored as one pair so a reader never sees the patterns of one
     * registration with the server of another; volatile because a registration and the file
     * listener may run on different threads.
     */
    @Volatile
    private var watchers: Pair<SuspendingLanguageServer<out LanguageServer>, List<FileSystemWatcher>>? = null

    fun server() = entry.server

    /** The version of the document last sent to the server, `null` for a document it does not have open. */
    fun version(uri: DocumentUri): Int? = versions[uri.clientUri]

    /**
     * Each call replaces the earlier registration as a whole instead of adding to it.
     */
    suspend fun registerWatchers(
        configuration: LanguageServerConfiguration<*>,
        server: SuspendingLanguageServer<out LanguageServer>,
        watchers: List<FileSystemWatcher>,
    ) {
        configuration.logger.debug("Watching ${watchers.size} patterns")
        this.watchers = server to watchers
    }

    fun start() {
        entry.serverScope.launch {
            // Consumes notifications until the server scope is cancelled. A failing notification
            // is only logged, so later ones are still sent; cancellation is rethrown so the loop
            // stops with the scope.
            for (notification in notifications) {
                try {
                    notification()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    entry.logger.warn("Notifying ${entry.id} failed", e)
                }
            }
        }
        val editors = object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) = opened(file)

            override fun fileClosed(source: FileEditorManager, file: VirtualFile) = closed(file)
        }
        // All subscriptions are tied to the entry's disposable, so they end when the entry is
        // disposed.
        entry.project.messageBus.connect(entry.disposable).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, editors)
        val applicationBus = ApplicationManager.getApplication().messageBus.connect(entry.disposable)
        applicationBus.subscribe(FileDocumentManagerListener.TOPIC, object : FileDocumentManagerListener {
            override fun afterDocumentSaved(document: Document) = saved(document)
        })
        applicationBus.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: List<VFileEvent>) = filesChanged(events)
        })
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) = changed(event)
        }, entry.disposable)
        // Files already open before the server started never fire fileOpened, so they are opened
        // on the server here.
        FileEditorManager.getInstance(entry.project).openFiles.forEach(::opened)
    }

    /**
     * trySend never suspends, which lets listeners on any thread queue work.
     */
    private fun send(notification: suspend () -> Unit) {
        notifications.trySend(notification)
    }

    /**
     * Null when the document has no file or the session does not manage that file, so edits and
     * saves of documents not opened on this server are dropped.
     */
    private fun managedUri(document: Document): DocumentUri? =
        FileDocumentManager.getInstance().getFile(document)
            ?.let { entry.uriFromClient(it) }
            ?.takeIf { entry.session.isManaged(it) }

    /**
     * Opens only supported files that have a document and that the session agrees to manage; the
     * server receives version 0 with the full text.
     */
    private fun opened(file: VirtualFile) {
        if (!entry.descriptor.isSupported(file)) return
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        if (!entry.session.manage(file)) return
        val uri = entry.uriFromClient(file)
        versions[uri.clientUri] = 0
        val item = TextDocumentItem(uri.serverUri, entry.descriptor.getLanguageId(file), 0, document.text)
        send { server().textDocumentService.didOpen(DidOpenTextDocumentParams(item)) }
    }

    private fun changed(event: DocumentEvent) {
        val uri = managedUri(event.document) ?: return
        val sync = entry.capabilities.textDocumentSync
        // textDocumentSync is either a bare sync kind or an options object holding one; with
        // neither, the document is not synchronized.
        val kind = (if (sync?.isRight == true) sync.right.change else sync?.left) ?: TextDocumentSyncKind.None
        if (kind == TextDocumentSyncKind.None) return
        // Increments the stored version: after an open at 0, the first edit sends 1 and the second
        // 2.
        val version = versions.merge(uri.clientUri, 1, Int::plus)!!
        // Full sync sends the whole new text. Incremental sync sends the replaced range, from the
        // event offset to the end of the old fragment measured in the server's position encoding,
        // together with the new fragment.
        val change = if (kind == TextDocumentSyncKind.Full) {
            TextDocumentContentChangeEvent(event.document.text)
        } else {
            val start = entry.positionEncoding.offsetToPosition(event.document, event.offset)
            val end = entry.positionEncoding.positionAfter(start, event.oldFragment)
            TextDocumentContentChangeEvent(Range(start, end), event.newFragment.toString())
        }
        send { server().DocumentChanged(VersionedTextDocumentIdentifier(uri.serverUri, version), listOf(change)) }
    }

    private fun saved(document: Document) {
        val uri = managedUri(document) ?: return
        // Saves are sent only when the server gave options with a save entry; a bare true enables
        // them, and options enable them with the text included only when includeText is true.
        val save = entry.capabilities.textDocumentSync?.takeIf { it.isRight }?.right?.save ?: return
        if (save.isLeft && save.left != true) return
        val text = document.text.takeIf { save.isRight && save.right.includeText == true }
        send { server().DocumentSaved(DidSaveTextDocumentParams(TextDocumentIdentifier(uri.serverUri), text)) }
    }

    private fun closed(file: VirtualFile) {
        val uri = entry.uriFromClient(file)
        // Sends didClose only when the session managed the URI and releases it now, so a file that
        // was never opened on this server produces nothing.
        if (!entry.session.isManaged(uri) || !entry.session.unmanage(uri)) return
        versions.remove(uri.clientUri)
        send { server().DocumentClosed(uri) }
    }

    /**
     * Does nothing before watchers are registered. Create and delete events map to their own
     * types, and every other virtual file event counts as a change.
     */
    private fun filesChanged(events: List<VFileEvent>) {
        val (server, watchers) = watchers ?: return
        val fileEvents = events.mapNotNull { event ->
            val type = when (event) {
                is VFileCreateEvent -> FileChangeType.Created
                is VFileDeleteEvent -> FileChangeType.Deleted
                else -> FileChangeType.Changed
            }
            val path = Path.of(event.path)
            // Keeps an event only when at least one registered watcher matches its path and type.
            FileEvent(path.toUri().toString(), type).takeIf { watchers.any { it.matches(path, type) } }
        }
        if (fileEvents.isNotEmpty()) send { server.WatchedFilesChanged(fileEvents) }
    }

    /**
     * The watcher kind is a bit mask (create 1, change 2, delete 4), and a missing kind means 7,
     * all three. FileChangeType values 1, 2 and 3 map to bits 1, 2 and 4, so a delete (3) checks
     * bit 4, and a watcher of kind 3 rejects it.
     */
    private fun FileSystemWatcher.matches(path: Path, type: FileChangeType): Boolean {
        if ((kind ?: 7) and (1 shl (type.value - 1)) == 0) return false
        // A plain glob is matched against the absolute path. A relative pattern requires the path
        // to lie under its base, a workspace folder or a URI string, and matches the glob against
        // the rest of the path.
        if (globPattern.isLeft) return matchesGlob(globPattern.left, path)
        val relative = globPattern.right
        val base = Path.of(URI(relative.baseUri.let { if (it.isLeft) it.left.uri else it.right }))
        return path.startsWith(base) && matchesGlob(relative.pattern, base.relativize(path))
    }
}
