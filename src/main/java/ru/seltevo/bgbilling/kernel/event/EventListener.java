/*
 * Callback that receives one delivered event together with its working context.
 */
package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.common.BGException;

public interface EventListener<E extends Event>
{
	void notify( E event, EventListenerContext ctx ) throws BGException;
}
