/*
 * One object_type_param row: the parameter (paramId) that an object type (typeId) allows, plus its
 * pos value, kept as plain fields without checks.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Параметр, разрешённый для типа объекта (строка таблицы object_type_param).
 */
public class TypeParam
{
	private int typeId;
	private int paramId;
	private int pos;

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	public int getParamId()
	{
		return paramId;
	}

	public void setParamId( int paramId )
	{
		this.paramId = paramId;
	}

	public int getPos()
	{
		return pos;
	}

	public void setPos( int pos )
	{
		this.pos = pos;
	}
}
