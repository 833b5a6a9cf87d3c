/*
 * Describes the HTML language server: files whose extension is exactly "html" (case-sensitive),
 * sent as language "html", served by vscode-html-language-server from serverBin over standard
 * streams.
 */
package example

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

class HtmlDescriptor : LanguageServerDescriptor<LanguageServer>("html") {
    override fun isSupported(file: VirtualFile) = file.extension == "html"

    override fun getLanguageId(file: VirtualFile) = "html"

    override fun createCommandLine(project: Project) =
        listOf(serverBin.resolve("vscode-html-language-server").toString(), "--stdio")
}
