/*
 * Builds a project over a JUnit temporary folder, registers language server descriptors on it, and
 * turns the platform's events into blocking queues that tests read with timeouts: servers started,
 * servers restarted, failed starts and notifications. Each test must call createProject first,
 * because project, file lookup and the listeners depend on it. Editor actions run on the Swing
 * event dispatch thread through onEdt, and the execute and received extensions drive a
 * ScriptedServer through workspace commands. The project is disposed after each test, which also
 * drops the descriptors registered on it.
 */
package testing

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.ServerEntry
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ExecuteCommandParams
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** A project in a temporary folder with language servers registered, the host's part for a test. */
abstract class LanguageServerTestCase {
    @TempDir
    lateinit var folder: Path
    lateinit var project: ProjectImpl
    val started = LinkedBlockingQueue<LanguageServerConfiguration<*>>()
    val restarted = LinkedBlockingQueue<LanguageServerConfiguration<*>>()
    val failures = LinkedBlockingQueue<Pair<Int, Throwable>>()
    val notifications = LinkedBlockingQueue<Notification>()

    fun createProject(files: Map<String, String>, vararg descriptors: LanguageServerDescriptor<*>) {
        files.forEach { (name, text) -> Files.writeString(folder.resolve(name), text) }
        // toRealPath resolves links in the temporary path, so the base path matches the paths that
        // file() looks up.
        project = ProjectImpl(folder.toRealPath().toString())
        // The project is the parent disposable, so each descriptor stays registered until
        // disposeProject runs.
        descriptors.forEach { LanguageServerDescriptor.EP_NAME.registerExtension(it, project) }
        project.messageBus.connect().subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
            override fun serverStarted(configuration: LanguageServerConfiguration<*>) = started.put(configuration)

            override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = restarted.put(configuration)

            override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempt: Int, cause: Throwable) =
                failures.put(attempt to cause)
        })
        project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
            override fun notify(notification: Notification) = notifications.put(notification)
        })
    }

    @AfterEach
    fun disposeProject() {
        // A test that fails before createProject leaves project unset, and this check keeps the
        // cleanup from throwing on top of that failure.
        if (::project.isInitialized) Disposer.dispose(project)
    }

    fun file(name: String): VirtualFile =
        LocalFileSystem.getInstance().findFileByPath(folder.toRealPath().resolve(name).toString())!!

    fun <T> onEdt(action: () -> T): T {
        var result: Result<T>? = null
        // runCatching holds on to an exception thrown on the EDT, so getOrThrow rethrows it on the
        // test thread; result is always set once invokeAndWait returns.
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }

    fun open(name: String, offset: Int = 0): Editor =
        onEdt { FileEditorManager.getInstance(project).openFile(file(name), true)!!.also { it.caretModel.moveToOffset(offset) } }

    fun close(name: String) = onEdt { FileEditorManager.getInstance(project).closeFile(file(name)) }

    /** Opens the file and waits for the server that it starts. */
    internal fun startServer(name: String): ServerEntry {
        open(name)
        // Takes the oldest start event waiting on the queue, waiting at most 60 seconds, and casts
        // it to ServerEntry; a timeout fails the test and prints every start failure seen so far.
        return started.poll(60, TimeUnit.SECONDS) as ServerEntry? ?: error("No server started for $name: ${failures.toList()}")
    }

    /** Runs a command of [ScriptedServer]. */
    fun LanguageServerConfiguration<*>.execute(command: String, vararg arguments: Any?): JsonElement? = runBlocking {
        val params = ExecuteCommandParams(command, arguments.toList())
        // runBlocking holds the test thread until the reply arrives; ScriptedServer answers every
        // command with JSON text, which is parsed back into a tree here.
        val result = sendRequestAsync { it.server.workspaceService.executeCommand(params).await() }
        JsonParser.parseString(result as String)
    }

    /** The notifications that [ScriptedServer] received with [method]. */
    fun LanguageServerConfiguration<*>.received(method: String): List<JsonElement> =
        (execute("received") as JsonArray).filter { it.asJsonObject["method"].asString == method }
            .map { it.asJsonObject["params"] }

    fun <T : Any> eventually(seconds: Int = 30, value: () -> T?): T {
        // One try every 100 ms, so the default 30 seconds gives 300 tries, plus whatever time
        // value itself takes; the first non-null value returns at once, and if none comes the test
        // fails with IllegalStateException.
        repeat(seconds * 10) {
            value()?.let { return it }
            Thread.sleep(100)
        }
        error("Timed out")
    }
}
