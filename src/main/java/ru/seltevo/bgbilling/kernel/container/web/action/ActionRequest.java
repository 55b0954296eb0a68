/*
 * ParameterMap that reads its values from a servlet request at call time. Lookups go through get,
 * where an empty value counts as absent; the date getters parse text and fall back to the default
 * on any failure.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import seltevo.billing.common.TimeUtils;

import java.util.AbstractSet;
import java.util.Date;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.KeyValue;

public class ActionRequest extends ParameterMap
{
	private final HttpServletRequest request;

	public ActionRequest( HttpServletRequest request )
	{
		super();
		this.request = request;
	}

	@Override
	public Set<Entry<String, String>> entrySet()
	{
		// Each entry exposes the first value of a multi-valued parameter, or null for an empty
		// array; entries already holding a String are returned as they are. The view is read-only.
		final Set<Entry<String, String[]>> e = request.getParameterMap().entrySet();
		return new AbstractSet<Entry<String, String>>()
		{
			@Override
			public Iterator<Entry<String, String>> iterator()
			{
				final Iterator<Entry<String, String[]>> iter = e.iterator();
				return new Iterator<Entry<String, String>>()
				{
					@Override
					public boolean hasNext()
					{
						return iter.hasNext();
					}

					@Override
					public Entry<String, String> next()
					{

						Entry<?, ?> e = iter.next();
						if( e.getValue() instanceof String )
						{
							@SuppressWarnings ("unchecked")
							Entry<String, String> r = (Entry<String, String>)e;
							return r;
						}
						else
						{
							String[] val = (String[])e.getValue();
							return new KeyValue<>( (String)e.getKey(), val != null && val.length > 0 ? val[0] : null );
						}
					}

					@Override
					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public int size()
			{
				return e.size();
			}
		};
	}
	@Override
	public String get( String key, String def )
	{
		String result = request.getParameter( key );
		// A value that Utils.isEmptyString rejects yields def.
		if( Utils.isEmptyString( result ) )
		{
			result = def;
		}

		return result;
	}

	public Date getDate( String key, Date def )
	{

		Date date = def;

		try
		{

			String value = get( key, null );

			if( !Utils.isEmptyString( value ) )
			{
				// Pattern dd.MM.yyyy; text that fails to parse leaves def.
				date = TimeUtils.parseDate( value, "dd.MM.yyyy" );
			}
		}
		catch( Exception e )
		{}

		return date;
	}

	public Date getDateTime( String key, Date def )
	{
		Date date = def;

		try
		{
			String value = get( key, null );

			if( !Utils.isEmptyString( value ) )
			{
				// Pattern dd.MM.yyyy HH:mm:ss; any exception during parsing leaves def.
				date = TimeUtils.parseDate( value, "dd.MM.yyyy HH:mm:ss" );
			}
		}
		catch( Exception e )
		{
		}

		return date;
	}
}
