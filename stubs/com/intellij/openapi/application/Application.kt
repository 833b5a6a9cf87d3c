// Stand-in for the IntelliJ Platform: the application, its event dispatch thread and read actions.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

class Application {
    @Volatile
    var isUnitTestMode = false

    val messageBus = MessageBus()
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication() = application
}

/** The platform's EDT dispatcher runs on the real Swing event dispatch thread. */
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

/**
 * Runs action with no read lock, unlike the platform's readAction.
 */
suspend fun <T> readAction(action: () -> T): T = action()
