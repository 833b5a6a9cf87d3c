// Stand-in for the IntelliJ Platform: modal and background progress, printed; a background progress can be cancelled by the user.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import java.awt.ActiveEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

/** Runs [action] while the event dispatch thread goes on dispatching events, as under a modal progress dialog. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    println("[progress] $title")
    if (!EventQueue.isDispatchThread()) return runBlocking(block = action)
    // Unlike IntelliJ, no dialog is shown, so nothing here lets the user cancel the action.
    val result = GlobalScope.async(Dispatchers.Default) { coroutineScope(action) }
    result.invokeOnCompletion { EventQueue.invokeLater {} }
    val queue = Toolkit.getDefaultToolkit().systemEventQueue
    while (!result.isCompleted) (queue.nextEvent as? ActiveEvent)?.dispatch()
    return runBlocking { result.await() }
}

/** The background progresses that are running, with their titles: cancelling one is the user's cancel. */
val runningBackgroundProgress = ConcurrentHashMap<Job, String>()

/**
 * The project and cancellable arguments are ignored, so any running progress can be cancelled
 * through runningBackgroundProgress.
 */
suspend fun <T> withBackgroundProgress(
    project: Project,
    title: String,
    cancellable: Boolean,
    action: suspend CoroutineScope.() -> T,
): T =
    coroutineScope {
        println("[progress] started: $title")
        runningBackgroundProgress[coroutineContext.job] = title
        try {
            action()
        } finally {
            runningBackgroundProgress.remove(coroutineContext.job)
            println("[progress] finished: $title")
        }
    }
