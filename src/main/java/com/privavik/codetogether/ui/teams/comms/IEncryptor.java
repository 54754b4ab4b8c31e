/*
 * Single-method contract that maps an input string to an encrypted string.
 */
package com.privavik.codetogether.ui.teams.comms;

public interface IEncryptor {
    public String encrypt(String data);
}
