/*
 * Carries a success flag and a message, as returned by WebServiceInterface.classTest.
 */
package com.ralvolor.wcs.server;

import java.io.Serializable;

public class WebCallResult implements Serializable{
	public boolean ok;
	public String message;
}
