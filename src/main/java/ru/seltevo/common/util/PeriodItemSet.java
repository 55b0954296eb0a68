/*
 * Concrete AbstractPeriodItemSet over the base PeriodItem type, which passes the item class to the
 * superclass together with the entries.
 */
package ru.seltevo.common.util;

import java.util.List;

@SuppressWarnings("serial")
public class PeriodItemSet extends AbstractPeriodItemSet<AbstractPeriodItemSet.PeriodItem> {

	public PeriodItemSet(List<AbstractPeriodItemSet.PeriodItem> entryList) {
		super(AbstractPeriodItemSet.PeriodItem.class, entryList);
	}

	protected PeriodItemSet(AbstractPeriodItemSet.PeriodItem[] entries) {
		super(AbstractPeriodItemSet.PeriodItem.class, entries);
	}

}
