/*
 * Drives pyright and scripted servers through document edits, saves, closes and file-system
 * changes, then checks what reaches them. Edits and saves go through the IDE document on the EDT,
 * so the plugin sees them as editor changes rather than disk changes. Results come either from a
 * queue filled by the push-diagnostics topic or from the scripted server's record of received
 * messages. The listener is subscribed before the server starts so that no early publish is lost.
 */
package dev

import com.google.gson.JsonParser
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import example.PyrightDescriptor
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.LanguageServerTestCase
import testing.ScriptedDescriptor

class DocumentSynchronizationTest : LanguageServerTestCase() {
    /**
     * Replaces the document text between the start and end offsets (end exclusive) inside a write
     * command, without touching the file on disk.
     */
    private fun edit(name: String, start: Int, end: Int, text: String) = onEdt {
        val document = FileDocumentManager.getInstance().getDocument(file(name))!!
        WriteCommandAction.runWriteCommandAction(project) { document.replaceString(start, end, text) }
    }

    /**
     * Writes the document's current text to disk, which triggers the save notification.
     */
    private fun save(name: String) =
        onEdt { FileDocumentManager.getInstance().saveDocument(FileDocumentManager.getInstance().getDocument(file(name))!!) }

    @Test
    fun `pyright's diagnostics follow the edits, the save and the close of a file`() {
        createProject(mapOf("a.py" to "x: int = 1\n"), PyrightDescriptor())
        val diagnostics = LinkedBlockingQueue<PublishDiagnosticsParams>()
        val listener = object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(
                configuration: LanguageServerConfiguration<*>,
                params: PublishDiagnosticsParams,
            ) = diagnostics.put(params)
        }
        project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, listener)
        startServer("a.py")
        edit("a.py", 9, 10, "\"one\"")
        // poll removes each publish it inspects, so publishes without an error are dropped while
        // waiting, and later checks see only newer publishes.
        val error = eventually { diagnostics.poll()?.diagnostics?.find { it.severity == DiagnosticSeverity.Error } }
        assertEquals(0, error.range.start.line)
        // The quoted string spans offsets 9 to 14, so replacing it with 2 restores a valid file,
        // which gives an empty diagnostics list.
        edit("a.py", 9, 14, "2")
        eventually { diagnostics.poll()?.takeIf { it.diagnostics.isEmpty() } }
        save("a.py")
        edit("a.py", 0, 0, "y: str = 3\n")
        eventually { diagnostics.poll()?.takeIf { it.diagnostics.isNotEmpty() } }
        close("a.py")
        // Closing the file must produce one more publish with an empty list, and it must be the
        // very next message to arrive.
        assertTrue(diagnostics.poll(30, TimeUnit.SECONDS)!!.diagnostics.isEmpty())
    }

    @Test
    fun `changes go out incremental with rising versions, in the negotiated encoding`() {
        // Change kind 2 asks for incremental changes, and positions count UTF-8 bytes, so é
        // occupies characters 0 and 1.
        val capabilities = """{"positionEncoding": "utf-8",
            "textDocumentSync": {"openClose": true, "change": 2, "save": {"includeText": true}}}"""
        createProject(mapOf("a.txt" to "é = 1\nb\n", "b.txt" to ""), ScriptedDescriptor("""{"capabilities": $capabilities}"""))
        val server = startServer("a.txt")
        open("b.txt")
        edit("a.txt", 6, 7, "c\nd")
        // Offset 1 falls right after é, which is character 2 in UTF-8.
        edit("a.txt", 1, 1, "x")
        save("a.txt")
        close("a.txt")
        // b.txt is opened but never edited, so both didChange messages belong to a.txt and carry
        // versions 1 and 2.
        val changes = eventually { server.received("textDocument/didChange").takeIf { it.size == 2 } }.map { it.asJsonObject }
        assertEquals(listOf(1, 2), changes.map { it["textDocument"].asJsonObject["version"].asInt })
        assertEquals(
            listOf("""{"range":{"start":{"line":1,"character":0},"end":{"line":1,"character":1}},"text":"c\nd"}""",
                """{"range":{"start":{"line":0,"character":2},"end":{"line":0,"character":2}},"text":"x"}"""),
            changes.map { it["contentChanges"].asJsonArray[0].toString() },
        )
        val saved = eventually { server.received("textDocument/didSave").firstOrNull() }
        assertEquals("éx = 1\nc\nd\n", saved.asJsonObject["text"].asString)
        eventually { server.received("textDocument/didClose").firstOrNull() }
    }

    @Test
    fun `file events matching the registered watchers and their kinds reach the server until unregistered`() {
        createProject(mapOf("a.txt" to "", "old.log" to ""), ScriptedDescriptor("""{"capabilities": {}}"""))
        val server = startServer("a.txt")
        val base = folder.toRealPath().toUri().toString()
        // The *.log watcher has kind 1, so only creations count for it. The csv watcher has a base
        // URI and no kind, so it matches every change kind, but only under data.
        val watchers =
            """[{"globPattern": "**/*.log", "kind": 1}, {"globPattern": {"baseUri": "$base", "pattern": "data/*.csv"}}]"""
        server.execute("request", "client/registerCapability",
            """{"registrations": [{"id": "w", "method": "workspace/didChangeWatchedFiles",
                "registerOptions": {"watchers": $watchers}}]}""".json())
        Files.createDirectories(folder.resolve("data"))
        Files.writeString(folder.resolve("data/y.csv"), "1")
        Files.writeString(folder.resolve("old.log"), "changed")
        Files.writeString(folder.resolve("new.log"), "")
        Files.writeString(folder.resolve("z.csv"), "")
        // The pause lets the file events be delivered while the registration still exists.
        Thread.sleep(2000)
        // unregisterations is the field name as the LSP specification spells it.
        server.execute("request", "client/unregisterCapability",
            """{"unregisterations": [{"id": "w", "method": "workspace/didChangeWatchedFiles"}]}""".json())
        Files.writeString(folder.resolve("later.log"), "")
        Thread.sleep(2000)
        val events = server.received("workspace/didChangeWatchedFiles").flatMap { it.asJsonObject["changes"].asJsonArray }
            .map { it.asJsonObject["uri"].asString.substringAfterLast('/') + ":" + it.asJsonObject["type"].asInt }
        // Each event becomes a name:type pair. old.log was only changed and z.csv lies outside
        // data, so only the two creations (type 1) remain. later.log was written after
        // unregistering, so it is absent.
        assertEquals(setOf("y.csv:1", "new.log:1"), events.toSet())
    }
}

/**
 * Parses the string as JSON; the tests in this package use it to build request parameters.
 */
fun String.json() = JsonParser.parseString(this)
