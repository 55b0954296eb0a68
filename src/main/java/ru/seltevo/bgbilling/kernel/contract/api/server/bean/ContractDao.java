/*
 * Data access for contract rows, built on the generic entity-attribute DAO. getFromRS maps a row
 * onto a Contract, and updateImpl writes every column back by id. list builds a filtered search
 * out of boolean "switch-off" flags and the current user's group and permission limits.
 * getContracts and getSubContracts look contracts up by an id list or by their parent. A static
 * block creates an address-change listener that makes a fresh ContractDao from each server
 * context.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

public class ContractDao
    extends AbstractEntityAttrDao<Contract>
{
    private static final Logger logger = Logger.getLogger( ContractDao.class );
    
    /**
     * Runs once when the class loads; any error is only logged, so class loading still succeeds.
     */
    static
    {
        try
        {
            new AbstractEntityAttrDao.AddressItemModifiedEventListener() {
                @Override
                protected AbstractEntityAttrDao<?> newDao( ServerContext ctx )
                {
                    // Each call builds a new DAO from the context's connection and user id.
                    return new ContractDao( ctx.getConnection(), ctx.getUserId() );
                }
            };
        }
        catch( Throwable e )
        {
            logger.error( e.getMessage(), e );
        }
    }
    
    public ContractDao( Connection con, int userId )
    {
        // Gives the parent the contract table, its key and value column names, and the per-type
        // parameter tables; the order must follow the parent constructor's parameters.
        super( con, 0, userId, "contract", "cid", "id", "val", "pid", "contract_parameter_type_1", null, "contract_parameter_type_7", "contract_parameter_type_6", null, "contract_parameter_type_2", "hid", "address" );
    }

    /**
     * The loadAttributes and loadEntityTitle flags are ignored; only base columns are read.
     */
    @Override
    protected Contract getFromRS( ResultSet rs, boolean loadAttributes, boolean loadEntityTitle ) throws SQLException, BGException
    {
        Contract cont = new Contract();
        cont.setId( rs.getInt( "id" ) );
        cont.setTitle( rs.getString( "title" ) );
        cont.setPassword( rs.getString( "pswd" ) );
        cont.setComment( rs.getString( "comment" ) );
        cont.setBalanceMode( rs.getByte( "mode" ) );
        cont.setBalanceLimit( rs.getBigDecimal( "closesumma" ) );
        cont.setGroups( rs.getLong( "gr" ) );
        cont.setPersonType( rs.getByte( "fc" ) );
        cont.setParamGroupId( rs.getInt( "pgid" ) );
        cont.setDateFrom( rs.getDate( "date1" ) );
        cont.setDateTo( rs.getDate( "date2" ) );
        // The del column is exposed as the hidden flag.
        cont.setHidden( rs.getBoolean( "del" ) );
        cont.setSuperCid( rs.getInt( "scid" ) );
        cont.setDependSubList( rs.getString( "sub_list" ) );
        cont.setBalanceSubMode( rs.getByte( "sub_mode" ) );
        cont.setStatus( rs.getByte( "status" ) );
        cont.setTitlePatternId( rs.getInt( "title_pattern_id" ) );
        cont.setStatusTimeChange( rs.getDate( "status_date" ) );
        return cont;
    }
    
    @Override
    protected void updateImpl( Contract contract ) throws BGException, SQLException
    {
        try
        {
            StringBuilder query = new StringBuilder( 50 );
            // Every column is rewritten, so fields the caller left unset on the bean overwrite
            // stored values.
            query.append( "UPDATE " ).append( tableName ).append( " SET gr=?, title=?, title_pattern_id=?, pswd=?, date1=?, date2=?," );
            query.append( " mode=?, closesumma=?, pgid=?, fc=?, comment=?, del=?," );
            query.append( " scid=?, sub_list=?, sub_mode=?, status=?, status_date=? WHERE id=?" );

            try( PreparedStatement pstmt = con.prepareStatement( query.toString() ) )
            {
                // The index order must match the placeholder order in the SQL above: 17 SET
                // values, then the id for WHERE.
                int index = 1;
                pstmt.setLong( index++, contract.getGroups() );
                pstmt.setString( index++, contract.getTitle() );
                pstmt.setInt( index++, contract.getTitlePatternId() );
                pstmt.setString( index++, contract.getPassword() );
                pstmt.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getDateFrom() ) );
                pstmt.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getDateTo() ) );
                // Byte fields are widened to int for the statement.
                pstmt.setInt( index++, contract.getBalanceMode() );
                pstmt.setBigDecimal( index++, contract.getBalanceLimit() );
                pstmt.setInt( index++, contract.getParamGroupId() );
                pstmt.setInt( index++, contract.getPersonType() );
                pstmt.setString( index++, contract.getComment() );
                pstmt.setBoolean( index++, contract.isHidden() );
                pstmt.setInt( index++, contract.getSuperCid() );
                pstmt.setString( index++, contract.getDependSubList() );
                pstmt.setInt( index++, contract.getBalanceSubMode() );
                pstmt.setInt( index++, contract.getStatus() );
                pstmt.setDate( index++, TimeUtils.convertDateToSqlDate( contract.getStatusTimeChange() ) );
                pstmt.setInt( index++, contract.getId() );

                pstmt.executeUpdate();
            }
        }
        catch( Exception ex )
        {
            // Any failure, SQL or conversion, reaches callers as BGException.
            throw new BGException( ex );
        }
    }
    
    /**
     * Wraps the parent's SQLException in BGException.
     */
    public void updateParameter( int contractId, EntityAttr param ) throws BGException 
    {
        try
        {
            super.updateEntityAttribute( contractId, param );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
    
    public List<Contract> list(
            String title, String comment, int personType, long groupMaskAnd,
            int firm, List<FilterEntityAttr> entityFilter, boolean subContracts, 
            boolean closed, boolean hidden, Page page )
        throws BGException
    {
        // Today's date, used below to exclude contracts whose date2 is already past.
        Date sqlNow = TimeUtils.convertDateToSqlDate( new java.util.Date() );

        StringBuilder where = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        
        try
        {
            // ActionBase is used only to call addContractGroupFilter with this DAO's user id; it
            // appends the user's group limits to where before the other conditions are joined on.
            ActionBase action = new ActionBase()
            {
                @Override
                public void doAction() throws Exception
                {
                    userID = ContractDao.this.userId;
                    addContractGroupFilter( where );
                }
            };
            action.doAction();
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
        
        // If the user's permission has a pair entry, only contracts whose type-8 parameter pid and
        // value match it are kept.
        PermissionChecker.PermissionEntry pc = PermissionChecker.getUserPermition( userId );
        if( pc != null && pc.pairEntry != null )
        {
            sb.append( "LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id " );
            where.append( " AND par.pid=" + pc.pairEntry.pid );
            where.append( " AND par.val=" + pc.pairEntry.cid );
        }
        
        // Each filter is written as "(flag OR condition)", so a true flag turns that condition
        // off. The arguments are bound in placeholder order. Group mask 5 requires gr&5=5, which
        // means both bits must be set, while mask 0 disables the check. subContracts false keeps
        // only super or independent contracts. A personType of -1 turns off the fc check, while 0
        // or 1 filters on fc. closed false keeps rows whose date2 is null or not yet past. hidden
        // false keeps del=0. A null title or comment disables its regular-expression match.
        return super.list( false, page,
                null,
                sb.toString(),
                entityFilter,
                " (?=0 OR contract.gr&?=?)" +
                where.toString() +
                " AND (? OR contract.scid IN (" + Contract.IS_INDEPENDENT + ", " + Contract.IS_SUPER + "))" +
                " AND (? OR contract.fc=?)" +
                " AND (? OR contract.date2 IS NULL OR ?<=contract.date2)" +
                " AND (? OR contract.del=0)" +
                " AND (? IS NULL OR UPPER(contract.title) REGEXP ?)" +
                " AND (? IS NULL OR UPPER(contract.comment) REGEXP ?)" +
                " AND (? OR contract.gr=0)",
                null,
                "title",
                groupMaskAnd, groupMaskAnd, groupMaskAnd,
                subContracts,
                personType != 0 && personType != 1,
                personType,
                closed, sqlNow,
                hidden,
                title, title,
                comment, comment,
                groupMaskAnd != 0 || title != null || comment != null || personType != -1 || (entityFilter != null && entityFilter.size() > 0)
               );
    }
    
    
    /**
     * Null or empty input returns an empty list without running a query.
     */
    public List<Contract> getContracts( final String idList )
        throws BGException
    {
        List<Contract> res = new ArrayList<Contract>();
        
        if( idList != null && ! idList.isEmpty() )
        {
            try
            {
                List<Integer> ids = new ArrayList<Integer>();
                // Blank tokens are skipped, so "3, ,7" yields ids 3 and 7; a non-numeric token
                // throws and is rethrown as BGException.
                for( String part : idList.split( "," ) )
                {
                    String token = part.trim();
                    if( token.isEmpty() )
                    {
                        continue;
                    }
                    ids.add( Integer.parseInt( token ) );
                }

                if( !ids.isEmpty() )
                {
                    // One placeholder per id, e.g. two ids give "id IN ( ?, ? )".
                    StringBuilder sql = new StringBuilder( "SELECT * FROM contract WHERE id IN ( " );
                    for( int i = 0; i < ids.size(); i++ )
                    {
                        sql.append( i == 0 ? "?" : ", ?" );
                    }
                    sql.append( " )" );

                    try( PreparedStatement pst = con.prepareStatement( sql.toString() ) )
                    {
                        int index = 1;
                        for( Integer id : ids )
                        {
                            pst.setInt( index++, id );
                        }

                        ResultSet rs = pst.executeQuery();
                        
                        while( rs.next() )
                        {
                            res.add( getFromRS( rs ) );
                        }
                    }
                }
            }
            catch( Exception ex )
            {
                throw new BGException( ex );
            }
        }
        return res;
    }

    /**
     * Returns contracts whose scid equals contractId, sorted by title.
     */
    public List<Contract> getSubContracts( final int contractId, final int subMode ) throws BGException
    {
        List<Contract> res = new ArrayList<Contract>();
        
        // subMode -1 means no filter by sub mode
        final String subM = subMode == -1 ? "" : " AND sub_mode=" + subMode;
        
        try( PreparedStatement pst = con.prepareStatement(
                "SELECT * FROM contract WHERE scid=" + contractId + subM + " ORDER BY title" ) )
        {
            ResultSet rs = pst.executeQuery();
            
            while( rs.next() )
            {
                res.add( getFromRS( rs ) );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return res;
    }

    /**
     * Delegates to the parent's get with a bound title parameter.
     */
    public Contract getByTitle( final String title ) throws BGException
    {
        return get( "`title`=?", title );
    }

}
