/*
 * Represents one live connection on a NAS, wrapping an accounting session. It tracks a volatile
 * status that starts as waiting, a kill flag and the authorization attributes last applied. The
 * owning NAS is not held directly; getNas looks it up by id in the NAS list on each call. kill,
 * close and modify set local state first and then pass the connection to the NAS's inspector when
 * one exists. addRadiusAttributes assembles a reply from the NAS's numbered attribute sets, a
 * per-connection hook and an optional limit attribute.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.AccountingSession;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class NasConnection<S extends AccountingSession>
				implements Closeable
{
	public enum Status
	{
		waiting, working, suspended, stopped;
	}

	private static final Logger logger = Logger.getLogger( NasConnection.class );

	/**
	 * Настройки сервера
	 */
	protected final DefaultServerSetup setup;

	private final NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList;

	/**
	 * Key used by getNas to find the NAS in nasList.
	 */
	private final int nasId;

	/**
	 * Сессия авторизации/учета
	 */
	protected final S session;

	/**
	 * Volatile because inspectors set it from their own request paths while other code reads it.
	 */
	private volatile Status status = Status.waiting;

	long lastUpdate;

	private boolean kill = false;
	
	private volatile RadiusAttributeSet authorizationAttributes = null;

	public NasConnection(S session, DefaultServerSetup setup, NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> nasList, int nasId)
	{
		this.session = session;
		this.setup = setup;

		this.nasList = nasList;
		this.nasId = nasId;
	}

	@SuppressWarnings("unchecked")
	public <N extends Nas<? extends NasConnection<?>, ?, ?>> N getNas()
	{
		// Looked up on every call; an unknown id is logged and yields null.
		final Nas<? extends NasConnection<?>, ?, ?> nas = nasList.get( nasId );
		if( nas != null )
		{
			return (N)nas;
		}

		logger.error( "Nas with id=" + nasId + " not found!" );

		return null;
	}

	public S getSession()
	{
		return session;
	}
	
	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void kill( Nas<?, ?, ?> nas )
	{
		// The flag is set before the inspector runs, so isKill is true even when the NAS has no
		// inspector.
		kill = true;

		if( nas.inspector != null )
		{
			nas.inspector.kill( this );
		}
	}

	public void notKill()
	{
		kill = false;
	}

	public boolean isKill()
	{
		return kill;
	}

	/**
	 * Формируем Radius атрибуты в зависимости от указанных наборов атрибутов и ключа лимита
	 *
	 * @param response Изменяемый набор атрибутов
	 * @param attrSets Список наборов атрибутов по порядку применения
	 * @param limitAttribute Имя атрибута лимита
	 * @param limitValue Значение атрибута лимита
	 */
	public void addRadiusAttributes( final RadiusAttributeSet response,
									 final Set<Integer> attrSets,
									 final String limitAttribute,
									 final String limitValue )
	{
		final Nas<?, ?, ?> nas = getNas();

		// Sets are added in the iteration order of attrSets; ids with no matching set are skipped.
		for( Integer i : attrSets )
		{
			final RadiusAttributeSet set = nas.getAttributeSetMap().get( i );
			if( set != null )
			{
				response.addAttributes( set );
			}
		}

		// Personal attributes come after all numbered sets.
		addPersonalRadiusAttributes( response );

		// add radius attribute for limit
		if( limitAttribute != null )
		{
			// The limit attribute is applied last, after the sets and personal attributes; it is
			// skipped when the dictionary returns null for it.
			final RadiusAttribute<?> limitAttr = RadiusDictionary.newRadiusAttribute( limitAttribute, limitValue );
			if( limitAttr != null )
			{
				response.setAttribute( limitAttr );
			}
		}
	}

	/**
	 * Добить в набор атрибутов индивидуальных
	 */
	protected void addPersonalRadiusAttributes( final RadiusAttributeSet response )
	{
	}

	@Override
	@Deprecated
    public void close()
            throws IOException
	{
		// бросаем отключение
		kill = true;

		// Unlike kill, this resolves the NAS by itself and does nothing further when it is not
		// found.
		Nas<?, ?, ?> nas = getNas();
		if(nas != null && nas.inspector != null)
		{
			nas.inspector.kill(this);
		}
	}

	public void modify( final Nas<?, ?, ?> nas, final RadiusAttributeSet authorization )
			throws IOException
	{
		// сохраняем новые радиус атрибуты
		this.authorizationAttributes = authorization;
		if( nas != null && nas.inspector != null )
		{
			// применяем изменения через инспектор
			nas.inspector.modify(this);
		}
	}

	public RadiusAttributeSet getAuthorizationAttributes()
	{
		return authorizationAttributes;
	}
}
