/*
 * Removes a path from the recent projects list by calling RecentProjectsManager.getInstance() and
 * then removePath(String) through reflection. The class and both methods are resolved on first use
 * and cached in static fields.
 */
package com.privavik.codetogether.idetoide.util;

import com.privavik.codetogether.CodeTogetherCore;

import java.lang.reflect.Method;

public class RecentProjectsManagerWrapper {

	private static Class recentProjectsManagerClass;
	private static Method getInstanceMethod;
	private static Method removePathMethod;
	
	public static void removePath(String path) {
		
		try {
			Object recentProjectsManager = getRecentProjectsManagerInstance();
			
			if (removePathMethod == null) {
				removePathMethod = recentProjectsManagerClass.getDeclaredMethod("removePath", String.class);
				removePathMethod.setAccessible(true);
			}
			
			removePathMethod.invoke(recentProjectsManager, path);
		} catch (Exception ce) {
			// Any reflective failure is only logged, so removePath returns normally and the path
			// may stay in the list.
			CodeTogetherCore.log(ce);
		}
	}
	
	private static Object getRecentProjectsManagerInstance() throws Exception {
		
		if (recentProjectsManagerClass == null) {
			recentProjectsManagerClass = Class.forName("com.intellij.ide.RecentProjectsManager");
		}
		
		if (getInstanceMethod == null) {
			getInstanceMethod = recentProjectsManagerClass.getDeclaredMethod("getInstance");
			getInstanceMethod.setAccessible(true);
		}
		
		return getInstanceMethod.invoke(null);
	}
}
