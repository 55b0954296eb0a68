/*
 * Abstract XML-bindable base for attribute filters. Each subclass adds the value to match, and
 * this class holds the set of entity spec attribute ids that the filter applies to. @XmlSeeAlso
 * lists the subclasses so that JAXB can bind them where a field is typed as this base.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso( { FilterEntityAttrAddress.class, FilterEntityAttrDate.class, FilterEntityAttrHouse.class, FilterEntityAttrInt.class, FilterEntityAttrList.class, FilterEntityAttrText.class, FilterEntityAttrEmail.class })
public abstract class FilterEntityAttr {

	// Stays null when the no-argument constructor is used, as during JAXB unmarshalling of an
	// element without this attribute.
	private Set<Integer> entitySpecAttrIds;

	public FilterEntityAttr() {
	}

	public FilterEntityAttr(Set<Integer> entitySpecAttrIds) {
		this.entitySpecAttrIds = entitySpecAttrIds;
	}

	@XmlAttribute
	public Set<Integer> getEntitySpecAttrIds() {
		return entitySpecAttrIds;
	}

	public void setEntitySpecAttrIds(Set<Integer> entitySpecAttrIds) {
		this.entitySpecAttrIds = entitySpecAttrIds;
	}

}
