/*
 * Asks a configuration's server for the call hierarchy items at an editor offset and wraps each
 * item with that configuration's id. The offset becomes a line and character in the encoding
 * negotiated with that server, and the file becomes its server-form URI. A null reply from the
 * server gives an empty list.
 */
package dev.j_a.ide.lsp.api.features.hierarchy.callHierarchy

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.features.hierarchy.LanguageServerHierarchyItem
import dev.j_a.ide.lsp.api.uri.DocumentUris
import dev.lsp.features.hierarchy.callHierarchy.tree.CallHierarchyItemAdapter
import org.eclipse.lsp4j.CallHierarchyPrepareParams

/** Finds the call hierarchy items at a position, the roots of the callers' and callees' trees. */
open class LanguageServerCallHierarchySupport {
    open suspend fun prepareCallHierarchy(
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        document: Document,
        offset: Int,
    ): List<LanguageServerHierarchyItem> {
        val params = CallHierarchyPrepareParams(
            DocumentUris.asIdentifier(configuration.uriFromClient(file)),
            configuration.positionEncoding.offsetToPosition(document, offset),
        )
        val items = configuration.sendRequestAsync { it.textDocumentService.prepareCallHierarchy(params) }
        return items.orEmpty().map { CallHierarchyItemAdapter(configuration.id, it) }
    }
}
