// Stand-in for the IntelliJ Platform: the refactoring messages and the renamers of the rename action.
package com.intellij.refactoring

object RefactoringBundle {
    @JvmStatic
    fun getCannotRefactorMessage(message: String?) = "Cannot perform refactoring." + (message?.let { "\n$it" } ?: "")

    @JvmStatic
    fun message(key: String, vararg params: Any?) = key
}
