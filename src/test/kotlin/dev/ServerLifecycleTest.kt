/*
 * Checks the server lifecycle through LanguageServerManager. Pyright starts for a python file and
 * stops when the project is disposed or when no open file needs it. It starts again when a file is
 * reopened, and a server whose command cannot run is reported. started, restarted and failures
 * record these events for the checks.
 */
package dev

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import example.PyrightDescriptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testing.LanguageServerTestCase

class ServerLifecycleTest : LanguageServerTestCase() {
    @Test
    fun `opening a python file starts pyright, and disposing the project stops it`() {
        createProject(mapOf("a.py" to "x = 1\n", "b.txt" to ""), PyrightDescriptor())
        // The list check below shows that opening b.txt first added no second pyright
        // configuration.
        open("b.txt")
        val entry = startServer("a.py")
        assertEquals("pyright", entry.id)
        assertEquals(listOf(entry), LanguageServerManager.getInstance(project).findServerConfigurations { it.id == "pyright" })
        assertTrue(entry.process.isAlive)

        // The process must be dead as soon as dispose returns, while the entry's disposable may be
        // disposed later, hence the wait.
        Disposer.dispose(project)
        assertFalse(entry.process.isAlive)
        assertTrue(LanguageServerManager.getInstance(project).findServerConfigurations { true }.isEmpty())
        eventually { Disposer.isDisposed(entry.disposable).takeIf { it } }
    }

    @Test
    fun `a server that no open file needs stops, and starts again when a file opens`() {
        createProject(mapOf("a.py" to "x = 1\n"), PyrightDescriptor())
        val entry = startServer("a.py")
        close("a.py")
        // Closing the only file that needs pyright must end its process and drop its
        // configuration.
        eventually { entry.process.isAlive.takeIf { !it } }
        assertTrue(LanguageServerManager.getInstance(project).findServerConfigurations { true }.isEmpty())
        open("a.py")
        // Reopening gives a new entry, which must be the only configuration.
        val again = restarted.poll(60, TimeUnit.SECONDS)!!
        assertEquals(listOf(again), LanguageServerManager.getInstance(project).findServerConfigurations { true })
    }

    @Test
    fun `a server that cannot start is reported with its attempt`() {
        // isSupported accepts every file, and the command names a path that was never created, so
        // starting fails.
        val missing = object : LanguageServerDescriptor<LanguageServer>("missing") {
            override fun isSupported(file: VirtualFile) = true

            override fun getLanguageId(file: VirtualFile) = "python"

            override fun createCommandLine(project: Project) = listOf(folder.resolve("no-such-server").toString())
        }
        createProject(mapOf("a.py" to ""), missing)
        open("a.py")
        // The failure reports attempt 1 with an IOException, and nothing counts as started.
        val (attempt, cause) = failures.poll(30, TimeUnit.SECONDS)!!
        assertEquals(1, attempt)
        assertTrue(cause is IOException)
        assertTrue(started.isEmpty())
    }
}
