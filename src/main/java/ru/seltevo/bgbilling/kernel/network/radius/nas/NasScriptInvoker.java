/*
 * Wraps a script hook so that a failing script never throws into the RADIUS request path.
 * processRequest() calls the subclass's processRequestImpl() and turns any Throwable into a logged
 * error, an alarm and a null result. Invoker binds a hook to one named method of an already
 * evaluated ScriptInstance.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import bsh.EvalError;

import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public abstract class NasScriptInvoker
{
	private final static Logger logger = Logger.getLogger( NasScriptInvoker.class );

	public Object processRequest( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave, DefaultServerSetup setup )
	{
		try
		{
			return processRequestImpl( request, response, con, conSlave, setup );
		}
		catch( Throwable e )
		{
			logger.error( e.getMessage(), e );
			String key = "radius.request.preprocess";
			long time = System.currentTimeMillis();
			// Alarms are throttled by AlarmSender under one fixed key, shared by every hook,
			// including postprocessing ones.
			if( AlarmSender.needAlarmSend( key, time, 10L ) )
			{
				StringBuilder message = new StringBuilder();
				message.append( "Запрос:" );
				message.append( request.toString() );

				AlarmSender.sendAlarm(
					new AlarmErrorMessage( key, "Ошибка BGBS скрипта предобработки RADIUS запроса", message.toString(), e ), time );
			}

			return null;
		}
	}

	protected abstract Object processRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave,
		DefaultServerSetup setup ) throws EvalError;

	static final class Invoker
		extends NasScriptInvoker
	{
		private final ScriptInstance instance;
		private final String method;

		Invoker( final ScriptInstance instance, final String method )
		{
			this.instance = instance;
			this.method = method;
		}

		@Override
		public Object processRequestImpl( RadiusPacket request, RadiusPacket response, Connection con, Connection conSlave,
			DefaultServerSetup setup ) throws EvalError
		{
			Object result = null;
			// Arguments go in the order request, response, setup, con, conSlave, which differs
			// from this method's parameter order; script methods must declare them in this order.
			result = instance.invoke( method, new Object[] {request, response, setup, con, conSlave} );

			logger.info( new StringBuilder( "REQUEST_AFTER_SCRIPT:\n" )
				.append( request.toString() )
				.toString() );

			return result;
		}
	}
}
