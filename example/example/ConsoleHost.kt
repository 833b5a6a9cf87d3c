/*
 * Runs a console-driven IDE session. main registers the Pyright and HTML descriptors on a project,
 * prints server starts, failures, published diagnostics and log messages, and hands each line of
 * standard input to ConsoleHost.perform, one at a time on the main thread. A reader thread sends a
 * line to a pending dialog when one waits, and to the action queue otherwise, so a dialog raised
 * inside an action can still be answered. ConsoleHost resolves file names against the project
 * folder and drives editors, rename, symbol search, call hierarchy and document structure through
 * the running server configurations, with UI work passed to the Swing event thread by onEdt.
 */
package example

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runningBackgroundProgress
import com.intellij.refactoring.rename.RenamerFactory
import dev.ide.lsp.features.workspaceSymbol.LanguageServerNavigationItem
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.lsp.features.hierarchy.callHierarchy.tree.CalleeTreeStructure
import dev.lsp.features.hierarchy.callHierarchy.tree.CallerTreeStructure
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** The language servers installed by `npm ci` into node_modules of the folder the host starts in. */
internal val serverBin: Path = Path.of(System.getProperty("lsp.servers", "node_modules/.bin")).toAbsolutePath()

/** A console host: the project's folder is the first argument; each line of standard input is one user action. */
class ConsoleHost(val project: Project) {
    // Resolves name against the project's base path and looks it up in the local file system; an
    // unknown name throws, and main's loop prints that as "Failed".
    fun file(name: String): VirtualFile =
        LocalFileSystem.getInstance().findFileByPath(Path.of(project.basePath).resolve(name).toString()) ?: error("No file $name")

    // Every configuration whose descriptor supports the file; this stays empty until the manager
    // has added an initialized server for it, which is what open polls for.
    private fun servers(file: VirtualFile) =
        LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }

    // The first configuration that supports the feature for this file; with none, it throws,
    // naming the file.
    private fun server(file: VirtualFile, feature: ServerFeature): LanguageServerConfiguration<*> =
        LanguageServerManager.getInstance(project).findServerConfigurations { it.isSupported(file, feature, null) }.firstOrNull()
            ?: error("No language server of ${file.name} supports it")

    // Runs action on the Swing event thread and blocks until it ends. runCatching keeps an
    // exception from being lost on that thread, and getOrThrow rethrows it to the caller. It must
    // not be called from the event thread itself, because invokeAndWait refuses that.
    private fun <T> onEdt(action: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        // invokeAndWait returns only after the runnable has run, so result is set here.
        return result!!.getOrThrow()
    }

    /** Opens the file in an editor, with the caret at [offset]; waits until a server for it runs, or failed to start. */
    fun open(file: VirtualFile, offset: Int = 0) = onEdt { FileEditorManager.getInstance(project).openFile(file, true)!! }.also {
        // The caret is placed on the returned editor, which rename, callers and callees later read
        // through the editor or their offset.
        it.caretModel.moveToOffset(offset)
        var waited = 0
        // Polls every 100 ms, at most 600 times, so about a minute, and stops early once a server
        // for the file is registered or any server start has failed. The post-increment lets
        // exactly 600 sleeps happen.
        while (servers(file).isEmpty() && !failed && waited++ < 600) Thread.sleep(100)
    }

    // Written by main's serverStartFailed listener on whatever thread publishes that event, and
    // read by open's polling loop; the volatile write makes the change visible there.
    @Volatile
    var failed = false

    // Returns false only for "quit", which ends main's loop; exceptions propagate to main, which
    // prints them and goes on. The line splits on single spaces into at most four words, so an
    // edit's text keeps its spaces: "edit a.py 10 x = 1" gives the words "edit", "a.py", "10" and
    // "x = 1". A missing word throws.
    fun perform(line: String): Boolean {
        val words = line.trim().split(" ", limit = 4)
        when (words[0]) {
            "" -> {}
            "quit" -> return false
            "cancel" -> runningBackgroundProgress.keys.forEach { it.cancel() }
            "open" -> open(file(words[1]))
            "close" -> onEdt { FileEditorManager.getInstance(project).closeFile(file(words[1])) }
            "edit" -> onEdt {
                val document = FileDocumentManager.getInstance().getDocument(file(words[1]))!!
                // A typed backslash-n becomes a real newline, and a missing fourth word inserts
                // nothing.
                val text = words.getOrElse(3) { "" }.replace("\\n", "\n")
                // The insertion is wrapped in a write command so the platform records it; the
                // resulting document event is what the Synchronizer forwards as didChange.
                WriteCommandAction.runWriteCommandAction(project) { document.insertString(words[2].toInt(), text) }
            }
            "save" -> onEdt {
                // Writes the document to disk, which fires the save event that the Synchronizer
                // turns into didSave when the server asked for it.
                FileDocumentManager.getInstance().saveDocument(FileDocumentManager.getInstance().getDocument(file(words[1]))!!)
            }
            "show" -> println(FileDocumentManager.getInstance().getDocument(file(words[1]))!!.text)
            "rename" -> {
                val file = file(words[1])
                // Opening at the given offset puts the caret where the renamer finds the symbol.
                val editor = open(file, words[2].toInt())
                // The context answers only these three keys by their names, and any other key
                // gives null.
                val context = DataContext { key ->
                    mapOf(
                        CommonDataKeys.PROJECT.name to project,
                        CommonDataKeys.EDITOR.name to editor,
                        CommonDataKeys.VIRTUAL_FILE.name to file,
                    )[key]
                }
                // Takes the first renamer from any registered factory;
                // LanguageServerRenamerFactory offers one only when some running server supports
                // the file.
                val renamer = RenamerFactory.EP_NAME.extensionList.flatMap { it.createRenamers(context) }.firstOrNull()
                // The rename runs on the event thread, so its input dialog goes through the
                // Messages hook that main answers from standard input.
                if (renamer == null) println("No renamer for ${file.name}") else onEdt { renamer.performRename() }
            }
            "symbols" -> {
                // Blocks the main thread until every server supporting workspace symbols has
                // answered, and searches with an empty query when none is given.
                val items = runBlocking { LanguageServerNavigationItem.search(project, words.getOrElse(1) { "" }) }
                items.forEach { println("[symbol] ${it.symbol.name} (${it.symbol.kind})") }
                // Navigates to the first result only, on the event thread, and then reports where
                // the selected editor's caret ended up.
                items.firstOrNull()?.let { item ->
                    onEdt { item.navigate(true) }
                    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
                    val file = FileDocumentManager.getInstance().getFile(editor.document)!!
                    val position = item.configuration.positionEncoding.offsetToPosition(editor.document, editor.caretModel.offset)
                    println("[navigated] ${file.name}:${position.line + 1}:${position.character + 1}")
                }
            }
            "callers", "callees" -> {
                val file = file(words[1])
                val editor = open(file, words[2].toInt())
                // Throws when no server for the file supports call hierarchy.
                val configuration = server(file, ServerFeatures.TextDocument.callHierarchy)
                val support = LanguageServerCallHierarchySupport()
                // Prepares the hierarchy at the given offset and keeps only the first item. With
                // none, the action prints a note and returns true, so the session goes on.
                val item = runBlocking { support.prepareCallHierarchy(configuration, file, editor.document, words[2].toInt()) }
                    .firstOrNull()
                    ?: return true.also { println("No call hierarchy item") }
                // The root node descriptor that both tree structures expand from.
                val base = LanguageServerHierarchyNodeDescriptor(project, null, item, true)
                // Chooses the incoming or the outgoing direction from the action's own word.
                val tree = if (words[0] == "callers") {
                    CallerTreeStructure(project, configuration, support, base)
                } else {
                    CalleeTreeStructure(project, configuration, support, base)
                }
                println(item.name)
                // Prints two levels only: direct callers or callees indented by two spaces, and
                // their own children by four.
                for (child in tree.getChildElements(base)) {
                    println("  $child")
                    tree.getChildElements(child).forEach { println("    $it") }
                }
            }
            "structure" -> {
                val file = file(words[1])
                open(file)
                val configuration = server(file, ServerFeatures.TextDocument.documentSymbol)
                // Prints symbols depth first, adding two spaces of indent per level; a null
                // children list counts as empty.
                fun print(symbols: List<DocumentSymbol>, indent: String): Unit = symbols.forEach {
                    println("$indent${it.name} (${it.kind})")
                    print(it.children.orEmpty(), "$indent  ")
                }
                // The file's URI in the form this server's configuration uses.
                val uri = configuration.uriFromClient(file)
                // Blocks until the document symbols are loaded, then prints them from the top
                // level with no indent.
                print(runBlocking { LanguageServerStructureViewModel.loadDocumentSymbols(configuration, uri) }, "")
            }
            else -> println(
                "Actions: open FILE, edit FILE OFFSET TEXT, save FILE, close FILE, show FILE, rename FILE OFFSET, " +
                    "symbols QUERY, callers FILE OFFSET, callees FILE OFFSET, structure FILE, cancel, quit"
            )
        }
        // Every action except "quit", including unknown words that print the help, keeps the loop
        // running.
        return true
    }
}

/**
 * Reads standard input: a line typed while a dialog waits answers it (an empty line cancels it); the others are actions,
 * run one after another while dialogs stay answerable.
 */
fun main(args: Array<String>) {
    // Standard input is read only by the reader thread below.
    val input = System.`in`.bufferedReader()
    val actions = LinkedBlockingQueue<String>()
    // Holds the reply future of the dialog now waiting for an answer, or null when none waits.
    val dialog = AtomicReference<CompletableFuture<String?>?>()
    // Answers dialogs from the console: it publishes a fresh future, prints the prompt and blocks
    // the asking thread until the reader thread completes the future with a line, or with null for
    // an empty line.
    Messages.answer = { prompt ->
        val reply = CompletableFuture<String?>()
        dialog.set(reply)
        println("[dialog] $prompt")
        reply.get()
    }
    // Takes each line first for a waiting dialog; only when no dialog waits does the line become
    // an action. For example, a name typed during a rename answers the rename prompt and is never
    // run as an action. At end of input, a pending dialog gets null, "quit" is queued and the
    // thread ends.
    Thread {
        while (true) {
            val line = input.readLine()
            val waiting = dialog.getAndSet(null)
            // An empty line completes the dialog with null, which the dialog treats as cancelled.
            waiting?.complete(line?.ifEmpty { null })
            // End of input is queued as "quit" even when it also answered a dialog, so the main
            // loop always ends.
            if (waiting == null || line == null) actions.put(line ?: "quit")
            if (line == null) break
        }
    }.apply { isDaemon = true }.start()
    // The project folder is the first argument, or the current folder when none is given, made
    // absolute and normalized.
    val project = ProjectImpl(Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize().toString())
    // Registers both descriptors before any file is opened, so the manager can find a server for
    // the first file.
    LanguageServerDescriptor.EP_NAME.registerExtension(PyrightDescriptor(), project)
    LanguageServerDescriptor.EP_NAME.registerExtension(HtmlDescriptor(), project)
    val host = ConsoleHost(project)
    // Prints lifecycle events; a failed start also sets host.failed, so open stops waiting for a
    // server that will not come.
    project.messageBus.connect().subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
        override fun serverStarted(configuration: LanguageServerConfiguration<*>) = println("[started] ${configuration.id}")

        override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = println("[restarted] ${configuration.id}")

        override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, cause: Throwable) {
            println("[start failed] $descriptor, attempt $attempt: $cause")
            host.failed = true
        }
    })
    // Prints the last path segment of the URI with the count, then each diagnostic at its
    // one-based line and column with its severity.
    val diagnostics = object : LanguageServerPushDiagnosticsListener {
        override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
            println("[diagnostics] ${params.uri.substringAfterLast('/')}: ${params.diagnostics.size}")
            params.diagnostics.forEach {
                println("  ${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity} ${it.message}")
            }
        }
    }
    project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, diagnostics)
    // Server log and trace messages are both printed with the same tag.
    project.messageBus.connect().subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
        override fun logMessage(params: MessageParams) = println("[log] ${params.message}")

        override fun logTraceMessage(params: LogTraceParams) = println("[log] ${params.message}")
    })
    println("Project ${project.basePath}; type an action, or help")
    // Runs actions strictly in order on this thread; an exception from one is printed and the next
    // line is taken.
    while (true) {
        val line = actions.take()
        try {
            if (!host.perform(line)) break
        } catch (e: Exception) {
            println("Failed: $e")
        }
    }
    // Disposing the project disposes the LanguageServerManagerImpl registered under it, which
    // shuts its servers down before "[stopped]" is printed.
    Disposer.dispose(project)
    println("[stopped]")
    // Ends the JVM even if non-daemon threads are still running.
    exitProcess(0)
}
