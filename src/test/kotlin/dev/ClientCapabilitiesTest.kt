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
    private fun JsonObject.values(path: String) =
        path.split('.').fold(this) { json, key -> json[key].asJsonObject }["valueSet"].asJsonArray.map { it.asInt }

    @Test
    fun `the capabilities sent list every enum value, the 3_18 diagnostic fields and the standard token names`() {
        val json = MessageJsonHandler(emptyMap()).gson.toJsonTree(ClientCapabilitiesFactory.createClientCapabilities()).asJsonObject
        val textDocument = json["textDocument"].asJsonObject
        assertEquals(SymbolKind.entries.map { it.value }, textDocument.values("documentSymbol.symbolKind"))
        assertEquals(SymbolTag.entries.map { it.value }, json["workspace"].asJsonObject.values("symbol.tagSupport"))
        assertEquals(CompletionItemKind.entries.map { it.value }, textDocument.values("completion.completionItemKind"))
        assertEquals(DiagnosticTag.entries.map { it.value }, textDocument.values("publishDiagnostics.tagSupport"))

        val diagnostic = textDocument["diagnostic"].asJsonObject
        for (field in listOf("dynamicRegistration", "relatedDocumentSupport", "codeDescriptionSupport", "dataSupport", "relatedInformation")) {
            assertTrue(diagnostic[field].asBoolean, field)
        }
        assertEquals(DiagnosticTag.entries.map { it.value }, diagnostic.values("tagSupport"))

        val semanticTokens = textDocument["semanticTokens"].asJsonObject
        assertTrue(semanticTokens["tokenTypes"].asJsonArray.map { it.asString }.containsAll(listOf("namespace", "function", "decorator")))
        assertTrue(semanticTokens["tokenModifiers"].asJsonArray.map { it.asString }.containsAll(listOf("declaration", "readonly", "defaultLibrary")))
    }
}
