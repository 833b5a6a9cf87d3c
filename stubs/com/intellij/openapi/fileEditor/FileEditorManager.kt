// Stand-in for the IntelliJ Platform: the documents of files, their saving, and the files open in editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()
    private val savedStamps = ConcurrentHashMap<Document, Long>()

    fun getDocument(file: VirtualFile): Document? {
        if (!file.exists() || file.isDirectory) return null
        return documents.getOrPut(file) {
            // Only \r\n becomes \n here; the platform also converts lone \r separators.
            Document(Files.readString(file.toNioPath()).replace("\r\n", "\n"), file.isWritable).also { savedStamps[it] = 0 }
        }
    }

    fun getFile(document: Document): VirtualFile? = documents.entries.find { it.value === document }?.key

    fun saveAllDocuments() = documents.values.forEach { saveDocument(it) }

    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        if (savedStamps[document] == document.modificationStamp || !file.exists()) return
        Files.writeString(file.toNioPath(), document.charsSequence)
        savedStamps[document] = document.modificationStamp
        // Only afterDocumentSaved is published; the platform sends beforeDocumentSaving first.
        ApplicationManager.getApplication().messageBus
            .syncPublisher(FileDocumentManagerListener.TOPIC)
            .afterDocumentSaved(document)
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface FileDocumentManagerListener {
    fun afterDocumentSaved(document: Document) {}

    companion object {
        @JvmField
        val TOPIC = Topic("Document saving", FileDocumentManagerListener::class.java)
    }
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int)

class FileEditorManager(private val project: Project) {
    private val editors = LinkedHashMap<VirtualFile, Editor>()

    val openFiles: Array<VirtualFile> get() = synchronized(editors) { editors.keys.toTypedArray() }
    var selectedTextEditor: Editor? = null
        private set

    /**
     * Returns the editor itself, whereas the platform's openFile returns an array of FileEditor.
     */
    fun openFile(file: VirtualFile, focusEditor: Boolean): Editor? {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
        val (editor, opened) = synchronized(editors) {
            editors[file]?.let { it to false } ?: (TextEditor(project, document).also { editors[file] = it } to true)
        }
        if (focusEditor) selectedTextEditor = editor
        if (opened) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        return editor
    }

    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? =
        openFile(descriptor.file, focusEditor)?.also { it.caretModel.moveToOffset(descriptor.offset) }

    fun closeFile(file: VirtualFile) {
        val editor = synchronized(editors) { editors.remove(file) } ?: return
        if (selectedTextEditor === editor) selectedTextEditor = null
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    private class TextEditor(override val project: Project, override val document: Document) : Editor {
        override val caretModel = CaretModel()
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("File editors", FileEditorManagerListener::class.java)
    }
}
