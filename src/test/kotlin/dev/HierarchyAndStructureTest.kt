/*
 * Checks call hierarchy and document symbols against pyright and against a scripted server. base
 * starts the server for a file, prepares the call hierarchy at an offset and wraps the single
 * returned item as a root node. The caller and callee tree structures then expand that root
 * through the shared support object. tree flattens symbol trees to strings, so a whole nesting is
 * compared in one assertion.
 */
package dev

import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy.LanguageServerCallHierarchySupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel
import dev.j_a.ide.lsp.features.hierarchy.LanguageServerHierarchyNodeDescriptor
import dev.lsp.features.hierarchy.callHierarchy.tree.CalleeTreeStructure
import dev.lsp.features.hierarchy.callHierarchy.tree.CallerTreeStructure
import example.HtmlDescriptor
import example.PyrightDescriptor
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DocumentSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testing.LanguageServerTestCase
import testing.ScriptedDescriptor

class HierarchyAndStructureTest : LanguageServerTestCase() {
    private val support = LanguageServerCallHierarchySupport()
    /**
     * Set by base, so base must run before any tree structure or symbol request uses it.
     */
    private lateinit var server: LanguageServerConfiguration<*>

    /**
     * single() fails unless the server prepares exactly one item at the offset.
     */
    private fun base(name: String, offset: Int): LanguageServerHierarchyNodeDescriptor {
        server = startServer(name)
        val document = FileDocumentManager.getInstance().getDocument(file(name))!!
        val item = runBlocking { support.prepareCallHierarchy(server, file(name), document, offset) }
        return LanguageServerHierarchyNodeDescriptor(project, null, item.single(), true)
    }

    /**
     * Renders each symbol as its name followed by its children's list, so main holding inner
     * becomes "main[inner[]]" and a leaf becomes "f[]".
     */
    private fun tree(symbols: List<DocumentSymbol>): List<String> = symbols.map { "${it.name}${tree(it.children.orEmpty())}" }

    @Test
    fun `pyright gives the callers and callees of a function, and the nested symbols of a file`() {
        val files = mapOf(
            "a.py" to "def helper(x):\n    return x + 1\n",
            "b.py" to "from a import helper\n\n\ndef main():\n    def inner():\n        return 1\n    return helper(inner())\n",
        )
        createProject(files, PyrightDescriptor())
        // Offset 4 is the start of "helper" in "def helper".
        val helper = base("a.py", 4)
        val callers = CallerTreeStructure(project, server, support, helper)
        assertEquals(listOf("main"), callers.getChildElements(helper).map { it.toString() })

        // The caller found for helper is wrapped as a new root to ask for main's own callees:
        // helper and the nested inner.
        val caller = (callers.getChildElements(helper)[0] as LanguageServerHierarchyNodeDescriptor).item
        val main = LanguageServerHierarchyNodeDescriptor(project, null, caller, true)
        val callees = CalleeTreeStructure(project, server, support, main)
        assertEquals(listOf("helper", "inner"), callees.getChildElements(main).map { it.toString() })

        val symbols =
            runBlocking { LanguageServerStructureViewModel.loadDocumentSymbols(server, server.uriFromClient(file("b.py"))) }
        assertEquals(listOf("main[inner[]]"), tree(symbols))
    }

    @Test
    fun `only the server that serves a file is asked about it`() {
        // Both servers run and the scripted one claims document symbols, so only the check of
        // which server serves p.html can leave it out.
        val scripted = ScriptedDescriptor("""{"capabilities": {"documentSymbolProvider": true}}""")
        createProject(mapOf("a.txt" to "", "p.html" to "<p>x</p>\n"), scripted, HtmlDescriptor())
        startServer("a.txt")
        val html = startServer("p.html")
        val feature = ServerFeatures.TextDocument.documentSymbol
        val servers = LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.isSupported(file("p.html"), feature, null) }
        assertEquals(listOf(html), servers)
    }

    @Test
    fun `a null answer gives no children and flat symbol information becomes roots`() {
        val range = """{"start": {"line": 0, "character": 0}, "end": {"line": 0, "character": 1}}"""
        val uri = folder.toRealPath().resolve("a.txt").toUri()
        val item = """{"name": "f", "kind": 12, "uri": "$uri", "range": $range, "selectionRange": $range}"""
        val information = """[{"name": "f", "kind": 12, "location": {"uri": "x", "range": $range}},
            {"name": "g", "kind": 12, "containerName": "f", "location": {"uri": "x", "range": $range}}]"""
        // incomingCalls answers null, which must give no callers rather than an error. The flat
        // symbol information becomes two roots, even g, whose container is f.
        val options = """{"capabilities": {"callHierarchyProvider": true}, "textDocument/prepareCallHierarchy": [$item],
            "callHierarchy/incomingCalls": null, "textDocument/documentSymbol": $information}"""
        createProject(mapOf("a.txt" to "f\n"), ScriptedDescriptor(options))
        val base = base("a.txt", 0)
        assertEquals(0, CallerTreeStructure(project, server, support, base).getChildElements(base).size)
        val symbols =
            runBlocking { LanguageServerStructureViewModel.loadDocumentSymbols(server, server.uriFromClient(file("a.txt"))) }
        assertEquals(listOf("f[]", "g[]"), tree(symbols))
    }
}
