/*
 * create completes with a String for a languageId, and destroy takes a String id, the same type.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClLanguageContributionService extends IClOutboundAPI {

	public CompletableFuture<String> create( String languageId );

	public void destroy( String id );
}
