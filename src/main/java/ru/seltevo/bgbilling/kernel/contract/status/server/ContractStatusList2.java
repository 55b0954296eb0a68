/*
 * Works like ContractStatusList but uses StatusPeriod entries, which carry the status code
 * alongside the id and time bounds. Records are converted once at construction. The update and
 * remove methods build a StatusPeriod, pass it to the base class and wrap the resulting array in a
 * new list. Matching is still decided by id alone, so the status code takes no part in it.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractStatus;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.util.AbstractPeriodItemSet;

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
public class ContractStatusList2
    extends AbstractPeriodItemSet<ContractStatusList2.StatusPeriod>
{

    /**
     * Period entry that adds the status code, taken from ContractStatus.getStatus() during
     * conversion.
     */
    static class StatusPeriod
        extends PeriodItem
    {
        public final int status;

        public StatusPeriod( int id, long timeFrom, long timeTo, int status )
        {
            super( id, timeFrom, timeTo );

            this.status = status;
        }
    }

    /**
     * Start dates go through convertDateToMillisFrom and end dates through convertDateToMillisTo,
     * using the shared Calendar, with one entry per record in input order.
     */
    private static StatusPeriod[] convert( List<ContractStatus> periodList, Calendar utilCalendar )
    {
        final int size = periodList.size();
        StatusPeriod[] result = new StatusPeriod[size];
        for( int i = 0; i < size; i++ ) {
            final ContractStatus period = periodList.get( i );
            result[i] = new StatusPeriod( period.getId(), TimeUtils.convertDateToMillisFrom( utilCalendar, period.getDateFrom() ), TimeUtils.convertDateToMillisTo( utilCalendar,
                period.getDateTo() ), period.getStatus() );
        }
        return result;
    }

    public ContractStatusList2( List<ContractStatus> periodList, Calendar utilCalendar )
    {
        // The element class is handed to the base class together with the array.
        super( StatusPeriod.class, convert( periodList, utilCalendar ) );
    }

    private ContractStatusList2( StatusPeriod[] items )
    {
        super( StatusPeriod.class, items );
    }

    @Override
    protected boolean isCoincide( StatusPeriod item, StatusPeriod item2 )
    {
        return item2.id.equals( item.id );
    }

    public ContractStatusList2 update( int id, long timeFrom, long timeTo, int status )
    {
        return new ContractStatusList2( super.update( new StatusPeriod( id, timeFrom, timeTo, status ) ) );
    }

    public ContractStatusList2 remove( int id, long timeFrom, long timeTo, int status )
    {
        return new ContractStatusList2( super.remove( new StatusPeriod( id, timeFrom, timeTo, status ) ) );
    }
}
