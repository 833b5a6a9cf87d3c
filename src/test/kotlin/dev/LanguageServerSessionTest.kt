/*
 * Checks how the client handles requests and notifications from servers: pyright configuration
 * changes, workspace edits, message dialogs, showDocument, logs, diagnostics and refresh requests.
 * listen subscribes to the diagnostics and editor refresh topics and appends to two per-instance
 * lists. It must therefore run after createProject and before startServer to catch the earliest
 * events. Most steps send a message through the scripted server's execute, then compare the JSON
 * reply or the effect on documents, files and editors.
 */
package dev

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.LanguageServerLogMessageListener
import dev.j_a.ide.lsp.api.uri.DocumentUri
import example.PyrightDescriptor
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.LanguageServerTestCase
import testing.ScriptedDescriptor

class LanguageServerSessionTest : LanguageServerTestCase() {
    /**
     * Copy-on-write lists, because the message bus may call the listeners on other threads while
     * the test reads the lists.
     */
    private val diagnostics = CopyOnWriteArrayList<PublishDiagnosticsParams>()
    private val refreshes = CopyOnWriteArrayList<Pair<EditorRefreshReason, DocumentUri?>>()

    private fun listen() {
        val diagnosticsListener = object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(
                configuration: LanguageServerConfiguration<*>,
                params: PublishDiagnosticsParams,
            ) {
                diagnostics += params
            }
        }
        project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, diagnosticsListener)
        val refreshListener = object : LanguageServerRefreshListener {
            override fun refreshEditor(
                configuration: LanguageServerConfiguration<*>,
                reason: EditorRefreshReason,
                uri: DocumentUri?,
            ) {
                refreshes += reason to uri
            }
        }
        project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, refreshListener)
    }

    /**
     * File URI string of a name under the folder's real path, used both to build server messages
     * and to compare with what the client reports.
     */
    private fun uri(name: String) = folder.toRealPath().resolve(name).toUri().toString()

    private fun text(name: String) = FileDocumentManager.getInstance().getDocument(file(name))!!.text

    private fun settings(json: String) = JsonParser.parseString(json).asJsonObject

    @Test
    fun `pyright is configured from the descriptor's settings, and again when they change`() {
        val pyright = PyrightDescriptor()
        // The settings are assigned before the project is created, so the server starts in strict
        // mode, where this file has an error.
        pyright.clientConfiguration.settings = settings("""{"python": {"analysis": {"typeCheckingMode": "strict"}}}""")
        createProject(mapOf("a.py" to "import os\n"), pyright)
        listen()
        startServer("a.py")
        eventually { diagnostics.lastOrNull()?.diagnostics?.find { it.severity == DiagnosticSeverity.Error } }
        val documentUri = DocumentUri(file("a.py").url, uri("a.py"))
        // The first refresh comes from the diagnostics push for a.py, identified by both its
        // VirtualFile URL and its file URI.
        assertEquals(EditorRefreshReason.TextDocumentPushDiagnostics to documentUri, refreshes.first())
        diagnostics.clear()
        // Only the settings change here, with no restart or edit, so the new basic mode must reach
        // the running server for the error to go away.
        pyright.clientConfiguration.settings = settings("""{"python": {"analysis": {"typeCheckingMode": "basic"}}}""")
        eventually { diagnostics.lastOrNull()?.takeIf { d -> d.diagnostics.none { it.severity == DiagnosticSeverity.Error } } }
    }

    @Test
    fun `workspace edits apply text edits in the negotiated encoding, resource operations and versions`() {
        // Positions count UTF-8 bytes: in "é1", é takes characters 0 and 1, so character 2 is just
        // before "1".
        val scripted = ScriptedDescriptor("""{"capabilities": {"positionEncoding": "utf-8", "textDocumentSync": 2}}""")
        createProject(mapOf("a.txt" to "é1\n", "old.txt" to "o", "gone.txt" to ""), scripted)
        listen()
        val server = startServer("a.txt")
        fun apply(edit: String) = server.execute("request", "workspace/applyEdit", """{"edit": $edit}""".json()).toString()
        fun range(from: Int, to: Int) = """{"start": {"line": 0, "character": $from}, "end": {"line": 0, "character": $to}}"""
        // Two insertions and a replacement all start at character 2. The inserts keep their order
        // and both land before the replaced "1", which gives éAB2.
        val changes = """{"changes": {"${uri("a.txt")}": [{"range": ${range(2, 2)}, "newText": "A"},
            {"range": ${range(2, 3)}, "newText": "2"}, {"range": ${range(2, 2)}, "newText": "B"}]}}"""
        assertEquals("""{"applied":true}""", apply(changes))
        assertEquals("éAB2\n", text("a.txt"))
        assertEquals(EditorRefreshReason.WorkspaceEdit, refreshes.last().first)
        // An edit that names a file that does not exist gives applied false.
        assertEquals("""{"applied":false}""", apply("""{"changes": {"${uri("missing.txt")}": []}}"""))

        val textEdit =
            """{"textDocument": {"uri": "${uri("a.txt")}", "version": 0}, "edits": [{"range": ${range(0, 2)}, "newText": "e"}]}"""
        // Version 0 is stale, so this versioned edit is refused and the text stays the same.
        assertEquals("""{"applied":false}""", apply("""{"documentChanges": [$textEdit]}"""))
        assertEquals("éAB2\n", text("a.txt"))

        // Create also makes the missing new directory, rename keeps the content, and delete
        // removes the file. The same text edit with version 3 is accepted, so 3 is the version
        // a.txt holds after the first edit; its range 0 to 2 covers é.
        val operations = """[{"kind": "create", "uri": "${uri("new/created.txt")}"},
            {"kind": "rename", "oldUri": "${uri("old.txt")}", "newUri": "${uri("moved.txt")}"},
            {"kind": "delete", "uri": "${uri("gone.txt")}"}, ${textEdit.replace("\"version\": 0", "\"version\": 3")}]"""
        assertEquals("""{"applied":true}""", apply("""{"documentChanges": $operations}"""))
        assertEquals("eAB2\n", text("a.txt"))
        assertTrue(Files.exists(folder.resolve("new/created.txt")))
        assertEquals("o", Files.readString(folder.resolve("moved.txt")))
        assertFalse(Files.exists(folder.resolve("old.txt")) || Files.exists(folder.resolve("gone.txt")))

        FileDocumentManager.getInstance().getDocument(file("a.txt"))!!.setReadOnly(true)
        // With the document read-only, the edit fails as an error response to the server whose
        // data names the exception, and the text is unchanged.
        val error = assertThrows(ResponseErrorException::class.java) { apply(changes) }
        assertTrue("ReadOnlyModificationException" in error.responseError.data.toString())
        assertEquals("eAB2\n", text("a.txt"))
    }

    @Test
    fun `messages, dialogs, documents, logs, diagnostics and refresh requests reach the host`() {
        val scripted = ScriptedDescriptor("""{"capabilities": {"positionEncoding": "utf-8"}}""")
        createProject(mapOf("a.txt" to "", "b.txt" to "one\ntéo\n"), scripted)
        listen()
        val logged = CopyOnWriteArrayList<String>()
        project.messageBus.connect().subscribe(LanguageServerLogMessageListener.TOPIC, object : LanguageServerLogMessageListener {
            override fun logMessage(params: MessageParams) {
                logged += params.message
            }
        })
        val server = startServer("a.txt")
        // Type 3 is Info; the reply must be the chosen action object.
        val request = """{"type": 3, "message": "Pick", "actions": [{"title": "One"}, {"title": "Two"}]}""".json()
        Messages.answer = { "Two" }
        // In unit test mode the request answers JSON null; outside it, Messages.answer supplies
        // "Two".
        ApplicationManager.getApplication().isUnitTestMode = true
        assertTrue(server.execute("request", "window/showMessageRequest", request)!!.isJsonNull)
        ApplicationManager.getApplication().isUnitTestMode = false
        assertEquals("Two", (server.execute("request", "window/showMessageRequest", request) as JsonObject)["title"].asString)

        val selection = """{"start": {"line": 1, "character": 3}, "end": {"line": 1, "character": 4}}"""
        fun show(params: String) = server.execute("request", "window/showDocument", params.json()).toString()
        assertEquals("""{"success":true}""", show("""{"uri": "${uri("b.txt")}", "selection": $selection}"""))
        assertEquals(6, FileEditorManager.getInstance(project).selectedTextEditor!!.caretModel.offset)
        // A file that does not exist gives success false.
        assertEquals("""{"success":false}""", show("""{"uri": "${uri("none.txt")}"}"""))

        // Type 1 (Error) must show a notification and type 4 (Log) must not, while logMessage goes
        // to the log listener instead.
        server.execute("notify", "window/showMessage", """{"type": 1, "message": "Broken"}""".json())
        server.execute("notify", "window/showMessage", """{"type": 4, "message": "Quiet"}""".json())
        server.execute("notify", "window/logMessage", """{"type": 4, "message": "Logged"}""".json())
        server.execute("notify", "textDocument/publishDiagnostics", """{"uri": "${uri("a.txt")}", "diagnostics": []}""".json())
        // The refresh request must add a SemanticTokens refresh after the refresh from the
        // diagnostics push, in that order.
        server.execute("request", "workspace/semanticTokens/refresh")
        assertEquals("Broken", notifications.poll(10, TimeUnit.SECONDS)!!.content)
        // A further second with nothing arriving shows that the Log-type message made no
        // notification.
        assertNull(notifications.poll(1, TimeUnit.SECONDS))
        assertEquals(listOf("Logged"), logged)
        assertEquals(listOf(uri("a.txt")), diagnostics.map { it.uri })
        assertEquals(
            listOf(EditorRefreshReason.TextDocumentPushDiagnostics, EditorRefreshReason.SemanticTokens),
            refreshes.map { it.first },
        )
    }
}
