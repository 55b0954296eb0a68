package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Код расчетной базы (таблица [prefix]cost_map_item_[mid]) как узел дерева кодов: стоимость
 * минуты для номеров с этим кодом.
 */
@XmlRootElement(name = "n")
public class CostMapItem
		extends AbstractGeographicCode<CostMapItem>
{
	private BigDecimal cost;

	/**
	 * Стоимость, null - не задана.
	 */
	@XmlAttribute(name = "cost")
	public BigDecimal getCost()
	{
		return cost;
	}

	public void setCost( BigDecimal cost )
	{
		this.cost = cost;
	}

	/**
	 * These overrides exist only to put the JAXB annotations on the getters. The code becomes an
	 * attribute, and children nest as "n" elements, the same as the root.
	 */
	@XmlAttribute(name = "code")
	@Override
	public String getCode()
	{
		return super.getCode();
	}

	@Override
	public void setCode( String code )
	{
		super.setCode( code );
	}

	@XmlElement(name = "n")
	@Override
	public List<CostMapItem> getChildren()
	{
		return super.getChildren();
	}

	@Override
	public void setChildren( List<CostMapItem> children )
	{
		super.setChildren( children );
	}
}
