/*
 * Sends outbound terminal notifications keyed by terminal_id, through the "/services/generic"
 * path.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.comms.IOutboundAPI;

public interface ITerminalService extends IOutboundAPI {

	public void createTerminal(String terminal_id, String title);
	
	public void closeTerminal(String terminal_id);

	public void changePermissions(TerminalContext location);

	public void updateTerminal(final TerminalContext location);
	
	/**
	 * Output goes out as a base64 string, while IRemoteTerminalService.sendData takes its input as
	 * plain text.
	 */
	public void onData(String terminal_id, String base64_data);

}
