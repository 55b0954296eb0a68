/*
 * Filter carrying one int value for a list-type attribute. The value is stored as given and
 * marshalled as an XML attribute, and it defaults to 0.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class FilterEntityAttrList extends FilterEntityAttr {

	private int value;

	public FilterEntityAttrList() {
	}

	public FilterEntityAttrList(Set<Integer> entitySpecAttrIds, int value) {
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
