/*
 * Lets the IDE find a factory for creating ClRunConfiguration entries, but never builds or matches
 * one from editor context, because both context checks return false.
 */
package com.privavik.codetogether.idetoide.launch;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class ClRunProducer extends LazyRunConfigurationProducer<ClRunConfiguration> {

	private ConfigurationFactory configurationFactory;

	@NotNull
	@Override
	public ConfigurationFactory getConfigurationFactory() {
		if (configurationFactory == null) {
			ClRunConfigurationType type = ConfigurationType.CONFIGURATION_TYPE_EP.findExtension(ClRunConfigurationType.class);
			if (type != null) {
				// Only the first factory of the registered type is used. If the type is not
				// registered, the field stays null and the lookup runs again on the next call.
				configurationFactory = type.getConfigurationFactories()[0];
			}
		}
		return configurationFactory;
	}

	@Override
	protected boolean setupConfigurationFromContext(@NotNull ClRunConfiguration configuration,
			@NotNull ConfigurationContext context, @NotNull Ref<PsiElement> sourceElement) {
		// Returning false means a context such as a selected file never yields a new configuration
		// of this kind.
		return false;
	}

	@Override
	public boolean isConfigurationFromContext(@NotNull ClRunConfiguration configuration,
			@NotNull ConfigurationContext context) {
		return false;
	}
}
