// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import com.intellij.util.Consumer;

/** A consumer told where batches of items start and end. */
public interface BatchConsumer<T> extends Consumer<T> {
	default void startBatch() {
	}

	default void endBatch() {
	}
}
