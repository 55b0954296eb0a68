/*
 * Base for balance types such as ChargeType: an id and title plus a leaf or branch kind, an
 * editable flag and an optional parent id that place the type in a tree.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import ru.seltevo.common.model.IdTitle;

@XmlType
@XmlSeeAlso(IdTitle.class)
public class BalanceBaseType
		extends IdTitle
{
	/**
	 * TYPE_LEAF and TYPE_BRANCH are the values stored in type; TYPE_ALL is a third value, -1, that
	 * matches neither.
	 */
	public static final int TYPE_LEAF = 0;
	public static final int TYPE_BRANCH = 1;
	public static final int TYPE_ALL = -1;

	public static final int TYPE_EDITABLE = 0;
	public static final int TYPE_UNEDITABLE = 1;

	// Выставлено при инициализации
	protected int type;
	protected boolean editable;
	/**
	 * Stays null unless set by the full constructor or setParentId.
	 */
	protected Integer parentId = null;

	public BalanceBaseType()
	{
	}

	public BalanceBaseType(int id, String title, int type, boolean editable, Integer parentId)
	{
		super(id, title);
		this.type = type;
		this.editable = editable;
		this.parentId = parentId;
	}

	@XmlAttribute
	public int getType()
	{
		return type;
	}

	@XmlAttribute
	public boolean getEditable()
	{
		return editable;
	}

	@XmlAttribute
	public Integer getParentId()
	{
		return parentId;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public void setParentId(Integer parentId)
	{
		this.parentId = parentId;
	}
}
