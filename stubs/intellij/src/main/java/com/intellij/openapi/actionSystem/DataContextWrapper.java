// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** A data context that answers from another one; subclasses override {@link #getData(String)}. */
public class DataContextWrapper implements DataContext {
    private final DataContext delegate;

    public DataContextWrapper(DataContext delegate) {
        this.delegate = delegate != null ? delegate : DataContext.EMPTY_CONTEXT;
    }

    public DataContext getDelegate() {
        return delegate;
    }

    @Override
    public Object getData(String dataId) {
        return delegate.getData(dataId);
    }
}
