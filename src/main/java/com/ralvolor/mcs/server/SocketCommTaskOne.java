/*
 * Runnable that calls SocketComm.access$0 on the held instance.
 */
package com.ralvolor.mcs.server;

class SocketCommTaskOne implements Runnable
{

	private final SocketComm socketComm;
	SocketCommTaskOne(SocketComm comm)
	{
		this.socketComm = comm;
	}

	public void run()
	{
		SocketComm.access$0(socketComm);
	}
	
}
