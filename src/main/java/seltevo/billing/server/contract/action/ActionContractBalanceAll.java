/*
 * Produces a month-by-month balance report for one contract between two dates, meant for rendering
 * through XSLT. doAction parses date1 and date2 as dd.MM.yyyy and calls balance. balance sets the
 * stylesheet, contract title and dates on the root, then walks the range one calendar month at a
 * time. Months after the last month that has a stored balance get a placeholder carrying that
 * balance. Other months are filled by the inherited balance, account, charge and payment builders.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionContractBalanceAll
    extends ActionContractBalanceBase
{
    public void doAction()
        throws SQLException, BGException
    {
        String date1 = getParameter( "date1" );
        String date2 = getParameter( "date2" );

        // balance rejects null calendars, so unparseable dates produce no months.
        balance(
            TimeUtils.parseCalendar( date1, "dd.MM.yyyy" ),
            TimeUtils.parseCalendar( date2, "dd.MM.yyyy" ) );
    }

    public void balance( Calendar d1, Calendar d2 )
    {
        try
        {
            // Invalid input is only logged to stderr and leaves the response without any months.
            if( cid < 0 ||
                d1 == null ||
                d2 == null )
            {
                System.err.println( "Error in params ActionContractBalanceAll::balance()" );

                return;
            }

            // The stylesheet comes from contract.xslt by default. CSV output switches to
            // contract.csv.xslt, with a built-in file name as its default. If no stylesheet
            // resolves, no xslt attribute is set.
            String xslUrl = setup.getPathProperty("contract.xslt", null);

            String output = getParameter( "output", "html" );
            if( "csv".equals( output ) )
            {
                xslUrl = setup.getPathProperty("contract.csv.xslt", "contract_balance_print_csv.xsl");
            }
            if( xslUrl != null )
            {
                rootNode.setAttribute( "xslt", xslUrl );
            }

            ContractManager contractManager = new ContractManager( con );
            // A missing contract leaves the title and comment unset, but the report still
            // continues.
            Contract contract = contractManager.getContractById( cid );
            if( contract != null )
            {
                rootNode.setAttribute("contractTitle", contract.getTitle());
                rootNode.setAttribute("comment", contract.getComment());
            }

            rootNode.setAttribute( "date1", TimeUtils.format( d1, "dd.MM.yyyy" ) );
            rootNode.setAttribute( "date2", TimeUtils.format( d2, "dd.MM.yyyy" ) );

            BalanceUtils bu = new BalanceUtils( con );
            // The last balance month and its outgoing balance are read once and then reused for
            // every month in the loop.
            Date lastMonth = bu.getLastBalanceMonth( contract );
            String lastOutBalance =
                    Utils.formatBigDecimalSumm( bu.getBalance( lastMonth, cid ) );

            contractManager = new ContractManager(con);
            // Runs while d1 is not after d2. d1 is the caller's calendar and is changed in place.
            // For example, 15 January to 10 March yields January, February and March, while 15
            // March to 10 March yields nothing.
            while( d1.before( d2 ) || d1.equals( d2 ) )
            {
                Element month = createElement( rootNode, "month" );

                String mmyy = new StringBuilder()
                    .append( TimeUtils.monthNames[d1.get( Calendar.MONTH )] )
                    .append( "  " ).append( d1.get( Calendar.YEAR ) ).toString();
                month.setAttribute( "title", mmyy );

                // date1 is the first day of the month and date2 its last day, found by adding a
                // month to day 1 and stepping back one day. February in a leap year gives 1 to 29.
                Calendar date1 = new GregorianCalendar( d1.get( Calendar.YEAR ),
                                                        d1.get( Calendar.MONTH ), 1 );
                // Setting d1 to day 1 before adding a month means each step lands on the next
                // month start, avoiding the clamp that turns 31 January plus a month into the end
                // of February.
                d1.set( Calendar.DATE, 1 );

                Calendar date2 = (Calendar)d1.clone();
                date2.add( Calendar.MONTH, 1 );
                date2.set( Calendar.DATE, 1 );
                date2.add( Calendar.DAY_OF_YEAR, -1 );

                d1.add( Calendar.MONTH, 1 );

                Period period = new Period();
                period.setDateFrom( date1.getTime() );
                period.setDateTo( date2.getTime() );

                // For a month starting after the last balance month, the opening and closing sums
                // both show that last outgoing balance, and every other sum is 0.00.
                if( lastMonth != null && lastMonth.compareTo( date1.getTime() ) < 0 )
                {
                    Element balance = createElement( month, "balance" );

                    Element table = createElement( balance, "table" );
                    table.setAttribute( "summa1", lastOutBalance );
                    table.setAttribute( "summa2", "0.00" );
                    table.setAttribute( "summa3", "0.00" );
                    table.setAttribute( "summa4", "0.00" );
                    table.setAttribute( "summa5", lastOutBalance );

                    Element account = createElement( month, "account" );
                    Element table1 = createElement( account, "table" );
                    table1.setAttribute( "summa", "0.00" );

                    Element charge = createElement( month, "charge" );
                    Element table2 = createElement( charge, "table" );
                    table2.setAttribute( "summa", "0.00" );

                    Element payment = createElement( month, "payment" );
                    Element table3 = createElement( payment, "table" );
                    table3.setAttribute( "summa", "0.00" );
                }
                else
                {
                    Element balance = createElement( month, "balance" );
                    balance( balance, period );

                    Element account = createElement( month, "account" );
                    balanceAccount( account, period, contractManager );

                    Element charge = createElement( month, "charge" );
                    balanceCharges( charge, period, contractManager );

                    Element payment = createElement( month, "payment" );
                    balancePayments( payment, period, contractManager );
                }
            }
        }
        catch( Exception ex )
        {
            // Any failure is printed and rethrown unchecked, which ends the report.
            ex.printStackTrace();
            throw new RuntimeException( ex );
        }
    }
}
