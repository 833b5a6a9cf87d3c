// Stand-in for the IntelliJ Platform: the refactoring messages, answered with their keys.
package com.intellij.refactoring

object RefactoringBundle {
    @JvmStatic
    fun getCannotRefactorMessage(message: String?) = "Cannot perform refactoring." + (message?.let { "\n$it" } ?: "")

    @JvmStatic
    fun message(key: String) = key
}
