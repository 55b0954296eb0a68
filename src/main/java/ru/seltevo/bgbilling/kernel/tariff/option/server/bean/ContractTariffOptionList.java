/*
 * Holds a contract's tariff option periods as an AbstractPeriodItemSet of OptionItem and answers
 * time questions over them. Each OptionItem keeps the option id in the base id field and the
 * contract option row id in contractOptionId, with times as milliseconds; an end of 0 means no
 * end. containsMillis and isCoincide supply the matching rules the base class uses, while
 * getTimeFrom and optionMap scan the entries array directly. add and update wrap the base
 * operation's result in a new list.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.common.RangeUtils;
import ru.seltevo.common.util.AbstractPeriodItemSet;

/**
 * Содержит список периодов опций тарифных планов договора.
 */
public final class ContractTariffOptionList
	extends AbstractPeriodItemSet<ContractTariffOptionList.OptionItem>
{
	private static final Logger logger = Logger.getLogger(ContractTariffOptionList.class);

	public static final String TARIFF_REQUEST_KEY = "tariffOptions";

	public static final class OptionItem
		extends PeriodItem
	{
		/**
		 * Id of the contract tariff option row. It is boxed, so isCoincide compares it with
		 * equals.
		 */
		public final Integer contractOptionId;

		public OptionItem( int optionId, int contractOptionId, Date timeFrom, Date timeTo )
		{
			super( optionId, timeFrom, timeTo );
			this.contractOptionId = contractOptionId;
		}

		public OptionItem( int optionId, int contractOptionId, long timeFrom, long timeTo )
		{
			super( optionId, timeFrom, timeTo );
			this.contractOptionId = contractOptionId;
		}

		@Override
		public String toString()
		{
			return toString( new StringBuilder( 160 ).append( "cto: " ).append( contractOptionId ).append( '-' ) ).toString();
		}
	}

	public ContractTariffOptionList( List<ContractTariffOptionList.OptionItem> entryList )
	{
		super( ContractTariffOptionList.OptionItem.class, entryList );

		if (logger.isDebugEnabled() && logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder( 160 );
			sb.append( "Create: \n");
			for (ContractTariffOptionList.OptionItem item : entries)
				item.toString( sb.append("\t\tContractTariffOption: ")).append("\n");
			// Removes the trailing newline; with no entries it removes the header's own newline
			// instead.
			sb.setLength( sb.length() - 1 );
			logger.debug( sb.toString() );
		}
	}

	public ContractTariffOptionList( ContractTariffOptionList.OptionItem[] entries )
	{
		super( ContractTariffOptionList.OptionItem.class, entries );
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder( 160 );
			sb.append( "Create: \n" );
			for (ContractTariffOptionList.OptionItem item : entries)
				item.toString( sb.append( "\t\tContractTariffOption: " ) ).append( "\n" );
			sb.setLength( sb.length() - 1 );
			logger.debug( sb.toString() );
		}
	}

	@Override
	protected boolean containsMillis( ContractTariffOptionList.OptionItem item, long millis )
	{
		// Both ends are inclusive and a timeTo of 0 means open-ended. Periods from the rounded
		// loader store their end minus 1 ms, so under this check they act as half-open ranges.
		if (item.timeFrom <= millis && (item.timeTo == 0 || millis <= item.timeTo))
			return true;

		return false;
	}

	@Override
	protected boolean isCoincide( ContractTariffOptionList.OptionItem item,
		ContractTariffOptionList.OptionItem other )
	{
		// Items coincide on contract option id, start and option id. The end is not compared, so
		// the same period with a changed end still coincides.
		if (other.contractOptionId.equals( item.contractOptionId ) && other.timeFrom == item.timeFrom &&
			other.id.equals( item.id ))
			return true;

		return false;
	}

	/**
	 * Linear scan that returns the start of the first entry for this contract option row, or 0
	 * when none matches.
	 */
	public long getTimeFrom( int contractOptionId )
	{
		for (int i = 0, size = entries.length; i < size; ++i) {
			ContractTariffOptionList.OptionItem item = entries[i];
			if (contractOptionId == item.contractOptionId)
				return item.timeFrom;
		}

		return 0;
	}

	/**
	 * Возвращает опции, период действия которых пересекается с периодом тарификации.
	 * @param date1 левая граница тарифицируемого периода.
	 * @param date2 правая граница тарифицируемого периода.
	 * @return новая карта optionId -> contractOptionId или <code>Collections.emptyMap()</code>.
	 */
	public Map<Integer, Integer> optionMap( long date1, long date2 )
	{
		if (entries.length == 0)
			return Collections.emptyMap();

		Map<Integer, Integer> options = new HashMap<>( 4 );
		long[] intersection = new long[2];

		for (int i = 0, size = entries.length; i < size; ++i) {
			ContractTariffOptionList.OptionItem item = entries[i];
			// intersectionAnd reuses one buffer and only a null versus non-null result matters
			// here. If several overlapping periods share an option id, the later entry's
			// contractOptionId overwrites the earlier one.
			long[] period = RangeUtils.intersectionAnd( intersection, item.timeFrom, item.timeTo, date1, date2 );
			if (period != null)
				options.put( item.id, item.contractOptionId );
		}

		// When nothing overlaps, callers get an immutable empty map; only a non-empty result can
		// be modified.
		if (options.size() > 0)
			return options;
		else
			return Collections.emptyMap();
	}

	/**
	 * Builds an OptionItem from the arguments and wraps what the base add returns in a new list.
	 */
	public ContractTariffOptionList add( int optionId, int contractOptionId, long timeFrom, long timeTo )
	{
		return new ContractTariffOptionList( super.add( new ContractTariffOptionList.OptionItem(
			optionId, contractOptionId, timeFrom, timeTo ) ) );
	}

	/**
	 * Same as add, but through the base update, which matches items by the isCoincide rule.
	 */
	public ContractTariffOptionList update( int optionId, int contractOptionId, long timeFrom, long timeTo )
	{
		return new ContractTariffOptionList( super.update( new ContractTariffOptionList.OptionItem(
			optionId, contractOptionId, timeFrom, timeTo ) ) );
	}
}
