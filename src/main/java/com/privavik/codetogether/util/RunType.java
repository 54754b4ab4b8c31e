/*
 * Classifies a run in a fixed order: a Gradle test console first, then the handler's toString text
 * matched by the pytest, unittest and JUnit helpers, else OTHER. The first match wins.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.test.helper.KotlinTestHelper;
import com.privavik.codetogether.test.helper.PythonTestHelper;
import com.intellij.build.BuildView;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public enum RunType {
    PYTHON_PYTEST,
    PYTHON_UNITTEST,
    KOTLIN_JUNIT_MAVEN,
    GRADLE,
    OTHER;

    public static RunType detectTestType(ExecutionEnvironment env, ProcessHandler handler) {
        if (isGradle(env, handler)) {
            return GRADLE;
        }

        String command = handler.toString();

        if (PythonTestHelper.isPytestCommand(command)) {
            return PYTHON_PYTEST;
        }

        if (PythonTestHelper.isUnittestCommand(command)) {
            return PYTHON_UNITTEST;
        }

        if (KotlinTestHelper.isJunitCommand(command)) {
            return KOTLIN_JUNIT_MAVEN;
        }

        return OTHER;
    }

    private static boolean isGradle(ExecutionEnvironment env, ProcessHandler handler) {
        RunContentDescriptor contentDescriptor = RunContentManager.getInstance(env.getProject()).findContentDescriptor(env.getExecutor(), handler);
        // No run content for this executor and handler, or no console, means not Gradle.
        if (contentDescriptor == null) {
            return false;
        }
        Object console = contentDescriptor.getExecutionConsole();
        if (console == null || (console instanceof SMTRunnerConsoleView)) {
            return false;
        }
        // A BuildView is unwrapped through its private getConsoleView; if reflection fails, the
        // BuildView itself is checked below.
        if (console instanceof BuildView) {
            try {
                Method m = BuildView.class.getDeclaredMethod("getConsoleView");
                m.setAccessible(true);
                console = m.invoke(console);
            } catch (NoSuchMethodException| IllegalAccessException | InvocationTargetException e) {
            }
        }
        if (!console.getClass().getName().contains("Gradle")) {
            return false;
        }
        // A plain SMTRunnerConsoleView was rejected above, so true comes only from a BuildView
        // whose inner console is such a view with Gradle in its class name.
        return console instanceof SMTRunnerConsoleView;
    }
}
