/*
 * Wraps a predicate over client capabilities, which is tested with the `in` operator.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may advertise in its capabilities. */
class ClientFeature(internal val isAdvertised: (ClientCapabilities) -> Boolean)

/**
 * This lets callers write `feature in capabilities`.
 */
operator fun ClientCapabilities.contains(feature: ClientFeature) = feature.isAdvertised(this)
