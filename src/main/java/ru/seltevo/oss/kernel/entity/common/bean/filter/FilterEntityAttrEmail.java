package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Filters by the e-mail of the contract parameter (contract_parameter_type_3.email); the value is a regular expression (REGEXP).
 */
public class FilterEntityAttrEmail extends FilterEntityAttr {

	/**
	 * A regular expression, not a literal address: '.' and other metacharacters must be escaped to
	 * match literally.
	 */
	private String value;

	public FilterEntityAttrEmail() {
	}

	public FilterEntityAttrEmail(Set<Integer> entitySpecAttrIds, String value) {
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
