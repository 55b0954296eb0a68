/*
 * Event that carries the id of a script function that was changed, and can be serialized by JAXB.
 */
package ru.seltevo.bgbilling.kernel.script.common;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

@XmlRootElement
/**
 * Событие изменения функции скрипта
 *
 */
public class ScriptFunctionModifiedEvent extends Event
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ScriptFunctionModifiedEvent.class);

	private final int functionId;
	
	/**
	 * JAXB needs a no-argument constructor; because functionId is final it must still be set here,
	 * so it gets -1.
	 */
	protected ScriptFunctionModifiedEvent()
	{
		this.functionId = -1;
	}
	
	public ScriptFunctionModifiedEvent( int functionId )
	{
		this.functionId = functionId;
	}
	
	public int getFunctionId()
	{
		return functionId;
	}
}
