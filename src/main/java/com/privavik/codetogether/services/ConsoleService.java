package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.comms.IConsoleOutputService;
import com.privavik.codetogether.comms.MessageEvent.Category;
import com.privavik.codetogether.idetoide.comms.IConsoleService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.test.helper.PythonTestHelper;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.RunType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.impl.ExecutionManagerImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Key;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class ConsoleService implements IConsoleService {

	private static final String[] SPECIAL_PREFIXES = new String[] { "[IJ]", "##teamcity" };

	private static final String CONTROL_CODE = new String(new char[] { 0x1b, '[' });

	private IBackendConnection connection;

	private Session session;

	private Timer timer = new Timer();

	private Set<String> activeConsoles = new HashSet<String>();

	private Map<String, String> consolesByConfiguration = new HashMap<String, String>();

	private Map<String, DelayedSendMessage> messageSenders = new HashMap<>();

	public static class ConsoleMessage {
		public final Category category;
		public final String text;

		public ConsoleMessage(Category category, String text) {
			this.category = category;
			this.text = text;
		}
	}

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		this.session = SessionManager.getInstance().getFor(connection);
		initialize();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void sendMessage(String consoleId, CompletableFuture<ConsoleMessage> messageFuture) {
		DelayedSendMessage messageSender = messageSenders.get(consoleId);
		if (messageSender != null)
			messageSender.sendMessage(messageFuture);
	}

	private void initialize() {
		session.subscribe(ExecutionManager.EXECUTION_TOPIC, new ExecutionListener() {

			private final Set<Long> executionInProgress = Collections.synchronizedSet(new HashSet<Long>());

			public void processStarting(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
				executionInProgress.add(env.getExecutionId());
				handleStart(executorId, env, handler);
			};

			public void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
				if (executionInProgress.remove(env.getExecutionId())) {
					// already handled in processStarting
					return;
				}
				handleStart(executorId, env, handler);
			};

			private void handleStart(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
				Timer timer = new Timer();
				boolean[] firstMessageReceived = new boolean[] { false };
				String consoleId = String.valueOf(env.getExecutionId());

				String configurationId = env.getRunnerAndConfigurationSettings() != null
						? env.getRunnerAndConfigurationSettings().getUniqueID() : null;
				if (configurationId != null) {
					String previousConsoleId = consolesByConfiguration.get(configurationId);
					if (previousConsoleId != null) {
						session.clientService.getService(IConsoleOutputService.class)
								.thenAccept(c -> c.closeConsole(previousConsoleId));
						// remove old output
						activeConsoles.remove(previousConsoleId);
						messageSenders.remove(previousConsoleId);
					}
					consolesByConfiguration.put(configurationId, consoleId);
				}

				DelayedSendMessage delayedSendMessage = new DelayedSendMessage(consoleId, timer);
				messageSenders.put(consoleId, delayedSendMessage);
				session.clientService.getService(IConsoleOutputService.class).thenAccept(consoleOutputService -> {
					IBackendConnection connection = session.clientService.getConnection();
					String encryptedDisplayName = connection.encrypt(env.getRunProfile().getName(), false);
					consoleOutputService.createConsole(consoleId, encryptedDisplayName);
				});

				DeferredTask task = new DeferredTask() {
					@Override
					protected void run() {
						// try to access ExecutionConsole and send all text from
						// UI
						if (!firstMessageReceived[0] && env.getContentToReuse() != null) {
							String currentText = getCurrentConsoleText(
									env.getContentToReuse().getExecutionConsole());
							if (currentText != null && !currentText.isEmpty()) {
								delayedSendMessage.sendMessage(Category.STDOUT, currentText);
								firstMessageReceived[0] = true;
							}
						}
					}
				};

				task.overrideTimer(timer);
				task.schedule(1000);

				RunType runType = RunType.detectTestType(env, handler);

				handler.addProcessListener(new ProcessAdapter() {
					@Override
					public void onTextAvailable(ProcessEvent event, Key textKey) {
						String currentText = null;

						if (!firstMessageReceived[0]) {
							try {
								if (env.getContentToReuse() != null) {
									currentText = getCurrentConsoleText(
											env.getContentToReuse().getExecutionConsole());
								}
							} catch (Exception e) {
								// Skip printing the current console.
							}
						}

						firstMessageReceived[0] = true;

						// Put the current console text before the event text.
						String text = currentText != null ? currentText + event.getText() : event.getText();

						if (text.contains("|n"))
							return;

						Category category;
						if (ProcessOutputTypes.STDERR == textKey) {
							category = Category.STDERR;
						} else if (ProcessOutputTypes.SYSTEM == textKey) {
							category = Category.CONSOLE;
						} else {
							category = Category.STDOUT;
						}

						if (runType == RunType.PYTHON_PYTEST)
							// process pytest output
							text = processPytestOutput(text);

						delayedSendMessage.sendMessage(category, text);
					}

					@Override
					public void processTerminated(@NotNull ProcessEvent event) {
						delayedSendMessage.sendTerminate();
					}
				});
			}
		}, ExecutionManager.EXECUTION_TOPIC.getListenerClass());
	}

	private String processPytestOutput(String text) {
		// strip teamcity tags and unify pytest progress messages
		String[] lines = text.split("\n");
		boolean modified = false;
		for (int i = 0; i < lines.length; i++) {
			int teamcityTagIndex = lines[i].indexOf("##teamcity");
			if (teamcityTagIndex > -1) {
				lines[i] = lines[i].substring(0, teamcityTagIndex);
				modified = true;
			}

			if (PythonTestHelper.isPytestProgressMessage(lines[i])) {
				lines[i] = PythonTestHelper.unifyPytestProgressMessage(lines[i]);
				modified = true;
			}
		}

		return modified ? String.join("\n", lines) + "\n" : text;
	}

	private class DelayedSendMessage extends DeferredTask {

		private final String id;
		private JsonArray bufferedArray = new JsonArray();
		private Category activeCategory;
		private StringBuffer activeBuffer;
		private CompletableFuture<Void> messageQueue = CompletableFuture.completedFuture(null);
		private CompletableFuture<Void> processing = CompletableFuture.completedFuture(null);

		public DelayedSendMessage(String id, Timer timer) {
			this.id = id;
			overrideTimer(timer);
		}

		@Override
		public synchronized void run() {
			flushBuffer();

			String encryptedJsonText = connection.encrypt(bufferedArray.toString(), false);
			connection.getService(IConsoleOutputService.class)
					.thenAccept(consoleOutputService -> consoleOutputService.consoleOutput(id, encryptedJsonText));
			bufferedArray = new JsonArray();
			if (processing != null) {
				processing.complete(null);
				processing = null;
			}
		}

		public synchronized void sendMessage(CompletableFuture<ConsoleMessage> messageFuture) {
			CompletableFuture<Void> sendMessageFuture = new CompletableFuture<Void>();
			messageQueue.thenAccept(Void -> {
				messageFuture.thenAccept(message -> {
					if (message != null && message.text != null) {
						sendQueuedMessage(message.category, message.text);
					}
					sendMessageFuture.complete(null);
				});
			});
			messageQueue = sendMessageFuture;
			activeConsoles.add(id);
		}

		private void sendMessage(Category category, String text) {
			ConsoleMessage message = new ConsoleMessage(category, text);
			sendMessage(CompletableFuture.completedFuture(message));
		}

		private synchronized void sendQueuedMessage(Category category, String text) {
			if (activeCategory != null && activeCategory.equals(category)) {
				activeBuffer.append(text);
			} else {
				flushBuffer();
				activeCategory = category;
				activeBuffer = new StringBuffer(text);
			}
			schedule(500);
		}

		@Override
		public synchronized void schedule(long delay) {
			super.schedule(delay);
			processing = new CompletableFuture<>();
		}

		private void flushBuffer() {
			if (activeCategory != null) {
				for (String nextPrefix : SPECIAL_PREFIXES) {
					for (int loc = activeBuffer.indexOf("\n" + nextPrefix); loc >= 0; loc = activeBuffer
							.indexOf("\n" + nextPrefix)) {
						removeLineFrom(activeBuffer, loc);
					}

					if (activeBuffer.toString().startsWith(nextPrefix)) {
						removeLineFrom(activeBuffer, 0);
					}
				}

				for (int i = 0; i < activeBuffer.length(); i += 1) {
					char c = activeBuffer.charAt(i);
					if (c == '\u0007') {
						// bell
						activeBuffer.deleteCharAt(i);
						i -= 1;
					} else if (c == '\b' && i > 0 && activeBuffer.charAt(i - 1) != '\b') {
						// backspace, as long as the previous character is not
						// backspace
						activeBuffer.deleteCharAt(i);
						activeBuffer.deleteCharAt(i - 1);
						i -= 2;
					} else if (c == '\u001b' && i + 1 < activeBuffer.length() && activeBuffer.charAt(i + 1) == '[') {
						// console control code - e.g. ESC[K
						int toDelete;
						for (toDelete = 0; i + toDelete < activeBuffer.length()
								&& !Character.isLetter(activeBuffer.charAt(i + toDelete)); toDelete += 1) {
						}
						activeBuffer.delete(i, i + toDelete + 1);
						i -= 1;
					} else if (c == '\u001b' && i + 1 < activeBuffer.length() && activeBuffer.charAt(i + 1) == ']') {
						// another console control code starts with ESC]
						int toDelete;
						for (toDelete = 0; i + toDelete < activeBuffer.length()
								&& activeBuffer.charAt(i + toDelete) != ';'; toDelete += 1) {
						}
						activeBuffer.delete(i, i + toDelete + 1);
						i -= 1;
					}

				}

				JsonObject obj = new JsonObject();
				obj.addProperty("category", activeCategory.name());
				obj.addProperty("string", activeBuffer.toString());
				bufferedArray.add(obj);

				activeCategory = null;
				activeBuffer = null;
			}
		}

		private void removeLineFrom(StringBuffer buffer, int loc) {
			int end = buffer.indexOf("\n", loc + 1);
			if (end >= 0) {
				buffer.delete(loc, end);
			} else {
				buffer.delete(loc, buffer.length());
			}
		}

		public synchronized void sendTerminate() {
			if (processing != null) {
				processing.thenAccept((res) -> terminate());
			} else {
				terminate();
			}
		}

		private void terminate() {
			if (session.clientService.isConnected()) {
				session.clientService.getService(IConsoleOutputService.class)
						.thenAccept(consoleOutputService -> consoleOutputService.terminateConsole(id));
			}
		}

	}

	@Override
	public CompletableFuture<String> getConsolesContext() {
		CompletableFuture<String> future = new CompletableFuture<String>();
		JsonArray contextArray = new JsonArray();

		ExecutionManagerImpl executionManager = ExecutionManagerImpl.getInstance(session.project);
		List<RunContentDescriptor> runningDescriptors = executionManager
				.getRunningDescriptors(s -> (s != null));

		for (RunContentDescriptor descriptor : runningDescriptors) {
			ExecutionConsole executionConsole = descriptor.getExecutionConsole();
			Set<Executor> executors = executionManager.getExecutors(descriptor);
			for (Executor executor : executors) {
				String consoleId = String.valueOf(descriptor.getExecutionId());
				String consoleTitle = descriptor.getDisplayName();

				if (executionConsole instanceof ConsoleViewImpl) {
					ConsoleViewImpl consoleView = (ConsoleViewImpl) executionConsole;

					Document document = consoleView.getEditor().getDocument();
					int lines = document.getLineCount();
					int startOffset = document.getLineStartOffset(Math.max(0, lines - 50));
					String content = document.getText().substring(startOffset);

					JsonObject contextObj = new JsonObject();
					contextObj.addProperty("id", consoleId);
					contextObj.addProperty("title", consoleTitle);
					contextObj.addProperty("content", content);
					contextArray.add(contextObj);
				}
			}
		}

		if (contextArray.size() > 0) {
			future.complete(connection.encrypt(contextArray.toString(), false));
		} else {
			future.complete("");
		}

		return future;
	}

	private String getCurrentConsoleText(ExecutionConsole executionConsole) {
		if (executionConsole instanceof ConsoleViewImpl) {
			ConsoleViewImpl consoleView = (ConsoleViewImpl) executionConsole;

			Document document = consoleView.getEditor().getDocument();
			String currentText = document.getText();
			if (currentText != null && !currentText.isEmpty()) {
				return currentText;
			}
		}

		return null;
	}

}
