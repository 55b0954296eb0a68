/*
 * Filter carrying one int value for a house-type attribute. The value is stored as given and
 * marshalled as an XML attribute, and it stays 0 after the no-argument constructor.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class FilterEntityAttrHouse extends FilterEntityAttr {

	private int value;

	public FilterEntityAttrHouse() {
	}

	public FilterEntityAttrHouse(Set<Integer> entitySpecAttrIds, int value) {
		super(entitySpecAttrIds);
		this.value = value;
	}

	@XmlAttribute
	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

}
