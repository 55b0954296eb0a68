package ru.seltevo.bgbilling.modules.demo.server;

import java.sql.Connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import seltevo.billing.server.ModuleBase;

/**
 * Module class of the demo module (installed_modules.pack_server = ru.seltevo.bgbilling.modules.demo.server):
 * the server calls start for every module instance; it remembers the instance and the kernel events the server
 * hands to its instances (moduleAction).
 */
public class Module
	extends ModuleBase
{
	/**
	 * volatile: start writes it on a server thread, and the servlet reads it on a request thread.
	 * Only the last started instance is kept.
	 */
	static volatile String started = "";
	/**
	 * CopyOnWriteArrayList lets moduleAction add entries while the servlet joins the list.
	 */
	static final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	public String[] getServerPackages()
	{
		return new String[] { "ru.seltevo.bgbilling.modules.demo.server" };
	}

	@Override
	public void start( Connection con, Context ctx, BGModule module )
		throws BGException
	{
		started = module.getTitle() + " (mid " + module.getId() + ")";
	}

	@Override
	public void moduleAction( ServerContext ctx, int mid, Event event )
	{
		events.add( event.getClass().getSimpleName() + " cid " + event.getContractId() + " mid " + mid );
	}
}
