/*
 * Helpers that let subclasses build actions from handler lambdas and group them under a default
 * action.
 */
package com.privavik.codetogether.ui.tree;

import com.intellij.openapi.util.IconLoader;

import java.text.MessageFormat;

import javax.swing.Icon;

public abstract class StyledTreeActionSets {

	/**
	 * Pairs a default action with the remaining actions, and stores the varargs array as passed.
	 */
	public static final class StyledTreeActionSet {
		public final IStyledTreeAction defaultAction;
		public final IStyledTreeAction[] actions;
		
		public StyledTreeActionSet(IStyledTreeAction defaultAction, IStyledTreeAction ... actions){
			this.defaultAction = defaultAction;
			this.actions = actions;
		}
	}
	
	public interface EnablementHandler{
		public boolean isEnabled(Object element);
	}
	
	public interface ExecuteHandler{
		public void run(Object element);
	}
		
	protected StyledTreeActionSets(){
	}
	
	/**
	 * Shorthand for an action that reports enabled for every element.
	 */
	public IStyledTreeAction action(String label, String iconId, ExecuteHandler handler){
		return action(label, iconId, handler, (e)->{return true;});
	}
	
	/**
	 * Loads the light and dark SVG named after iconId and wraps both handlers in a
	 * StyledTreeAction, so isEnabled and execute delegate to them for each element.
	 */
	public IStyledTreeAction action(String label, String iconId, ExecuteHandler handler, EnablementHandler enablementHandler){
		String iconPath = MessageFormat.format("/icons/{0}/{1}.svg", "light", iconId);
		String darkIconPath = MessageFormat.format("/icons/{0}/{1}.svg", "dark", iconId);
		Icon icon = IconLoader.getIcon(iconPath);
		Icon darkIcon = IconLoader.getIcon(darkIconPath);
		StyledTreeAction action = new StyledTreeAction(label, icon, darkIcon) {
			@Override
			public boolean isEnabled(Object element) {
				return enablementHandler.isEnabled(element);
			}
			
			@Override
			public void execute(Object element) {
				handler.run(element);
			}
		};
		return action;
	}
}
