/*
 * Builds a workspace folder from a directory, naming it by the directory's name and giving its URI
 * in the server's form.
 */
package dev.j_a.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.WorkspaceFolder

object WorkspaceFolderFactory {
    fun create(folder: VirtualFile, configuration: LanguageServerConfiguration<*>): WorkspaceFolder? =
        WorkspaceFolder(configuration.uriFromClient(folder).serverUri, folder.name)
}
