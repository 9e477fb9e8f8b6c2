/*
 * Runnable that calls SocketComm.access$1 on the held instance.
 */
package com.ralvolor.mcs.server;

class SocketCommTaskTwo implements Runnable
{

	private final SocketComm socketComm;
	SocketCommTaskTwo(SocketComm comm)
	{
		this.socketComm = comm;
	}

	public void run()
	{
		SocketComm.access$1(socketComm);
	}

}
