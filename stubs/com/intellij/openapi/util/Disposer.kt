// Stand-in for the IntelliJ Platform: the disposer tree, and text ranges.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

    @JvmStatic
    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
    }

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) = synchronized(this) {
        children.getOrPut(parent) { ArrayList() } += child
    }

    @JvmStatic
    fun isDisposed(disposable: Disposable) = synchronized(this) { disposable in disposed }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val toDispose = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty().reversed()
        }
        toDispose.forEach { dispose(it) }
        disposable.dispose()
    }
}

class TextRange(val startOffset: Int, val endOffset: Int) {
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
}
