// Stand-in for the IntelliJ Platform: dialogs answered by a handler that the host sets (standard input, or a test's answer).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

fun interface InputValidator {
    fun checkInput(inputString: String?): Boolean
}

object Messages {
    /** Answers a dialog shown with the given text; `null` cancels it. */
    @JvmStatic
    @Volatile
    var answer: (String) -> String? = { null }

    /** Returns the index of the chosen option, or -1 when the dialog is cancelled. */
    @JvmStatic
    fun showDialog(
        project: Project?,
        message: String,
        title: String,
        options: Array<String>,
        defaultOptionIndex: Int,
        icon: Icon?,
    ): Int {
        val reply = answer("$title: $message ${options.joinToString(prefix = "[", postfix = "]")}") ?: return -1
        return options.indexOf(reply)
    }

    /**
     * An answer the validator rejects gives null, as if cancelled; the platform's dialog stays
     * open instead.
     */
    @JvmStatic
    fun showInputDialog(
        project: Project?,
        message: String?,
        title: String?,
        icon: Icon?,
        initialValue: String?,
        validator: InputValidator?,
    ): String? =
        answer("$title: $message [$initialValue]")?.takeIf { validator?.checkInput(it) != false }
}
