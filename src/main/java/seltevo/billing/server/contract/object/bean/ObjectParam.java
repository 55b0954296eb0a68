package seltevo.billing.server.contract.object.bean;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectParam;

/**
 * Параметр объектов договора (строка таблицы object_param) в старом виде.
 * Shares the row mapping with the kernel bean (typeId = type, history) and adds the read/write
 * flags that ParamManager keeps in the bits of column flags.
 */
public class ObjectParam
	extends ContractObjectParam
{
	/** Тип: текст */
	public static final int TYPE_TEXT = 1;
	/** Тип: список */
	public static final int TYPE_LIST = 2;
	/** Тип: дата */
	public static final int TYPE_DATE = 3;
	/** Тип: адрес */
	public static final int TYPE_ADDRESS = 4;
	/** Тип: флаг */
	public static final int TYPE_FLAG = 5;

	/**
	 * These flags exist only on this bean; ParamManager maps them to bits of column flags.
	 */
	private boolean read;
	private boolean write;

	/**
	 * typeId is the kernel type under its old name; both accessors share one value.
	 */
	public int getTypeId()
	{
		return getType();
	}

	public void setTypeId( int typeId )
	{
		setType( typeId );
	}

	public boolean isRead()
	{
		return read;
	}

	public void setRead( boolean read )
	{
		this.read = read;
	}

	public boolean isWrite()
	{
		return write;
	}

	public void setWrite( boolean write )
	{
		this.write = write;
	}

	/**
	 * Название типа параметра; an unknown type code gives "???".
	 */
	public String getTypeString()
	{
		// Only codes 1..5 have names; any other, e.g. 0 or 6, gives "???" rather than an
		// exception.
		switch( getType() )
		{
			case TYPE_TEXT:
				return "Текст";
			case TYPE_LIST:
				return "Список";
			case TYPE_DATE:
				return "Дата";
			case TYPE_ADDRESS:
				return "Адрес";
			case TYPE_FLAG:
				return "Флаг";
			default:
				return "???";
		}
	}
}
