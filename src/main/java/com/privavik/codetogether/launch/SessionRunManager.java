/*
 * Mirrors the project's IDE run configurations and executions into a session-level list of
 * RunConfig records and reports run activity to followers through an IRunEventService fetched
 * asynchronously from the client service. The constructor subscribes this object to execution and
 * run-manager events through the session and seeds one RunDefinition per non-test configuration.
 * start and stop act on session ids, while the listener callbacks keep definitionsById and
 * activeExecutions in step and push started, ended, console-binding and config add, change and
 * remove events. Test configurations are filtered out at every entry point by
 * isTestRunConfiguration.
 */
package com.privavik.codetogether.launch;

import com.privavik.codetogether.apis.IRunEventService;
import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.ui.IDEClientService;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerListener;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration;
import com.intellij.openapi.project.Project;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionRunManager implements ExecutionListener, RunManagerListener {
    private final RunManager runManager;
    private final IDEClientService clientService;
    /**
     * Keyed by RunDefinition.id ("0", "1", ...), which are the ids followers see in RunConfig.id
     * and pass back to start.
     */
    private final Map<String, RunDefinition> definitionsById = new HashMap<>();
    /**
     * Keyed by the process handler so processTerminated can find the execution directly; stop must
     * instead scan the values by execution id.
     */
    private final Map<ProcessHandler, ExecutionHandle> activeExecutions = new HashMap<>();
    /*
     * Map of configuration name hash code to list of session executions. The
     * keys of this map are *not* run config IDs.
     */
    private final Map<String, List<ExecutionHandle>> configHashToExecution = new TreeMap<>();
    private final Set<Integer> testRunConfigurationIds = new HashSet<>();
    /**
     * Execution ids seen by processStarting and not yet consumed by processStarted; each add and
     * remove is synchronized on the set itself.
     */
    private final Set<Long> executionInProgress = Collections.synchronizedSet(new HashSet<>());

    public SessionRunManager(Project project, IDEClientService clientService, Session session) {
        runManager = RunManager.getInstance(project);
        this.clientService = clientService;

        // Both subscriptions pass this object as the listener, so the ExecutionListener and
        // RunManagerListener callbacks below receive events only through the session.
        session.subscribe(ExecutionManager.EXECUTION_TOPIC, this, ExecutionManager.EXECUTION_TOPIC.getListenerClass());
        session.subscribe(RunManagerListener.TOPIC, this, RunManagerListener.TOPIC.getListenerClass());

        // Each configuration here gets a fresh id from RunDefinition's shared counter, so ids
        // continue across manager instances rather than restarting at zero.
        runManager.getAllConfigurationsList().forEach(config -> {
            if (isTestRunConfiguration(config)) {
                // this is test execution, do not link
                return;
            }
            RunDefinition run = new RunDefinition();
            run.localConfig = config;
            definitionsById.put(run.id, run);
            run.sessionConfig = new RunConfig();
            run.sessionConfig.id = run.id;
            // Initial names are "<type display name>.<config name>", while added or changed
            // configurations use the unique ID as the name; runConfigurationChanged matches on
            // the local configuration, so either naming is found.
            run.sessionConfig.name = config.getType().getDisplayName() + "." + config.getName();
            run.sessionConfig.type = RunConfig.RunType.LAUNCH;
        });
    }

    /**
     * A snapshot that is already completed; its order follows HashMap iteration, not creation
     * order.
     */
    public CompletableFuture<RunConfig[]> getRunConfigs() {
        return CompletableFuture.completedFuture(definitionsById.values()
                                                                .stream()
                                                                .map(run -> run.sessionConfig)
                                                                .toArray(RunConfig[]::new));
    }

    /**
     * configId must be a key in definitionsById, as handed out by getRunConfigs; the run is found
     * again by type and then by name, and the first settings with that name are executed. Nothing
     * is reported here: the launch reaches followers only when processStarting or processStarted
     * fires.
     */
    public void start(String configId) {
        RunDefinition run = definitionsById.get(configId);
        String configName = run.localConfig.getName();

        Optional<RunnerAndConfigurationSettings> match = runManager.getConfigurationSettingsList(run.localConfig.getType())
                                                                   .stream()
                                                                   .filter(settings -> settings.getName().equals(configName))
                                                                   .findFirst();
        if (match.isPresent()) {
            Executor executor = DefaultRunExecutor.getRunExecutorInstance();
            ProgramRunnerUtil.executeConfiguration(match.get(), executor);
        }
    }

    /**
     * After processTerminated removes a handle, its id no longer matches here, so stopping a
     * finished run does nothing.
     */
    public void stop(String executionId) {
        activeExecutions.values()
                        .stream()
                        .filter(execution -> execution.id.equals(executionId))
                        .findFirst()
                        .ifPresent(execution -> {
            if (execution.handler != null) {
                execution.handler.destroyProcess();
            }
        });
    }

    @Override
    public void processStarting(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
        // Marking the id first lets processStarted skip it; for execution id 7, processStarting
        // adds 7 and links, then processStarted removes 7, sees true and returns.
        executionInProgress.add(env.getExecutionId());
        handleStart(executorId, env, handler);
    }

    @Override
    public void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
        // If processStarting never fired for this id, remove returns false and the execution is
        // linked here instead, so each execution is linked once.
        if (executionInProgress.remove(env.getExecutionId())) {
            // already handled
            return;
        }
        handleStart(executorId, env, handler);
    }

    private void handleStart(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
        // Executions with no stored settings are never linked or reported.
        RunnerAndConfigurationSettings settings = env.getRunnerAndConfigurationSettings();
        if (settings != null) {
            if (isTestRunConfiguration(settings.getConfiguration())) {
                // this is test execution, do not link
                return;
            }

            // link
            ConfigurationType type = settings.getType();
            String name = settings.getName();
            // Linking needs both type and name to match a tracked local configuration; runs of
            // configurations added to no definition are ignored.
            Optional<RunDefinition> match = definitionsById.values()
                                                           .stream()
                                                           .filter(run -> {
                RunConfiguration localConfig = run.localConfig;
                return localConfig.getType().equals(type) && localConfig.getName().equals(name);
            })
                                                           .findFirst();

            if (match.isPresent()) {
                // The execution id is the environment's numeric id as text, so id 42 becomes "42",
                // the same string later bound as the console id.
                ExecutionHandle execution = new ExecutionHandle(env, handler, match.get().id);
                activeExecutions.put(handler, execution);
                int configurationHash = match.get().localConfig.getName().hashCode();
                configHashToExecution.computeIfAbsent(String.valueOf(configurationHash), key -> new ArrayList<>());

                // Events are sent only once the service future completes, so they may arrive after
                // this method has returned.
                getEventService().thenAccept(service -> {
                    service.started(execution.id, execution.configId);
                    service.bindConsole(execution.id, String.valueOf(env.getExecutionId()));
                });
            }
        }
    }

    @Override
    public void processNotStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
    }

    @Override
    public void processTerminated(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler, int exitCode) {
        // Removing rather than reading means a second termination event for the same handler finds
        // nothing and sends no duplicate ended event.
        ExecutionHandle execution = activeExecutions.remove(handler);
        if (execution != null) {
            getEventService().thenAccept(service -> service.ended(execution.id));
        }
    }

    @Override
    public void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
        if (isTestRunConfiguration(settings.getConfiguration())) {
            // this is test config, do not track
            return;
        }

        RunDefinition run = new RunDefinition();
        run.localConfig = settings.getConfiguration();
        definitionsById.put(run.id, run);
        run.sessionConfig = new RunConfig();
        run.sessionConfig.id = run.id;
        // Followers see the settings' unique ID as the name.
        run.sessionConfig.name = settings.getUniqueID();
        run.sessionConfig.type = RunConfig.RunType.LAUNCH;

        // update followers
        getEventService().thenAccept(service -> service.configAdded(run.sessionConfig));
    }

    @Override
    public void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings, @Nullable String previousName) {
        definitionsById.values()
                       .stream()
                       .filter(run -> run.localConfig == settings.getConfiguration())
                       .findFirst()
                       .ifPresent(run -> {
            run.sessionConfig.name = settings.getUniqueID();
            // update followers
            getEventService().thenAccept(service -> service.configChanged(run.sessionConfig));
        });
    }

    @Override
    public void runConfigurationRemoved(@NotNull RunnerAndConfigurationSettings settings) {
        AtomicReference<String> toRemove = new AtomicReference<>();
        // Matching is by configuration name; if several definitions share the name, the last one
        // the iteration visits is the one removed.
        definitionsById.forEach((id, run) -> {
            if (settings.getConfiguration().getName().equals(run.localConfig.getName())) {
                toRemove.set(id);
            }
        });
        // When no name matches, nothing is removed and followers get no event.
        if (toRemove.get() != null) {
            definitionsById.remove(toRemove.get());
            // update followers
            getEventService().thenAccept(service -> service.configRemoved(toRemove.get()));
        }
    }

    /**
     * Registers a test-related run configuration. We filter out test
     * executions from being managed like regular project runs.
     * 
     * @param configId
     *            the test run configuration id, used to filter executions
     */
    public void registerTestConfiguration(int configId) {
        // Checked first by isTestRunConfiguration, against the int unique ID of a
        // RunConfiguration.
        testRunConfigurationIds.add(configId);
    }

    /**
     * Performs heuristic to determine if a run configuration is test related.
     * 
     * @param config
     *            the configuration for check
     * @return true if the configuration is test related
     */
    public boolean isTestRunConfiguration(RunConfiguration config) {
        // check ID first
        if (testRunConfigurationIds.contains(config.getUniqueID())) {
            return true;
        }

        // check config ID next
        String configTypeId = config.getType().getId().toLowerCase();
        if (configTypeId.contains("unit") || configTypeId.contains("test")) {
            return true;
        }

        // check Gradle test execution next
        if (config instanceof ExternalSystemRunConfiguration) {
            ExternalSystemRunConfiguration externalConfig = (ExternalSystemRunConfiguration) config;
            @NotNull
            ExternalSystemTaskExecutionSettings settings = externalConfig.getSettings();
            String systemId = settings.getExternalSystemIdString();
            // For a Gradle configuration the answer is final here: it is a test only when its
            // script parameters contain "--tests", as in "--tests FooTest"; null parameters give
            // false.
            if ("GRADLE".equals(systemId)) {
                String scriptParams = settings.getScriptParameters();
                return scriptParams != null && scriptParams.contains("--tests");
            }
        }

        // Reached for non-Gradle external-system configurations and for everything else that
        // passed the two earlier checks.
        return false;
    }

    /**
     * Each call asks the client service again; every notification in this class chains on the
     * returned future.
     */
    private CompletableFuture<IRunEventService> getEventService() {
        return clientService.getService(IRunEventService.class);
    }

    private static class ExecutionHandle {
        public final String id;

        public final String configId;

        public final Executor executor;

        public final ProcessHandler handler;

        public final ExecutionEnvironment env;

        public final Date start;
        public Date end;

        private ExecutionHandle(@NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler, String configId) {
            // The same environment id is used by stop to find this handle and by processStarting
            // and processStarted to deduplicate.
            this.id = String.valueOf(env.getExecutionId());
            this.start = Date.from(Instant.now());
            this.executor = env.getExecutor();
            this.configId = configId;
            this.handler = handler;
            this.env = env;
        }
    }

    private static class RunDefinition {
        public final String id;

        public RunConfig sessionConfig;
        public RunConfiguration localConfig;

        /**
         * Shared by all RunDefinition instances and never reset, so ids keep rising for as long as
         * the class is loaded.
         */
        private static int nextId = 0;

        public RunDefinition() {
            // The id is the counter value before incrementing: the first definition gets "0", the
            // next "1", and so on.
            id = String.valueOf(nextId++);
        }
    }
}
