/*
 * Date attribute filter carrying a period from periodFrom to periodTo, both marshalled as XML
 * attributes. Neither bound is checked here, so either may be null and periodFrom may fall after
 * periodTo.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class FilterEntityAttrDate extends FilterEntityAttr {

	private Date periodFrom;
	private Date periodTo;

	public FilterEntityAttrDate() {
	}

	public FilterEntityAttrDate(Set<Integer> entitySpecAttrIds, Date periodFrom, Date periodTo) {
		super(entitySpecAttrIds);
		this.periodFrom = periodFrom;
		this.periodTo = periodTo;
	}

	@XmlAttribute
	public Date getPeriodFrom() {
		return periodFrom;
	}

	public void setPeriodFrom(Date periodFrom) {
		this.periodFrom = periodFrom;
	}

	@XmlAttribute
	public Date getPeriodTo() {
		return periodTo;
	}

	public void setPeriodTo(Date periodTo) {
		this.periodTo = periodTo;
	}

}
