/*
 * Builds the terminal runner suited to the running IDE build. The runner class is resolved once
 * and cached in a static field. Every create call then invokes the class's Project constructor
 * reflectively.
 */
package com.privavik.codetogether.idetoide.terminal;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.util.IntelliJVersion;
import com.privavik.codetogether.util.IsolatingClassLoader;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.terminal.AbstractTerminalRunner;

/**
 * This class picks the terminal runner class matching the IDE version,
 * loading the newer one in isolation as it uses API that does not exist in older IDEs.
 */
public class ClientTerminalRunnerFactory {

    /**
     * Shared by all projects, and stays null until a lookup succeeds.
     */
    private static Class<?> runnerClass;
    
    @NotNull
    public static AbstractTerminalRunner<?> create(@NotNull Project project) {
        if (runnerClass == null) {
            try {
                // Builds at or above the given version get NewClientTerminalRunner, and older ones
                // get ClientTerminalRunner.
                if (IntelliJVersion.isOrGreaterThan(212, 4746, 0, 2021, 2, 0)) {
                    runnerClass = IsolatingClassLoader.INSTANCE
                            .findClass("com.privavik.codetogether.idetoide.terminal.NewClientTerminalRunner");
                } else {
                    runnerClass = Class.forName("com.privavik.codetogether.idetoide.terminal.ClientTerminalRunner");
                }
            } catch (Throwable t) {
                // A lookup failure leaves runnerClass null, so the next create call tries again.
                CodeTogetherCore.log(t);
            }
        }
        if (runnerClass != null) {
            try {
                return (AbstractTerminalRunner<?>) runnerClass.getConstructor(Project.class).newInstance(project);
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            }
        }
        // Thrown when the class could not be resolved or its constructor call failed.
        throw new IllegalStateException("Failed to create session client terminal runner");
    }
    
}
