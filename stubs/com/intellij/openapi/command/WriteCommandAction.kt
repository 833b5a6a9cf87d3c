// Stand-in for the IntelliJ Platform: write commands run on the event dispatch thread.
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    withContext(Dispatchers.EDT) { action() }

object WriteCommandAction {
    /**
     * Runs directly, with no write action or command.
     */
    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = runnable.run()
}
