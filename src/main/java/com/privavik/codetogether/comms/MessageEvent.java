/*
 * Pairs a text with its category: console, stdout, stderr or plain string.
 */
package com.privavik.codetogether.comms;

public class MessageEvent {
	public enum Category {CONSOLE, STDOUT, STDERR, STRING};
	
	String string;
	Category category;
	
	public MessageEvent(String string, Category category) {
		this.string = string;
		this.category = category;
	}

}
