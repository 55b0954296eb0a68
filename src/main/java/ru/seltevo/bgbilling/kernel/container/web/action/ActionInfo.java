/*
 * Calls an action's operation and moves its results to the output. With an XML root node, each
 * result entry is marshalled into the root by a JAXB marshaller that knows Result; without one,
 * the map is copied into request attributes. The same export runs when the operation throws,
 * before the exception propagates, so partial results still reach the output.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;

import javax.xml.bind.JAXBException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ManagedBeanInfo;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.xml.JAXBMarshaller;
import ru.seltevo.common.xml.strategy.MarshallerStrategy;

public class ActionInfo extends ManagedBeanInfo<AbstractAction>
{
	private final JAXBMarshaller marshaller;

	public ActionInfo( MarshallerStrategy strategy, Class<? extends AbstractAction> clazz )
	{
		super( clazz );
		marshaller = new JAXBMarshaller( strategy, new HashSet<Class<?>>( Arrays.<Class<?>>asList( Result.class ) ) );
	}

	public void invoke( Element rootNode, AbstractAction action, Method method )
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, JAXBException
	{
		try
		{
			// Operations take no arguments; a null or void return leaves any value set through
			// setResult in place.
			Object result = method.invoke( action );
			if( result != null )
			{
				action.setResult( result );
			}
		}
		catch( Throwable e )
		{
			if( rootNode != null )
			{
				Iterator<Entry<String, Object>> iter = action.result.entrySet().iterator();
				while( iter.hasNext() )
				{
					Entry<String, Object> e1 = iter.next();
					String key = e1.getKey();

					marshaller.marshal( e1.getValue(), "result".equals( key ) ? null : key, new DOMResult( rootNode ) );
					iter.remove();
				}

				rootNode.setAttribute( "operation", method.getName() );
			}
			else
			{
				action.context.request.setAttribute( "dataMap", action.result );
				for( Entry<String, Object> e1 : action.result.entrySet() )
				{
					action.context.request.setAttribute( e1.getKey(), e1.getValue() );
				}
			}
			throw e;
		}

		if( rootNode != null )
		{
			Iterator<Entry<String, Object>> iter = action.result.entrySet().iterator();
			while( iter.hasNext() )
			{
				Entry<String, Object> e = iter.next();
				String key = e.getKey();
				// The "result" entry is marshalled with no name and the others under their key:
				// after setResult(list) and setResultParam("page", p) the root gets the list, then
				// p named "page". Entries are removed as they go.
				marshaller.marshal( e.getValue(), "result".equals( key ) ? null : key, new DOMResult( rootNode ) );
				iter.remove();
			}

			rootNode.setAttribute( "operation", method.getName() );
		}
		else
		{
			// Replaces the action's dataMap attribute, set by ActionHandler, with the result map,
			// then exposes each entry under its own name.
			action.context.request.setAttribute( "dataMap", action.result );
			for( Entry<String, Object> e : action.result.entrySet() )
			{
				action.context.request.setAttribute( e.getKey(), e.getValue() );
			}
		}
	}
}
