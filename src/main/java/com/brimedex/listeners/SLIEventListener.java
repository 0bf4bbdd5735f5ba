/*
 * Callback contract that receives its event data packed into an Android Bundle.
 */
package com.brimedex.listeners;

import android.os.Bundle;

public interface SLIEventListener
{
	public abstract void sliEventListener(Bundle bundle);
	
}
