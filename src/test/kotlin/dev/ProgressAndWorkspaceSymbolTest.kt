/*
 * Checks work-done progress and workspace symbol search. Progress is observed through
 * runningBackgroundProgress, whose entries pair a key that can be cancelled with a title. Searches
 * go through LanguageServerNavigationItem.search and run blocking, unless the test needs to cancel
 * them. Pyright supplies real progress and symbols, while the scripted server supplies tokens,
 * partial results, resolves and failures.
 */
package dev

import com.google.gson.JsonParser
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.platform.ide.progress.runningBackgroundProgress
import dev.ide.lsp.features.workspaceSymbol.LanguageServerNavigationItem
import example.PyrightDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testing.LanguageServerTestCase
import testing.ScriptedDescriptor

class ProgressAndWorkspaceSymbolTest : LanguageServerTestCase() {
    private fun uri(name: String) = folder.toRealPath().resolve(name).toUri().toString()

    private fun search(query: String) = runBlocking { LanguageServerNavigationItem.search(project, query) }

    @Test
    fun `pyright's analysis progress begins and ends`() {
        val pyright = PyrightDescriptor()
        // Workspace mode makes pyright analyze all 60 modules, each holding 60 functions, not just
        // the open file, so its progress must begin and later end.
        pyright.clientConfiguration.settings =
            JsonParser.parseString("""{"python": {"analysis": {"diagnosticMode": "workspace"}}}""").asJsonObject
        val module = (1..60).joinToString("\n\n") { "def f$it(x: int) -> int:\n    return [x * $it for _ in range(x)][0]" }
        createProject((1..60).associate { "m$it.py" to module } + ("a.py" to "import m1\n"), pyright)
        startServer("a.py")
        eventually { runningBackgroundProgress.takeIf { it.isNotEmpty() } }
        // The end may take a while, hence the larger limit passed to eventually.
        eventually(120) { runningBackgroundProgress.isEmpty().takeIf { it } }
    }

    @Test
    fun `a user's cancel of a progress is sent to the server`() {
        createProject(mapOf("a.txt" to ""), ScriptedDescriptor("""{"capabilities": {}}"""))
        val server = startServer("a.txt")
        // The server creates token "t" first, then begins a cancellable progress titled Indexing
        // under it.
        server.execute("request", "window/workDoneProgress/create", """{"token": "t"}""".json())
        fun progress(value: String) = server.execute("notify", "$/progress", """{"token": "t", "value": $value}""".json())
        progress("""{"kind": "begin", "title": "Indexing", "cancellable": true}""")
        progress("""{"kind": "report", "message": "half", "percentage": 50}""")
        // The progress is found by its title and cancelled through its key, as a user would cancel
        // it.
        eventually { runningBackgroundProgress.entries.find { it.value == "Indexing" } }.key.cancel()
        val cancel = eventually { server.received("window/workDoneProgress/cancel").firstOrNull() }
        // The token must come back as the JSON string "t", not as a number.
        assertEquals("\"t\"", cancel.asJsonObject["token"].toString())
    }

    @Test
    fun `a cancelled search ends the progress of its work-done token`() {
        // The scripted options make a progress titled Searching run while the symbol request is
        // open.
        val scripted = ScriptedDescriptor("""{"capabilities": {"workspaceSymbolProvider": true}, "progress": "Searching"}""")
        createProject(mapOf("a.txt" to ""), scripted)
        startServer("a.txt")
        // The search runs on another dispatcher, so the test thread can wait for its progress and
        // then cancel the job.
        val search = CoroutineScope(Dispatchers.Default).launch { LanguageServerNavigationItem.search(project, "x") }
        eventually { runningBackgroundProgress.values.find { it == "Searching" } }
        search.cancel()
        eventually { runningBackgroundProgress.values.none { it == "Searching" }.takeIf { it } }
    }

    @Test
    fun `pyright's workspace symbols navigate to their definition`() {
        createProject(mapOf("a.py" to "import b\n\n\ndef helper():\n    pass\n", "b.py" to "x = 1\n"), PyrightDescriptor())
        startServer("a.py")
        val item = eventually { search("help").find { it.getName() == "helper" } }
        onEdt { item.navigate(true) }
        val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
        // "import b\n" and two blank lines take offsets 0 to 10 and "def " takes 11 to 14, so the
        // caret must stop at 15, at the start of helper.
        assertEquals(15, editor.caretModel.offset)
    }

    @Test
    fun `partial results stream in, a symbol given by its URI is resolved, and failures and empty results end the search`() {
        // This symbol has a URI but no range, so navigating to it needs workspaceSymbol/resolve.
        val symbol = """{"name": "helper", "kind": 12, "location": {"uri": "${uri("b.txt")}"}}"""
        val range = """{"start": {"line": 1, "character": 4}, "end": {"line": 1, "character": 10}}"""
        val resolved = """{"name": "helper", "kind": 12, "location": {"uri": "${uri("b.txt")}", "range": $range}}"""
        fun options(symbols: String, partial: String) =
            """{"capabilities": {"workspaceSymbolProvider": {"resolveProvider": true}}, "workspace/symbol": $symbols,
                "partialResults": $partial, "workspaceSymbol/resolve": $resolved}"""
        val scripted = ScriptedDescriptor(options("[]", "[[$symbol], [$resolved]]"))
        createProject(mapOf("a.txt" to "", "b.txt" to "x\ndef helper"), scripted)
        startServer("a.txt")
        // The final answer is empty, so both items come from the two partial batches.
        val items = search("help")
        assertEquals(2, items.size)
        onEdt { items[0].navigate(true) }
        assertEquals(6, FileEditorManager.getInstance(project).selectedTextEditor!!.caretModel.offset)
        disposeProject()

        val failed = """{"error": {"code": -32603, "message": "failed"}}"""
        // An error response, or an empty partial batch before a final answer holding a symbol,
        // must both end the search with no items.
        for ((symbols, partial) in listOf(failed to "[]", "[$symbol]" to "[[]]")) {
            createProject(emptyMap(), ScriptedDescriptor(options(symbols, partial)))
            startServer("a.txt")
            assertEquals(emptyList<Any>(), search("help"))
            disposeProject()
        }
    }
}
