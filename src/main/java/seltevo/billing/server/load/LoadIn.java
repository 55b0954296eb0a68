/*
 * Base for readers returning records one by one through getRecord; finishLoad is an empty hook.
 */
package seltevo.billing.server.load;

import org.apache.log4j.Logger;

public abstract class LoadIn
{
	protected BaseLoader loader;

	protected static Logger log = Logger.getLogger( "dataloader");

	public LoadIn(BaseLoader loader)
	{
		this.loader = loader;
	}

	public abstract Object getRecord();

	public void finishLoad()
	{
	}
}
