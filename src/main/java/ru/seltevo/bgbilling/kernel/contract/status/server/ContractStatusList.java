/*
 * Holds a contract's status history as a set of timed periods. The public constructor converts
 * ContractStatus records into PeriodItem entries with millisecond bounds. The update and remove
 * methods hand one new period to the base class and wrap its result in a new list. Two entries
 * count as the same when their ids are equal.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractStatus;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.util.AbstractPeriodItemSet;
import ru.seltevo.common.util.PeriodItemSet;

/**
 * Список статусов контракта.
 * Элементами списка являются периоды, в катором действовал данный статус.
 * Данные стухктуры позволяют:
 * <ul>
 * <li>Узнать статус конткрта на дату
 * <li>Отфильтровать список контракта в соответствии с указанным статусами
 * <li>Получить список всех значений статуса
 * </ul>
 */
public class ContractStatusList
    extends PeriodItemSet
{

    /**
     * Builds one PeriodItem per record, in list order. Each item keeps the record's getId() value
     * and its start and end dates converted to milliseconds through the given Calendar. An empty
     * list gives an empty array.
     */
    private static AbstractPeriodItemSet.PeriodItem[] convert( List<ContractStatus> periodList, Calendar utilCalendar )
    {
        final int size = periodList.size();
        AbstractPeriodItemSet.PeriodItem[] result = new AbstractPeriodItemSet.PeriodItem[size];
        for( int i = 0; i < size; i++ ) {
            final ContractStatus period = periodList.get( i );
            result[i] = new AbstractPeriodItemSet.PeriodItem( period.getId(), TimeUtils.convertDateToMillisFrom( utilCalendar, period.getDateFrom() ), TimeUtils
                .convertDateToMillisTo( utilCalendar, period.getDateTo() ) );
        }
        return result;
    }

    public ContractStatusList( List<ContractStatus> periodList, Calendar utilCalendar )
    {
        super( convert( periodList, utilCalendar ) );
    }

    protected ContractStatusList( List<AbstractPeriodItemSet.PeriodItem> entryList )
    {
        super( entryList );
    }

    private ContractStatusList( AbstractPeriodItemSet.PeriodItem[] entries )
    {
        super( entries );
    }

    @Override
    protected boolean isCoincide( PeriodItem item, PeriodItem item2 )
    {
        return item2.id.equals( item.id );
    }

    /**
     * The result is a new ContractStatusList, so callers must carry on with the returned list.
     */
    public ContractStatusList update( int id, long timeFrom, long timeTo )
    {
        return new ContractStatusList( super.update( new PeriodItem( id, timeFrom, timeTo ) ) );
    }

    public ContractStatusList remove( int id, long timeFrom, long timeTo )
    {
        return new ContractStatusList( super.remove( new PeriodItem( id, timeFrom, timeTo ) ) );
    }
}
