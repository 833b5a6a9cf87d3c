// Stand-in for the IntelliJ Platform: disposables and their parent-child tree.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
