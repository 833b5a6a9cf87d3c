// Stand-in for the IntelliJ Platform: the reporter of a progress, printing each step.
package com.intellij.platform.util.progress

interface RawProgressReporter {
    fun text(text: String?) = text?.let { println("[progress]   $it") }

    fun fraction(fraction: Double?) = fraction?.let { println("[progress]   ${(it * 100).toInt()}%") }
}

/**
 * Ignores any enclosing progress and only prints, unlike IntelliJ.
 */
suspend fun <T> reportRawProgress(action: suspend (RawProgressReporter) -> T): T = action(object : RawProgressReporter {})
