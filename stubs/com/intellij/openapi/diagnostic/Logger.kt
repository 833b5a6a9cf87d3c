// Stand-in for the IntelliJ Platform: a logger writing warnings and errors to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
    fun isDebugEnabled() = debugEnabled

    fun debug(message: String) {
        if (debugEnabled) System.err.println("DEBUG [$category] $message")
    }

    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level [$category] $message" + (t?.let { " $it" } ?: ""))
    }

    companion object {
        /**
         * One switch for every category, unlike the platform's per-category debug levels.
         */
        @JvmStatic
        var debugEnabled = System.getProperty("idea.debug") != null

        @JvmStatic
        fun getInstance(category: String) = Logger(category)

        @JvmStatic
        fun getInstance(cls: Class<*>) = Logger("#" + cls.name)
    }
}
