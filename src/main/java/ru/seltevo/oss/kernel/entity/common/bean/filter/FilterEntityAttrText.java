package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Filters by a text value; it matches as a substring (LIKE %value%).
 */
public class FilterEntityAttrText extends FilterEntityAttr {

	/**
	 * Matched as a substring, so an empty value matches any text.
	 */
	private String value;

	public FilterEntityAttrText() {
	}

	public FilterEntityAttrText(Set<Integer> entitySpecAttrIds, String value) {
		super(entitySpecAttrIds);
		this.value = value;
	}

	@XmlAttribute
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
