/*
 * Declares a server for .txt files whose process is a fresh JVM, started with the running Java
 * executable and the tests' class path, that runs ScriptedServer's main; the options JSON becomes
 * its script.
 */
package testing

import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** Serves `*.txt` files with [ScriptedServer], which answers from [options] (a JSON object). */
class ScriptedDescriptor(options: String) : LanguageServerDescriptor<LanguageServer>("scripted") {
    /**
     * Malformed JSON fails here, when the descriptor is built.
     */
    override val initializationOptions: Any = JsonParser.parseString(options)

    override fun isSupported(file: VirtualFile) = file.extension == "txt"

    override fun getLanguageId(file: VirtualFile) = "plaintext"

    override fun createCommandLine(project: Project) =
        listOf(
            ProcessHandle.current().info().command().get(),
            "-cp",
            System.getProperty("java.class.path"),
            "testing.ScriptedServerKt",
        )
}
