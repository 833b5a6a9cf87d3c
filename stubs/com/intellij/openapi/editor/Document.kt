// Stand-in for the IntelliJ Platform: documents, editors and document events.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class Document(text: CharSequence, private var writable: Boolean) {
    private val content = StringBuilder(text)

    var modificationStamp = 0L
        private set

    val charsSequence: CharSequence get() = content
    val text: String get() = content.toString()

    fun setReadOnly(readOnly: Boolean) {
        writable = !readOnly
    }

    fun insertString(offset: Int, text: CharSequence) = replaceString(offset, offset, text)

    /**
     * No write action is required here, unlike the platform, which asserts write access before any
     * change.
     */
    fun replaceString(startOffset: Int, endOffset: Int, text: CharSequence) {
        if (!writable) throw ReadOnlyModificationException(this, null)
        val event = DocumentEvent(this, startOffset, content.substring(startOffset, endOffset), text)
        content.replace(startOffset, endOffset, text.toString())
        modificationStamp++
        EditorFactory.getInstance().eventMulticaster.listeners.forEach { it.documentChanged(event) }
    }
}

class ReadOnlyModificationException(val document: Document, message: String?) :
    RuntimeException(message ?: "Attempt to modify a read-only document")

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence)

/**
 * Has no beforeDocumentChange, which the platform's listener also declares.
 */
interface DocumentListener {
    fun documentChanged(event: DocumentEvent) {}
}

class CaretModel {
    var offset = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}

interface Editor {
    val project: Project?
    val document: Document
    val caretModel: CaretModel
}

class EditorFactory {
    val eventMulticaster = EventMulticaster()

    class EventMulticaster {
        internal val listeners = CopyOnWriteArrayList<DocumentListener>()

        fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
            listeners += listener
            Disposer.register(parentDisposable) { listeners -= listener }
        }
    }

    companion object {
        private val instance = EditorFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
