// Stand-in for the IntelliJ Platform: the project, with the members this library calls.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

public interface Project extends Disposable {
    MessageBus getMessageBus();

    boolean isDisposed();

    <T> T getService(Class<T> serviceClass);

    String getBasePath();
}
