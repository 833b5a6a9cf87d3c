// Stand-in for the IntelliJ Platform: thread assertions.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
    @JvmStatic
    fun assertEventDispatchThread() =
        check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}
