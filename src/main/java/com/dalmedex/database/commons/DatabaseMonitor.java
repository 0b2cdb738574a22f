package com.dalmedex.database.commons;

/**
 * Shutdown hook registered by the first ConnectionManager; it closes every manager.
 */
public class DatabaseMonitor extends Thread
{
	/**
	 * Shuts down all connection managers that have been initialized. 
	 */
	@Override
	public void run(){
		try{
			ConnectionManager.shutDown();
		}catch(IllegalStateException e)
		{
			throw new IllegalStateException("Problem shutting down the connection manager", e);
		}
	}
}
