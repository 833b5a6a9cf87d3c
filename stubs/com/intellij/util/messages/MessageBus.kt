// Stand-in for the IntelliJ Platform: message bus topics with synchronous publishers.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
            // Only this bus's own subscribers are called, unlike IntelliJ, where a topic by
            // default broadcasts to child buses too.
            for ((subscribed, handler) in subscriptions) {
                if (subscribed !== topic) continue
                try {
                    method.invoke(handler, *args.orEmpty())
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        }
    )

    fun connect(parentDisposable: Disposable? = null) = MessageBusConnection().also {
        if (parentDisposable != null) Disposer.register(parentDisposable, it)
    }

    inner class MessageBusConnection : Disposable {
        private val own = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

        fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            own += topic to handler
            subscriptions += topic to handler
        }

        override fun dispose() {
            subscriptions.removeAll(own.toSet())
        }
    }
}
