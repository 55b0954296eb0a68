package ru.seltevo.bgbilling.kernel.event;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.SerialUtils;

/**
 * Base of all events. Fields are bound as XML attributes, so "ts", "cid" and "scid" are the names
 * receivers read.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public abstract class Event implements Serializable
{
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( Event.class );

	@XmlAttribute( name = "ts" )
	private final long timestamp;
	@XmlAttribute
	private final int moduleId;
	@XmlAttribute
	private final int pluginId;
	@XmlAttribute(name = "cid")
	private final int contractId;
	/**
	 * Always -1. prepareMessage and toString also write -1 directly instead of reading this field.
	 */
	@XmlAttribute(name = "scid")
	private final int superContractId = -1;
	@XmlAttribute
	private final int userId;

	/**
	 * NO_MODULE, NO_PLUGIN and CONTRACT_GLOBAL are all -1. toString prints "no" or "global" for
	 * them.
	 */
	protected static int NO_MODULE = -1;
	protected static int NO_PLUGIN = -1;

	/**
	 * Константа означает, что getContractId() вернет значение "общее".
	 * <pre>
	 * event.getContractId(); возвращает -1
	 * </pre>
	 */
	protected static int CONTRACT_GLOBAL = -1;

	/**
	 * Transient, so neither Java serialization nor JAXB field binding carries it.
	 */
	transient String messageID;

//================================================================================================================================
//================================================================================================================================

	/**
	 * Пустой конструктор для сериализации/десериализации.
	 */
	@SuppressWarnings( "unused" )
	protected Event()
	{
		// Every field starts at -1, the same value as the no-module, no-plugin and global
		// constants.
		this.timestamp = -1;
		this.moduleId = -1;
		this.pluginId = -1;
		this.contractId = -1;
		this.userId = -1;
	}

	/**
	 * Создаёт экземпляр события.
	 * @param moduleId ид модуля
	 * @param pluginId ид плагина
	 * @param contractId ид договора
	 * @param userId ид пользователя (сгенерировавшего событие)
	 */
	public Event( int moduleId, int pluginId, int contractId, int userId )
	{
		// Wall-clock milliseconds at construction, not at send time.
		this.timestamp = System.currentTimeMillis();
		this.moduleId = moduleId;
		this.pluginId = pluginId;
		this.contractId = contractId;
		this.userId = userId;
	}

	public Event( int moduleId, int contractId, int userId )
	{
		this( moduleId, NO_PLUGIN, contractId, userId );
	}

	/**
	 * Подготовка сообщения для отправки.
	 *
	 * @param message
	 * @throws JMSException
	 */
	protected void prepareMessage( Message message )
	throws JMSException
	{
		// Set as JMS properties so selectors can filter on them without parsing the body.
		message.setIntProperty( "moduleId", moduleId );
		message.setIntProperty( "pluginId", pluginId );
		message.setIntProperty( "cid", contractId );
		message.setIntProperty( "scid", -1 );
	}

	/**
	 * Возвращает ид модуля.
	 *
	 * @return ид модуля
	 */
	public int getModuleId()
	{
		return moduleId;
	}

	/**
	 * @deprecated Вместо этого метода используйте {@link #getModuleId()}
	 * @return
	 */
	@Deprecated
	public int getModuleID()
	{
		return moduleId;
	}


	public int getContractId()
	{
		return contractId;
	}

	/**
	 * Всегда -1
	 * @return
	 */
	public int getSuperContractId()
	{
		return -1;
	}

	/**
	 * @deprecated Используйте {@code getContractId()}
	 * @return идентификатор
	 */
	@Deprecated
	public int getContractID()
	{
		return contractId;
	}

	/**
	 * Возвращает идентификатор пользователя, вызвавшего генерацию события.
	 * Может вернуть -1 для системных событий.
	 * @return
	 */
	public int getUserId()
	{
		return userId;
	}

	/**
	 * Возвращает {@code -1}
	 * @deprecated
	 * @return
	 */
	@Deprecated
	public int getTypeId()
	{
		return -1;
	}

	/**
	 * Built once from timestamp and then shared, so a caller that modifies the returned Calendar
	 * changes it for later callers.
	 */
	transient private Calendar generateTime;

	/**
	 * Возвращает Calendar, соответствующий времени генерации события.
	 *
	 * @return
	 * @deprecated вместо него использовать {@link #getTime()}
	 */
	@Deprecated
	public Calendar getGenerateTime()
	{
		return getTime();
	}

	/**
	 * Возвращает Calendar, соответствующий времени генерации события.
	 *
	 * @return
	 */
	public Calendar getTime()
	{
		if(generateTime == null )
		{
			generateTime = new GregorianCalendar();
			generateTime.setTimeInMillis( timestamp );
		}

		return generateTime;
	}

	/**
	 * Возвращает timestamp.
	 *
	 * @return
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Дополнительная часть метода toString(), для расширения в дочерних классах.
	 * Код:
	 * <pre>
	 * // в наследнике метода toString()
	 * toString( result );
	 * </pre>
	 *
	 * @param sb результат
	 */
	protected void toString(StringBuilder sb)
	{
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(50);

		result.append("Event[");
		result.append(this.getClass().getName());

		result.append("] moduleId: ");
		if( moduleId != NO_MODULE )
			result.append( moduleId );
		else
			result.append( "no" );

		result.append( "; pluginId: " );
		if( pluginId != NO_PLUGIN )
			result.append( pluginId );
		else
			result.append( "no" );

		result.append( "; cid: " );
		if( contractId != CONTRACT_GLOBAL )
			result.append( contractId );
		else
			result.append( "global" );

		result.append( "; scid: " );
		result.append( -1 );
		result.append( "; userId: " );
		result.append( userId );

		// Subclass output lands between userId and timestamp, so appended parts should start with
		// "; ".
		toString( result );

		result.append( "; timestamp: " );
		result.append( timestamp );

		return result.toString();
	}

	public int getPluginId() {
		return pluginId;
	}

}
