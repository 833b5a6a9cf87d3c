/*
 * Describes the Pyright language server for files whose extension is exactly "py", sent as
 * language "python" and run as pyright-langserver from serverBin over standard streams; its
 * initialization options reach the server with initialize.
 */
package example

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

class PyrightDescriptor : LanguageServerDescriptor<LanguageServer>("pyright") {
    override fun isSupported(file: VirtualFile) = file.extension == "py"

    override fun getLanguageId(file: VirtualFile) = "python"

    override fun createCommandLine(project: Project) = listOf(serverBin.resolve("pyright-langserver").toString(), "--stdio")

    /** Pyright publishes its diagnostics instead of waiting to be asked for them. */
    override val initializationOptions = mapOf("disablePullDiagnostics" to true)
}
