/*
 * Chooses the workspace folders that are sent to a server.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

open class WorkspaceFolders {
    /** The project's base folder. */
    open fun findWorkspaceFolders(project: Project): List<VirtualFile> =
        listOfNotNull(LocalFileSystem.getInstance().findFileByPath(project.basePath))
}
