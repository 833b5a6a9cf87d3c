// Stand-in for the IntelliJ Platform: editor hints, printed and recorded.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import java.util.concurrent.CopyOnWriteArrayList

class HintManager {
    val shownHints = CopyOnWriteArrayList<String>()

    /**
     * Only prints and records; no hint is shown.
     */
    fun showErrorHint(editor: Editor, text: String) {
        println("[hint] $text")
        shownHints += text
    }

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
