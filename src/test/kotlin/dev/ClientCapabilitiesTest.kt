/*
 * Checks the client capabilities that ClientCapabilitiesFactory builds, in the form a server
 * receives them. They are serialized with lsp4j's own Gson and then read back as a JSON tree.
 * Every advertised enum value set must equal the full lsp4j enum in declaration order. The
 * pull-diagnostic flags must all be true, and the semantic token lists must contain a few standard
 * names.
 */
package dev

import com.google.gson.JsonObject
import dev.ide.lsp.impl.ClientCapabilitiesFactory
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientCapabilitiesTest {
    /**
     * Walks the dot-separated keys through nested objects and reads the valueSet array as ints, so
     * "symbol.tagSupport" reads symbol.tagSupport.valueSet; a missing key ends in an exception
     * rather than an assertion message.
     */
    private fun JsonObject.values(path: String) =
        path.split('.').fold(this) { json, key -> json[key].asJsonObject }["valueSet"].asJsonArray.map { it.asInt }

    @Test
    fun `the capabilities sent list every enum value, the 3_18 diagnostic fields and the standard token names`() {
        val capabilities = ClientCapabilitiesFactory.createClientCapabilities()
        // lsp4j's Gson writes enums as their numeric values, which is why the sets are compared
        // with each entry's value field.
        val json = MessageJsonHandler(emptyMap()).gson.toJsonTree(capabilities).asJsonObject
        val textDocument = json["textDocument"].asJsonObject
        assertEquals(SymbolKind.entries.map { it.value }, textDocument.values("documentSymbol.symbolKind"))
        assertEquals(SymbolTag.entries.map { it.value }, json["workspace"].asJsonObject.values("symbol.tagSupport"))
        assertEquals(CompletionItemKind.entries.map { it.value }, textDocument.values("completion.completionItemKind"))
        assertEquals(DiagnosticTag.entries.map { it.value }, textDocument.values("publishDiagnostics.tagSupport"))

        val diagnostic = textDocument["diagnostic"].asJsonObject
        for (field in listOf("dynamicRegistration", "relatedDocumentSupport", "codeDescriptionSupport", "dataSupport")) {
            assertTrue(diagnostic[field].asBoolean, field)
        }
        assertTrue(diagnostic["relatedInformation"].asBoolean)
        assertEquals(DiagnosticTag.entries.map { it.value }, diagnostic.values("tagSupport"))

        val semanticTokens = textDocument["semanticTokens"].asJsonObject
        // containsAll lets the lists hold more names than the three checked.
        fun names(key: String) = semanticTokens[key].asJsonArray.map { it.asString }
        assertTrue(names("tokenTypes").containsAll(listOf("namespace", "function", "decorator")))
        assertTrue(names("tokenModifiers").containsAll(listOf("declaration", "readonly", "defaultLibrary")))
    }
}
