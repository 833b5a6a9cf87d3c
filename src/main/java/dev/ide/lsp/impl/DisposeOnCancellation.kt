package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.awaitCancellation
import java.util.concurrent.atomic.AtomicReference

/**
 * Suspends until cancelled, then disposes the referenced disposable if it is
 * still set.
 */
internal suspend fun disposeOnCancellation(
    disposableRef: AtomicReference<Disposable?>,
) {
    try {
        awaitCancellation()
    } finally {
        val disposable = disposableRef.getAndSet(null)
        if (disposable != null) {
            Disposer.dispose(disposable)
        }
    }
}
