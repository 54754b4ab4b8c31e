package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.idetoide.comms.IClDirectIncomingAPI;
import com.privavik.codetogether.idetoide.services.ClTerminalEventsClient;
import com.privavik.codetogether.terminal.ITerminalManager;
import com.intellij.terminal.JBTerminalWidget;

import java.util.Optional;

/**
 * Handles incoming terminal events and also acts as an ITerminalManager.
 */
public interface IClTerminalEventsClient extends IClDirectIncomingAPI, ITerminalManager {

	public void createTerminal( String terminalId, String title );

	/**
	 * The two-argument overload does not pass showInitString.
	 */
	public void createTerminal(String terminalId, String title, boolean showInitString);
	
	public void closeTerminal( String terminalId );

	public void changePermissions( TerminalContext terminalContext );

	public void updateTerminal( TerminalContext terminalContext );

	/**
	 * Delivers output text for the terminal with the given id.
	 */
	public void onData( String terminalId, String data );
	
	/**
	 * Receives the terminals that already exist, all at once.
	 */
	public void initializeTerminals( TerminalContext[] contexts );

	/**
	 * Registers known local terminal
	 * @param widget the terminal to register
	 */
	void registerLocalTerminal(JBTerminalWidget widget);

	/**
	 * Unregisters known local terminal
	 * @param widget the terminal to unregister
	 */
	void unregisterLocalTerminal(JBTerminalWidget widget);

	/**
	 * Returns client side of shared terminal matching the given terminal
	 * @param process terminal process to match shared terminal
	 * @return client side of shared terminal matching the given terminal or empty if process is not shared
	 */
	Optional<ClTerminalEventsClient.ClSharedTerminal> getSharedTerminal(Process process);
}
