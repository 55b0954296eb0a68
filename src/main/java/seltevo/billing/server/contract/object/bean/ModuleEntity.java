package seltevo.billing.server.contract.object.bean;

/**
 * An entity a module keeps for a contract object (e.g. a login tied to the object), shown in the
 * object's module table as "name: data" with its period and comment.
 */
public class ModuleEntity
{
	/** Вид сущности, например "Логин" */
	private String name;
	/** Данные сущности */
	private String data;
	/** Период действия, уже отформатированный */
	private String period;
	/**
	 * Free text shown next to the entity; may be null.
	 */
	private String comment;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}

	public String getPeriod()
	{
		// Already formatted text, so no date arithmetic can be done on it.
		return period;
	}

	public void setPeriod( String period )
	{
		this.period = period;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
