/*
 * Single-method callback that log runs to fetch the raw reply text.
 */
package com.ralvolor.wcs.sdk.http;

import com.foeris.y.common.exception.ConnectionException;

@FunctionalInterface
public interface WcsDealResult {
	
	public String deal() throws ConnectionException;
}
