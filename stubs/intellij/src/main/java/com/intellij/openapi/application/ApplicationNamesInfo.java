// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application;

/** The host's names: the stand-in names itself as what it is, or as the product a test names (system property). */
public class ApplicationNamesInfo {
	private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

	public static ApplicationNamesInfo getInstance() {
		return INSTANCE;
	}

	public String getProductName() {
		return System.getProperty("standin.product.name", "Platform Stand-in");
	}

	public String getFullProductName() {
		return getProductName();
	}

	public String getFullProductNameWithEdition() {
		return getFullProductName();
	}
}
