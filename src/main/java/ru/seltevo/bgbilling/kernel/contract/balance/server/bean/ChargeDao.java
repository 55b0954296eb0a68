/*
 * Reads and writes contract charges and paybacks in the contract_charge table. getChargeList and
 * getPaybackList share getList, which, like getSum, asks getPS for a statement. getPS turns the
 * contract id and members into an IN list of contract ids, appends only the filters that are set,
 * and returns null when no list is available. getFromRS maps each row to a Charge, and updateImpl
 * inserts or updates one depending on whether the item already has a positive id.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.model.Period;

/**
 * Functionality for working with DB.
 */
public class ChargeDao extends AbstractIdDao<Charge>
{
    public ChargeDao( Connection con )
    {
        super( con, -1, "contract_charge" );
    }

    /**
     * Return all the charges for contract for selected period.
     * 
     * @param cid
     *            contract ID
     * @param pid
     *            charge type ID
     * @param period
     * @param members
     *            group one or more
     * @param holderTotalSum
     *            total sum
     * @return list of charges
     * @throws BGException 
     */
    public List<Charge> getChargeList( int cid, int pid, Period period, int members, Holder<BigDecimal> holderTotalSum ) throws BGException
    {
        return getList( cid, pid, period, members, false, holderTotalSum );
    }

    /**
     * Return all the contract paybacks for selected period and contract.
     * 
     * @param cid
     *            contract ID
     * @param pid
     *            payback type ID
     * @param period
     * @param members
     *            group one or more
     * @param holderTotalSum
     *            total sum
     * @return list of paybacks
     * @throws BGException 
     */
    public List<Charge> getPaybackList( int cid, int pid, Period period, int members, Holder<BigDecimal> holderTotalSum )
            throws BGException
    {
        return getList( cid, pid, period, members, true, holderTotalSum );
    }

    /**
     * Shared body of both lists; isPayback is never null here, so the payback filter always
     * applies. A null period drops both date bounds. With a holder, rows are read one by one so
     * the total comes from the same result set rather than a second query.
     */
    private List<Charge> getList( int cid, int pid, Period period, int members, Boolean isPayback, Holder<BigDecimal> holderTotalSum )
            throws BGException
    {
        List<Charge> ret = null;

        Date df = null;
        Date dt = null;
        if( period != null )
        {
            df = period.getDateFrom();
            dt = period.getDateTo();
        }
        try( PreparedStatement ps = getPS( cid, df, dt, pid, members, isPayback, true ) )
        {
            // A null statement means no contract ids were resolved; the caller still gets an empty
            // list, not null.
            if( ps == null )
            {
                // holder возвращает 0 при отсутствии договора(ов)
                if( holderTotalSum != null )
                    holderTotalSum.value = BigDecimal.ZERO;
                ret = new ArrayList<Charge>();
            }
            else
            {
                if( holderTotalSum != null )
                {
                    final ResultSet rs = ps.executeQuery();
                    ret = new ArrayList<Charge>();
                    // The total is accumulated as a BigDecimal, matching the exact per-row sums.
                    BigDecimal sumL = BigDecimal.ZERO;
                    while( rs.next() )
                    {
                        // A null summa is left out of the total, but its row still goes into the
                        // list.
                        BigDecimal rowSum = rs.getBigDecimal( "summa" );
                        if( rowSum != null )
                            sumL = sumL.add( rowSum );
                        ret.add( getFromRS( rs ) );
                    }
                    // Drops trailing zeros from the total: 10.50 plus 2.00 gives 12.50, stored as
                    // 12.5; a sum of 100.00 strips to 1E+2, and toPlainString with the constructor
                    // turns it back into 100 with scale 0.
                    holderTotalSum.value = new BigDecimal( sumL.stripTrailingZeros().toPlainString() );
                }
                else
                {
                    ret = getListFromRS( ps.executeQuery() );
                }
            }
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }

        return ret;
    }

    /**
     * Calculate total contract charges or payback sum
     * 
     * @param cid
     *            contract ID
     * @param df
     *            date from
     * @param dt
     *            date to
     * @param pid
     *            charge type ID
     * @param members
     *            group one or more
     * @param isPayback
     *            (true=contract paybacks)
     * @return total contract charges or payback sum
     * @throws BGException 
     */
    public BigDecimal getSum( int cid, Date df, Date dt, int pid, int members, Boolean isPayback ) throws BGException
    {
        BigDecimal ret = BigDecimal.ZERO;

        try( PreparedStatement ps = getPS( cid, df, dt, pid, members, isPayback, false ) )
        {
            if( ps == null )
                return ret;
            ResultSet rs = ps.executeQuery();
            // The aggregate without GROUP BY returns one row, and the IF in the SELECT gives 0
            // instead of NULL when no rows match.
            if( rs.next() )
                ret = rs.getBigDecimal( "sum" );
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
        return ret;
    }

    /**
     * Builds SELECT * for lists or a single SUM for getSum. Conditions and bindings use the same
     * checks in the same order (type, date from, date to, payback), so parameterIndex matches the
     * placeholders: with pid 0, only df set and isPayback true, the query ends in AND c.dt >= ?
     * AND payback = ?, binding 1 to the date and 2 to the flag.
     */
    private PreparedStatement getPS( int cid, Date df, Date dt, int pid, int members, Boolean isPayback, boolean isList )
            throws Exception
    {
        // получение списка договоров
        String cidsString = ContractUtils.getCidsStringForQuery( cid, members, con );
        // Callers read the resulting null statement as an empty result.
        if( cidsString == null )
            return null;

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append( "SELECT " );
        if( isList )
            sqlQuery.append( "*" );
        else
            sqlQuery.append( "IF( SUM(summa) IS NOT NULL, SUM(summa), 0 ) as sum" );
        // The contract ids go straight into the SQL text as the IN list; only the filters below
        // use placeholders. Both date bounds are inclusive.
        sqlQuery.append( " FROM " ).append( tableName ).append( " c WHERE c.cid IN(" ).append( cidsString ).append( ")" );
        // Zero or a negative pid means no filter on charge type.
        if( pid > 0 )
            sqlQuery.append( " AND c.pt=?" );
        if( df != null )
            sqlQuery.append( " AND c.dt >= ?" );
        if( dt != null )
            sqlQuery.append( " AND c.dt <= ?" );
        // A null isPayback, which only getSum can pass, leaves charges and paybacks together.
        if( isPayback != null )
            sqlQuery.append( " AND payback = ?" );

        PreparedStatement ps = con.prepareStatement( sqlQuery.toString() );
        int parameterIndex = 1; // индекс для параметров запроса
        if( pid > 0 )
            ps.setInt( parameterIndex++, pid );
        if( df != null )
            ps.setDate( parameterIndex++, TimeUtils.convertDateToSqlDate( df ) );
        if( dt != null )
            ps.setDate( parameterIndex++, TimeUtils.convertDateToSqlDate( dt ) );
        if( isPayback != null )
            ps.setBoolean( parameterIndex, isPayback );
        return ps;
    }

    /**
     * A non-positive id means a new row: the INSERT also writes payback and asks for the generated
     * key, while the UPDATE binds the id as its seventh parameter and leaves payback untouched, so
     * the payback flag is written only when the row is created.
     */
    @Override
    protected void updateImpl( Charge item ) throws BGException, SQLException
    {
        if( item == null )
            throw new BGException( "Charge is null!" );

        int parameterIndex = 1; // индекс для параметров запроса
        PreparedStatement ps = null;

        if( item.getId() <= 0 )
        {
            ps = con.prepareStatement( "INSERT INTO contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?, payback=?",
                    PreparedStatement.RETURN_GENERATED_KEYS );
        }
        else
        {
            ps = con.prepareStatement( "UPDATE contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?" );
        }
        ps.setDate( parameterIndex++, TimeUtils.convertDateToSqlDate( item.getDate() ) );
        ps.setInt( parameterIndex++, item.getContractId() );
        ps.setInt( parameterIndex++, item.getTypeId() );
        ps.setInt( parameterIndex++, item.getUserId() );
        ps.setBigDecimal( parameterIndex++, item.getSum() );
        ps.setString( parameterIndex++, item.getComment() );

        if( item.getId() <= 0 )
        {
            ps.setBoolean( parameterIndex, item.isPayback() );
        }
        else
        {
            ps.setInt( parameterIndex++, item.getId() );
        }

        ps.executeUpdate();

        if( item.getId() <= 0 )
        {
            // Copies the generated key back, so a later updateImpl call on the same item takes the
            // UPDATE branch.
            item.setId( ServerUtils.lastInsertId( ps ) );
        }
        ps.close();
    }

    /**
     * Needs every column read here, including lm for the change time, so it fits only the SELECT *
     * form that getPS builds.
     */
    @Override
    protected Charge getFromRS( ResultSet rs ) throws SQLException, BGException
    {
        Charge charge = new Charge();
        charge.setId( rs.getInt( "id" ) );
        charge.setContractId( rs.getInt( "cid" ) );
        charge.setComment( rs.getString( "comment" ) );
        charge.setDate( rs.getDate( "dt" ) );
        charge.setTypeId( rs.getInt( "pt" ) );
        charge.setSum( rs.getBigDecimal( "summa" ) );
        charge.setUserId( rs.getInt( "uid" ) );
        charge.setTimeChange( rs.getTimestamp( "lm" ) );
        charge.setPayback( rs.getBoolean( "payback" ) );
        return charge;
    }
}
