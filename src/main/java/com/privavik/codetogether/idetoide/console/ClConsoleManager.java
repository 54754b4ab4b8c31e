/*
 * Mirrors a remote participant's consoles into the local IDE. connect() installs three handlers in
 * priority order (run, test, generic) and replays existing consoles from an encrypted context;
 * later events create, print to, clear, terminate or close consoles by id. New consoles go to the
 * first handler whose canCreate accepts, and any wrapper it returns is stored by id so output and
 * clear can reach it. Terminate and close go to the first handler whose canHandle accepts. Session
 * end disposes wrappers and handlers on the UI thread. connect must come first, because the other
 * entry points decrypt with the session it stores.
 */
package com.privavik.codetogether.idetoide.console;

import com.privavik.codetogether.comms.MessageEvent;
import com.privavik.codetogether.idetoide.apis.IClConsoleService;
import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.ui.IClIDEClientListener;
import com.privavik.codetogether.util.UIUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClConsoleManager implements IClIDEClientListener {

    /**
     * Holds only wrappers from a non-null create result; output and clear for ids with no entry
     * are silently ignored.
     */
    private final Map<String, ClConsoleWrapper> consolesById = Collections.synchronizedMap(new HashMap<>());
    /**
     * Order matters: the first accepting handler wins, and the generic handler accepts every
     * creation, so it must stay last.
     */
    private final List<IConsoleHandler> consoleHandlers =  Collections.synchronizedList(new ArrayList<>());
    private final JsonParser parser;
    private ClSession session;

    public ClConsoleManager() {
        parser = new JsonParser();
    }

    public void connect(IClConsoleService service, ClSession session) {
        synchronized (consoleHandlers) {
            consoleHandlers.add(new RunConsoleHandler(session));
            consoleHandlers.add(new TestConsoleHandler(session));
            consoleHandlers.add(new GenericConsoleHandler(session.project));

            this.session = session;
            // The decrypted context is a JSON array of {id, title, content}; each entry is
            // recreated through initConsole without activating its tab.
            service.getConsolesContext().thenAccept(encryptedConsolesContext -> {
                if(encryptedConsolesContext != null && !encryptedConsolesContext.isEmpty()) {
                    try {
                        String consolesContext = session.decrypt(encryptedConsolesContext, false);
                        JsonElement jsonElement = parser.parse(consolesContext);
                        JsonArray asJsonArray = jsonElement.getAsJsonArray();
                        for (JsonElement element : asJsonArray) {
                            JsonObject context = element.getAsJsonObject();
                            String id = context.get("id").getAsString();
                            String title = context.get("title").getAsString();
                            String content = context.get("content").getAsString();
                            initConsole(id, title, content);
                        }
                    } catch (Exception e) {
                        //invalid context shall be ignored
                    }
                }
            });
        }
    }

    public void consoleCreated(String consoleId, String encryptedTitle) {
        // The title is decrypted before matching because canCreate may decide on it, as the test
        // handler does.
        String title = session.decrypt(encryptedTitle, false);
        for (IConsoleHandler handler : consoleHandlers) {
            if(handler.canCreate(consoleId, title)) {
                handler.create(consoleId, title, true).thenAccept(console -> {
                    // A null console, as the test handler returns, leaves no entry, so that
                    // console's later output is dropped.
                    if(console != null) {
                        consolesById.put(consoleId, console);
                    }
                });
                break;
            }
        }
    }

    public void consoleTerminated(String consoleId) {
        for (IConsoleHandler handler : consoleHandlers) {
            // Routed by canHandle, not canCreate, so only handlers already tracking the id take
            // part.
            if(handler.canHandle(consoleId)) {
                handler.terminate(consoleId);
                break;
            }
        }
    }

    public void consoleClosed(String consoleId) {
        for (IConsoleHandler handler : consoleHandlers) {
            if(handler.canHandle(consoleId)) {
                handler.close(consoleId);
                break;
            }
        }
    }

    public void consoleOutputReceived(String consoleId, String encryptedOutput) {
        ClConsoleWrapper console = consolesById.get(consoleId);
        if(console != null) {
            // The decrypted output goes to the wrapper, which may split it into categorized
            // chunks.
            String output = session.decrypt(encryptedOutput, false);
            console.print(output);
        }
    }

    public void consoleCleared(String consoleId) {
        ClConsoleWrapper console = consolesById.get(consoleId);
        if(console != null) {
            console.clear();
        }
    }

    @Override
    public void stateChanged(SessionState state) {
        if(state == SessionState.ENDED) {
            dispose();
        }
    }

    public void dispose() {
        UIUtils.runInUIAsync(() -> {
            // Iteration over a synchronizedMap's values needs the map's own lock; wrappers stay in
            // the map after disposal.
            synchronized (consolesById) {
                consolesById.values().forEach(ClConsoleWrapper::dispose);
                for (IConsoleHandler handler : consoleHandlers) {
                    handler.dispose();
                }
            }
        });
    }

    private void initConsole(String consoleId, String title, String content) {
        for (IConsoleHandler handler : consoleHandlers) {
            if(handler.canCreate(consoleId, title)) {
                // Like consoleCreated but without activation and with a plain title; the replayed
                // content is printed as CONSOLE, which renders as normal output.
                handler.create(consoleId, title, false).thenAccept(console -> {
                    if(console != null) {
                        consolesById.put(consoleId, console);
                        console.print(content, MessageEvent.Category.CONSOLE);
                    }
                });
                break;
            }
        }

    }
}
