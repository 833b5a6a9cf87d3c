/*
 * Checks renaming through the IDE's Renamer extension point, backed by pyright, an HTML server and
 * scripted servers. renamer opens an editor at an offset and asks every RenamerFactory for
 * renamers, expecting exactly one. rename sets the dialog answer and performs the rename on the
 * EDT. Results are read from the document or from disk, and failures from the shown hints and the
 * notification queue.
 */
package dev

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import example.HtmlDescriptor
import example.PyrightDescriptor
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testing.LanguageServerTestCase
import testing.ScriptedDescriptor

class RenameTest : LanguageServerTestCase() {
    /**
     * The DataContext answers by data key name from a small map, and single() fails if no renamer
     * or more than one is offered.
     */
    private fun renamer(name: String, offset: Int): TestableRenamer {
        val editor = open(name, offset)
        val file = file(name)
        val data = mapOf(
            CommonDataKeys.PROJECT.name to project,
            CommonDataKeys.EDITOR.name to editor,
            CommonDataKeys.VIRTUAL_FILE.name to file,
        )
        val context = DataContext { data[it] }
        return RenamerFactory.EP_NAME.extensionList.flatMap { it.createRenamers(context) }.single() as TestableRenamer
    }

    private fun rename(name: String, offset: Int, newName: String?) {
        val renamer = renamer(name, offset) as Renamer
        // A null answer acts as a cancelled dialog.
        Messages.answer = { newName }
        onEdt { renamer.performRename() }
    }

    private fun hints() = HintManager.getInstance().shownHints

    /** A workspace edit that renames the first word of a.txt to "new". */
    private fun edit() =
        """{"changes": {"${folder.toRealPath().resolve("a.txt").toUri()}":
            [{"range": {"start": {"line": 0, "character": 0}, "end": {"line": 0, "character": 3}}, "newText": "new"}]}}"""

    @AfterEach
    fun clearHints() {
        hints().clear()
        ApplicationManager.getApplication().isUnitTestMode = false
    }

    @Test
    fun `pyright renames a function across two files`() {
        val files = mapOf(
            "a.py" to "def helper(x):\n    return x + 1\n",
            "b.py" to "from a import helper\n\n\ndef main():\n    return helper(2)\n",
        )
        createProject(files, PyrightDescriptor())
        startServer("a.py")
        // Offset 4 is inside "helper"; both files must be rewritten on disk, not only in their
        // documents.
        rename("a.py", 4, "helper2")
        assertEquals("def helper2(x):\n    return x + 1\n", Files.readString(folder.resolve("a.py")))
        assertEquals("from a import helper2\n\n\ndef main():\n    return helper2(2)\n", Files.readString(folder.resolve("b.py")))
    }

    @Test
    fun `a cancelled dialog changes nothing`() {
        val scripted = ScriptedDescriptor("""{"capabilities": {"renameProvider": true}, "textDocument/rename": ${edit()}}""")
        createProject(mapOf("a.txt" to "old text\n"), scripted)
        startServer("a.txt")
        rename("a.txt", 1, null)
        assertEquals("old text\n", FileDocumentManager.getInstance().getDocument(file("a.txt"))!!.text)
    }

    @Test
    fun `an html tag is renamed through its linked editing ranges`() {
        createProject(mapOf("index.html" to "<div>x</div>\n"), HtmlDescriptor())
        startServer("index.html")
        // Offset 2 is inside the opening div tag; the closing tag must follow through the linked
        // editing ranges.
        rename("index.html", 2, "span")
        assertEquals("<span>x</span>\n", Files.readString(folder.resolve("index.html")))
    }

    @Test
    fun `a server's rejection or error, a read-only file and no able server are told to the user`() {
        val edit = edit()
        // The four cases are a prepare that answers null, a rename that answers an error, a valid
        // edit on a read-only file, and a server with no rename capability.
        val cases = listOf(
            """{"renameProvider": {"prepareProvider": true}}""" to """"textDocument/prepareRename": null""",
            """{"renameProvider": true}""" to """"textDocument/rename": {"error": {"code": 7, "message": "no <rename>"}}""",
            """{"renameProvider": true}""" to """"textDocument/rename": $edit""",
            "{}" to """"unused": 0""",
        )
        for ((capabilities, answers) in cases) {
            createProject(mapOf("a.txt" to "old text\n"), ScriptedDescriptor("""{"capabilities": $capabilities, $answers}"""))
            startServer("a.txt")
            // In the read-only case, the renamer is given the name directly with unit test mode
            // on, instead of through the dialog.
            if (answers.endsWith(edit)) {
                FileDocumentManager.getInstance().getDocument(file("a.txt"))!!.setReadOnly(true)
                ApplicationManager.getApplication().isUnitTestMode = true
                val renamer = renamer("a.txt", 1)
                onEdt { renamer.performRename("new") }
            } else {
                rename("a.txt", 1, "new")
            }
            // Each case gets a fresh project, so the hints and notifications checked below add up
            // across all four cases.
            disposeProject()
        }
        // Two cases end in a hint and the other two in error notifications from the same group.
        assertEquals(listOf("Cannot perform refactoring.", "Cannot perform refactoring."), hints())
        val errors = listOf(notifications.poll(5, TimeUnit.SECONDS)!!, notifications.poll(5, TimeUnit.SECONDS)!!)
        assertEquals(listOf(NotificationType.ERROR, NotificationType.ERROR), errors.map { it.type })
        assertEquals(listOf("Language Server RenameError"), errors.map { it.groupId }.distinct())
        assertEquals("old text\n", Files.readString(folder.resolve("a.txt")))
    }
}
