/*
 * Defines the run configuration for remote tests: the test list lives in its options, and getState
 * creates the RunProfileState for each launch. A caller can register a one-shot StateProducer for
 * a specific execution environment id; getState takes and removes it, and otherwise falls back to
 * constructing TestExecutionState. The session is resolved once when the configuration is created
 * and may be null.
 */
package com.privavik.codetogether.idetoide.test.launch;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.test.TestExecutionState;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunConfiguration extends RunConfigurationBase<TestRunConfigurationOptions> implements LocatableConfiguration {

    @Nullable
    private final ClSession session;
    /**
     * Keyed by ExecutionEnvironment execution id and wrapped as a synchronized map so each put and
     * remove is atomic.
     */
    private final Map<Long, StateProducer> stateProducers = Collections.synchronizedMap(new HashMap<>());
    private final StateProducer defaultProducer = TestExecutionState::new;

    protected TestRunConfiguration(Project project, ConfigurationFactory factory, String name) {
        super(project, factory, name);
        this.session = ClSessionManager.getInstance().getFor(project).orElse(null);
    }

    @NotNull
    @Override
    protected TestRunConfigurationOptions getOptions() {
        return (TestRunConfigurationOptions) super.getOptions();
    }

    @NotNull
    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return new TestRunSettingsEditor();
    }

    /**
     * The check is empty, so the configuration never reports a problem of its own.
     */
    @Override
    public void checkConfiguration() {}

    @Nullable
    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment executionEnvironment) {
        // Marks the settings stable with the project's RunManager before a state is produced.
        @Nullable RunnerAndConfigurationSettings settings = executionEnvironment.getRunnerAndConfigurationSettings();
        if (settings != null) {
            RunManager.getInstance(executionEnvironment.getProject()).makeStable(settings);
        }
        long executionId = executionEnvironment.getExecutionId();
        // Removing the entry makes each registered producer apply to one launch only; a later
        // launch with no entry gets the default state.
        StateProducer customProducer = stateProducers.remove(executionId);
        return customProducer != null ? customProducer.createState(this, session) : defaultProducer.createState(this, session);
    }

    @Override
    public boolean isGeneratedName() {
        return false;
    }

    @Nullable
    @Override
    public String suggestedName() {
        return getOptions().getName();
    }

    @Nullable
    public Test[] getTests() {
        return getOptions().getTests();
    }

    public void setTests(Test[] tests) {
        getOptions().setTests(tests);
    }

    /**
     * The id should match ExecutionEnvironment.getExecutionId of the launch it is meant for, since
     * getState looks producers up by that value.
     */
    public void registerStateProducer(Long localExecutionId, StateProducer producer) {
        stateProducers.put(localExecutionId, producer);
    }

    /**
     * Receives this configuration and its session, which may be null.
     */
    public interface StateProducer {
        RunProfileState createState(TestRunConfiguration runConfiguration, ClSession session);
    }

}
