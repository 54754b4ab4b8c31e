// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

public class VirtualFilePropertyEvent extends VirtualFileEvent {
	private final String propertyName;
	private final Object oldValue;
	private final Object newValue;

	public VirtualFilePropertyEvent(Object requestor, VirtualFile file, String propertyName, Object oldValue,
			Object newValue, boolean fromRefresh) {
		super(requestor, file, file.getParent(), 0, 0, fromRefresh);
		this.propertyName = propertyName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
