/*
 * Four display strings: a title, a message, and a link with its label.
 */
package com.privavik.codetogether.apis.structs;

public class ServerUnavailableData {
    public String title;
    public String message;
    public String link;
    public String linkLabel;
}
