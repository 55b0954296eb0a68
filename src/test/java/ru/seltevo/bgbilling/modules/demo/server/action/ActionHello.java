/*
 * Adds a hello element carrying the module instance id to the XML answer of the action.
 */
package ru.seltevo.bgbilling.modules.demo.server.action;

import seltevo.billing.server.ActionBase;

/**
 * executer?module=demo&amp;mid=N&amp;action=Hello: &lt;hello module=".." mid=".."/&gt;.
 */
public class ActionHello
	extends ActionBase
{
	@Override
	public void doAction()
	{
		createElement( rootNode, "hello" ).setAttribute( "mid", String.valueOf( mid ) );
	}
}
