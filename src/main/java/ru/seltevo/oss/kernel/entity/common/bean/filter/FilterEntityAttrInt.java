/*
 * Filter carrying one int value for an integer attribute. The value is stored as given and
 * marshalled as an XML attribute, and it defaults to 0.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class FilterEntityAttrInt extends FilterEntityAttr {

	private int value;

	public FilterEntityAttrInt() {
	}

	public FilterEntityAttrInt(Set<Integer> entitySpecAttrIds, int value) {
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
