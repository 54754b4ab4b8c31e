/*
 * Declares a single callback that receives an activity value as a string.
 */
package com.privavik.codetogether.av;

public interface IBrowserAVActivitySender {

	void sendActivity(String ts);

}
