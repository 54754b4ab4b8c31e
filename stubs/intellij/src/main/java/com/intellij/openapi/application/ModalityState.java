// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application;

/**
 * The stand-in has no modality levels: invokeLater runs on the Swing event thread whatever state
 * is passed. The states exist so callers can name them.
 */
public final class ModalityState {
	public static final ModalityState NON_MODAL = new ModalityState("NON_MODAL");
	private static final ModalityState ANY = new ModalityState("ANY");

	private final String name;

	private ModalityState(String name) {
		this.name = name;
	}

	public static ModalityState any() {
		return ANY;
	}

	public static ModalityState defaultModalityState() {
		return NON_MODAL;
	}

	@Override
	public String toString() {
		return name;
	}
}
