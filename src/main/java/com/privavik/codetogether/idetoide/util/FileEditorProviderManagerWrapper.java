/*
 * Gets the editor providers for a project file by calling FileEditorProviderManager.getInstance()
 * and then getProviders(Project, VirtualFile) through reflection. The class and both Method
 * objects are looked up on first use and cached in static fields. getInstance must be resolved
 * first, because getProviders is looked up on the class that step loads.
 */
package com.privavik.codetogether.idetoide.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.lang.reflect.Method;

public class FileEditorProviderManagerWrapper {

	private static Class fileEditorProviderManagerClass;
	private static Method getInstanceMethod;
	private static Method getProvidersMethod;

	public static FileEditorProvider[] getProviders(Project project, VirtualFile file) {

		try {
			Object fileEditorProviderManager = getFileEditorProviderManagerInstance();

			if (getProvidersMethod == null) {
				getProvidersMethod = fileEditorProviderManagerClass.getDeclaredMethod("getProviders", Project.class,
						VirtualFile.class);
				getProvidersMethod.setAccessible(true);
			}

			return (FileEditorProvider[]) getProvidersMethod.invoke(fileEditorProviderManager, project, file);
		} catch (Exception ce) {
			// Any failure, including a missing class or method, is logged, and the caller receives
			// null instead of an array.
			CodeTogetherCore.log(ce);
		}
		return null;
	}

	private static Object getFileEditorProviderManagerInstance() throws Exception {

		if (fileEditorProviderManagerClass == null) {
			fileEditorProviderManagerClass = Class
					.forName("com.intellij.openapi.fileEditor.ex.FileEditorProviderManager");
		}

		if (getInstanceMethod == null) {
			getInstanceMethod = fileEditorProviderManagerClass.getDeclaredMethod("getInstance");
			getInstanceMethod.setAccessible(true);
		}

		return getInstanceMethod.invoke(null);
	}
	
}
