// Stand-in for the IntelliJ Platform: something that releases its resources when it is disposed.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
