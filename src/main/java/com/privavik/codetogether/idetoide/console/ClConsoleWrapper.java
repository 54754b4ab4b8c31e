/*
 * Buffers console operations until an IDE ConsoleView exists, then applies them in call order.
 * consoleFuture completes once with the view, and eventsQueue is a chain of thenApply stages
 * hanging off it. Each print, clear or dispose appends a stage, so earlier calls run earlier.
 * Stages queued before init run when the view arrives; later ones run at once on the calling
 * thread. getLastTextLine bypasses the queue and reads the view's document directly.
 */
package com.privavik.codetogether.idetoide.console;

import com.privavik.codetogether.comms.MessageEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.Document;

import java.util.concurrent.CompletableFuture;

public class ClConsoleWrapper {

    private final JsonParser parser;

    private final CompletableFuture<ConsoleView> consoleFuture;
    /**
     * Tail of the operation chain, reassigned by every queued operation so the next one waits on
     * it.
     */
    private CompletableFuture<ConsoleView> eventsQueue;

    public ClConsoleWrapper() {
        parser = new JsonParser();

        consoleFuture = new CompletableFuture<>();
        // The identity stage starts the chain from the view without exposing consoleFuture to the
        // appended stages.
        eventsQueue = consoleFuture.thenApply(state -> state);
    }

    public ClConsoleWrapper(ConsoleView consoleView) {
        this();
        init(consoleView);
    }

    public void init(ConsoleView consoleView) {
        consoleFuture.complete(consoleView);
    }

    /**
     * Output may be a JSON array of {category, string}; each element is printed with its category.
     * Unknown category names fall back to STDOUT, and text that is not a JSON array is printed
     * whole as STDOUT. Example: [{"category":"STDERR","string":"x"}] prints x as error output.
     */
    public void print(String output) {
        eventsQueue = eventsQueue.thenApply(consoleView -> {
            try {
                JsonElement jsonElement = parser.parse(output);
                JsonArray asJsonArray = jsonElement.getAsJsonArray();
                for (JsonElement element : asJsonArray) {
                    JsonObject jsonObject = element.getAsJsonObject();
                    String categoryString = jsonObject.get("category").getAsString();
                    MessageEvent.Category category;
                    try {
                        category = MessageEvent.Category.valueOf(categoryString);
                    } catch (IllegalArgumentException e) {
                        category = MessageEvent.Category.STDOUT;
                    }
                    String text = jsonObject.get("string").getAsString();
                    print(consoleView, text, category);
                }
            }catch (JsonSyntaxException | IllegalStateException e) {
                //not a JSON array, shall print out as default console out
                print(consoleView, output, MessageEvent.Category.STDOUT);
            }
            return consoleView;
        });
    }

    public void print(String text, MessageEvent.Category category) {
        eventsQueue = eventsQueue.thenApply(consoleView -> {
            print(consoleView, text, category);
            return consoleView;
        });
    }

    public void clear() {
        eventsQueue = eventsQueue.thenApply(consoleView -> {
            consoleView.clear();
            return consoleView;
        });
    }

    public void dispose() {
        eventsQueue = eventsQueue.thenApply(consoleView -> {
            consoleView.dispose();
            return consoleView;
        });
    }

    /**
     * Returns null when no view is set yet or the view is not a ConsoleViewImpl. It reads the
     * document immediately, so prints still queued are not seen.
     */
    public String getLastTextLine() {
        ConsoleView console = consoleFuture.getNow(null);
        if(console instanceof ConsoleViewImpl) {
            ConsoleViewImpl consoleView = (ConsoleViewImpl) console;
            Document document = consoleView.getEditor().getDocument();
            String text = document.getText();
            int lines = document.getLineCount();
            String lineText = "";
            // walk back from the last line until a non-blank line is found
            for (int c = 1; lineText.trim().isEmpty() && (lines - c) >= 0; c++) {
                int startOffset = document.getLineStartOffset(lines - c);
                lineText = text.substring(startOffset);
            }
            return lineText.trim();
        }
        return null;
    }

    private void print(ConsoleView consoleView, String text, MessageEvent.Category category) {
        ConsoleViewContentType contentType;
        // Only STDERR maps to error output; every other category prints as normal output.
        switch (category) {
            case STDERR:
                contentType = ConsoleViewContentType.ERROR_OUTPUT;
                break;
            case STDOUT:
            case CONSOLE:
            default: {
                contentType = ConsoleViewContentType.NORMAL_OUTPUT;
                break;
            }
        }
        consoleView.print(text, contentType);
    }
}
