package ru.seltevo.bgbilling.kernel.container.managed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Кэш описателей управляемых бинов (по одному на класс), описатель создаётся при первом обращении.
 *
 * @param <I> тип описателя
 * @param <T> базовый тип бинов
 */
public abstract class AbstractManagedBeanInfoManager<I extends ManagedBeanInfo<? extends T>, T>
{
	/**
	 * ConcurrentHashMap rejects null keys and values. So clazz must not be null, and
	 * newManagedBeanInfo must not return null.
	 */
	private final ConcurrentMap<Class<? extends T>, I> infoMap = new ConcurrentHashMap<Class<? extends T>, I>();

	/**
	 * Создаёт описатель для класса.
	 * @param clazz класс бина
	 * @return описатель
	 */
	protected abstract I newManagedBeanInfo( Class<? extends T> clazz );

	/**
	 * Возвращает описатель класса из кэша, создавая его при первом обращении.
	 * Параллельные вызовы могут создать несколько описателей, в кэше остаётся первый, и он же возвращается.
	 * @param clazz класс бина
	 * @return описатель
	 */
	public I getManagedBeanInfo( Class<? extends T> clazz )
	{
		I result = infoMap.get( clazz );
		if( result == null )
		{
			// Built without a lock, so newManagedBeanInfo can run more than once for one class.
			// The extra results are dropped.
			result = newManagedBeanInfo( clazz );
			I old = infoMap.putIfAbsent( clazz, result );
			if( old != null )
			{
				result = old;
			}
		}
		return result;
	}

}
