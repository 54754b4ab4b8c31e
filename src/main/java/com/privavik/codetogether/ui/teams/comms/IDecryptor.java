/*
 * Single-method contract that maps an input string to a decrypted string.
 */
package com.privavik.codetogether.ui.teams.comms;

public interface IDecryptor {
    public String decrypt(String data);
}
