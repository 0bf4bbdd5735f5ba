/*
 * Runnable that calls BTTalker.disconnect, so a disconnect can run on another thread.
 */
package com.brimedex.medisplay.connection;

public class BTDisconnection implements Runnable
{
	private BTTalker mBtTalker;
	
	public BTDisconnection(BTTalker pBtTalker) 
	{
		mBtTalker = pBtTalker;
		
	}

	@Override
	public void run() 
	{
		mBtTalker.disconnect();
	}

	
	
}
