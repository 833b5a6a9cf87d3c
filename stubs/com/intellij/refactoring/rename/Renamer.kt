// Stand-in for the IntelliJ Platform: renamers, created for the rename action by the renamer factories.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

interface Renamer {
    fun getPresentableText(): String

    fun performRename()
}

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<RenamerFactory>("com.intellij.renamerFactory")
    }
}
