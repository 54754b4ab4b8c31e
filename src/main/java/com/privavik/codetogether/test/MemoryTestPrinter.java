/*
 * Captures test-console output in memory instead of displaying it. Text goes into a buffered
 * string writer, except the piece following a SYSTEM_OUTPUT marker starting with "expected" or
 * "actual", which is stored separately. A DeferredTask completes printingCompleted when it runs;
 * the constructor schedules it with 200, and each print that reaches the writer reschedules it
 * with 50.
 */
package com.privavik.codetogether.test;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.util.DeferredTask;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.testframework.Printable;
import com.intellij.execution.testframework.Printer;
import com.intellij.execution.ui.ConsoleViewContentType;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class MemoryTestPrinter implements Printer {

    private final StringWriter stringWriter = new StringWriter();
    private final BufferedWriter writer = new BufferedWriter(stringWriter);
    private String expected;
    private String actual;
    /**
     * Set by a marker and cleared by the next print call that gets past the ignore check, whose
     * text becomes the value.
     */
    private boolean nextExpected = false;
    private boolean nextActual = false;
    private final boolean ignoreNormalOutput;

    private final CompletableFuture<Void> printingCompleted = new CompletableFuture<>();

    private final DeferredTask deferredCompletionTask = new DeferredTask() {

        @Override
        protected void run() {
            printingCompleted.complete(null);
        }
    };

    public CompletableFuture<Void> getPrintingCompleted() {
        return printingCompleted;
    }

    public MemoryTestPrinter() {
        this(false);
    }

    public MemoryTestPrinter(boolean ignoreNormalOutput) {
        this.ignoreNormalOutput = ignoreNormalOutput;
        deferredCompletionTask.schedule(200);
    }

    @Override
    public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
        try {
            // This runs before the marker logic, so with ignoreNormalOutput a value sent as
            // NORMAL_OUTPUT is dropped and the pending flag stays set for a later call.
            if (ignoreNormalOutput && contentType == ConsoleViewContentType.NORMAL_OUTPUT) {
                return;
            }

            if (ConsoleViewContentType.SYSTEM_OUTPUT == contentType
                    && text.toLowerCase(Locale.ROOT).startsWith("expected")) {
                nextExpected = true;
                return;
            } else if (ConsoleViewContentType.SYSTEM_OUTPUT == contentType
                    && text.toLowerCase(Locale.ROOT).startsWith("actual")) {
                nextActual = true;
                return;
            } else if (nextExpected) {
                // Only one trailing newline is removed: "foo\n" gives "foo", and "foo\n\n" gives
                // "foo\n".
                if (text.endsWith("\n")) {
                    expected = text.substring(0, text.length() - 1);
                } else {
                    expected = text;
                }
                nextExpected = false;
                return;
            } else if (nextActual) {
                if (text.endsWith("\n")) {
                    actual = text.substring(0, text.length() - 1);
                } else {
                    actual = text;
                }
                nextActual = false;
                return;
            }
            // This and the earlier returns skip the reschedule at the end, so markers, captured
            // values and whitespace-only text do not delay completion.
            if (text.trim().isEmpty()) {
                return;
            }
            if (shouldAddNewLine(text)) {
                text += "\n";
            }
            writer.write(text);
        } catch (Exception e) {
            CodeTogetherCore.log(e);
        }
        deferredCompletionTask.schedule(50);
    }

    @Override
    public void onNewAvailable(@NotNull Printable printable) {
    }

    @Override
    public void printHyperlink(@NotNull String text, HyperlinkInfo info) {
    }

    @Override
    public void mark() {
    }

    public String getMessage() {
        try {
            // BufferedWriter holds text until flushed, so without this the string could miss
            // recent output.
            writer.flush();
        } catch (Exception e) {
            CodeTogetherCore.log(e);
        }
        return stringWriter.toString();
    }

    public String getExpected() {
        return expected;
    }

    public String getActual() {
        return actual;
    }

    /**
     * Text without a trailing newline gets one, so "done" is written as "done\n"; lines starting
     * "> Task :" are written as received.
     */
    private boolean shouldAddNewLine(String text) {
        if (text.startsWith("> Task :")) {
            return false;
        }
        return !text.endsWith("\n");
    }
}
