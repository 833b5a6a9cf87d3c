/*
 * Gives each work-done token an unbounded channel of updates in a concurrent map. begin shows a
 * background progress that displays its first update, then drains the channel until end, cancel or
 * dispose closes it. Updates sent after create but before begin wait in the channel and are shown
 * right after the first one. A token's presence in the map decides whether a cancellation is
 * reported through onCancel.
 */
package dev.j_a.ide.lsp

import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.RawProgressReporter
import com.intellij.platform.util.progress.reportRawProgress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Shows the server's work-done progress in the host's background progress, one for each token,
 * and calls [onCancel] with the token when the user cancels a cancellable one.
 */
class ProgressRouter(private val project: Project, private val onCancel: (Either<String, Int>) -> Unit) {
    private class Update(val message: String?, val percentage: Int?)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val updates = ConcurrentHashMap<Either<String, Int>, Channel<Update>>()

    private fun channel(token: Either<String, Int>) = updates.getOrPut(token) { Channel(Channel.UNLIMITED) }

    /**
     * This only makes the channel, so reports can queue before begin.
     */
    fun create(token: Either<String, Int>) {
        channel(token)
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        val channel = channel(token)
        scope.launch {
            try {
                withBackgroundProgress(project, title, cancellable) {
                    reportRawProgress { reporter ->
                        reporter.show(Update(message, percentage))
                        // The loop ends only when the channel is closed, which is what finishes
                        // the progress.
                        for (update in channel) reporter.show(update)
                    }
                }
            } catch (e: CancellationException) {
                // remove returns non-null only when end, cancel or dispose has not already removed
                // the token, so onCancel fires once and only for progress cancelled from outside.
                // The exception is rethrown so cancellation still propagates.
                if (updates.remove(token) != null) onCancel(token)
                throw e
            }
        }
    }

    private fun RawProgressReporter.show(update: Update) {
        text(update.message)
        // A percentage of 45 becomes a fraction of 0.45, and a null percentage passes null.
        fraction(update.percentage?.let { it / 100.0 })
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        // Reports for a token with no channel are dropped. The channel is unlimited, so trySend
        // fails only once the channel is closed.
        updates[token]?.trySend(Update(message, percentage))
    }

    fun end(token: Either<String, Int>, message: String?) {
        updates.remove(token)?.close()
    }

    /** Ends the progress of a request that was cancelled. */
    fun cancel(token: Either<String, Int>) {
        updates.remove(token)?.close()
    }

    fun dispose() {
        // Removing each token before cancelling the scope means the catch in begin finds nothing
        // to remove, so dispose never triggers onCancel.
        updates.keys.toList().forEach { updates.remove(it)?.close() }
        scope.cancel()
    }
}
