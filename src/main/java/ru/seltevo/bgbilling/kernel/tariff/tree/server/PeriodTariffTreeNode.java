/*
 * Passes a request only when its time lies within date1..date2, both inclusive, parsed from
 * "dd.MM.yyyy" parameters. A null bound leaves that side open. Rejected requests add an info line
 * when the request collects info.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;

import ru.seltevo.common.ParameterMap;

/**
 * Нода дерева тарифа, пропускающая запросы, время которых попадает в период date1 - date2.
 *
 */
public class PeriodTariffTreeNode
    extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
    private final Calendar date1;
    private final Calendar date2;

    public PeriodTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );

        // DATE1
        date1 = TimeUtils.parseCalendar( parameterMap.get( "date1", null ), "dd.MM.yyyy" );

        // DATE2
        date2 = TimeUtils.parseCalendar( parameterMap.get( "date2", null ), "dd.MM.yyyy" );
    }

    @Override
    public int executeImpl( Long treeNodeId, AbstractTariffRequest<?> req, TariffContext context )
    {
        Calendar date = req.getTime();

        // A request without a time is always cancelled. Example: with date1 set and date2 null,
        // any time on or after date1 passes.
        if( date != null &&
            ( date1 == null || TimeUtils.dateBeforeOrEq( date1, date ) ) &&
            ( date2 == null || TimeUtils.dateBeforeOrEq( date, date2 ) ) )
        {
            return RESULT_OK;
        }
        else
        {
            // The message is built only when info collection is on, so ordinary requests skip the
            // string work.
            if( req.isInfoEnabled() )
            {
                req.addInfo(
                    new StringBuilder()
                        .append( "Not accepted on period 2 date=" ).append( TimeUtils.formatDate( date ) )
                        .append( "; date1=" ).append( TimeUtils.formatDate( date1 ) )
                        .append( "; date2=" ).append( TimeUtils.formatDate( date2 ) )
                        .append( "\n" )
                        .toString() );
            }
            return RESULT_CANCEL;
        }
    }
}
