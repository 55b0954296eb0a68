/*
 * Reads and writes tariff option rows for the DAO base class. list(Date) builds a WHERE clause for
 * options valid on a given day and hands it to the inherited list query. getFromRS turns each
 * result row into a TariffOption, and updateImpl saves one option. Whether updateImpl inserts or
 * updates depends only on the option's id, and after an insert the generated key is written back
 * into the same object. Set-valued fields are stored as text and pass through Utils conversions in
 * both directions.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;

public class TariffOptionDao extends AbstractIdDao<TariffOption>
{
    public TariffOptionDao(Connection con)
    {
        // The table name is padded with spaces because updateImpl concatenates it directly between
        // SQL keywords and the column list.
        super(con, 0, " tariff_option ");
    }

    /**
     * Список услуг, действующих на указанную дату (null - все услуги).
     */
    public List<TariffOption> list(Date date) throws BGException
    {
        // A null date selects every row with an always-true condition, still sorted by title.
        if (date == null)
            return list("1=1", "title");
        final java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        // Both ends of the validity range are inclusive and a NULL bound counts as open, so an
        // option with neither date1 nor date2 matches any day. The same date is bound twice, once
        // for each placeholder.
        return list("(date1 IS NULL OR date1<=?) AND (date2 IS NULL OR ?<=date2)", "title", sqlDate, sqlDate);
    }

    @Override
    protected TariffOption getFromRS(ResultSet rs) throws SQLException
    {
        final TariffOption result = new TariffOption();

        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        // tariff_ids, depends and incompatible hold integer sets stored as text, and updateImpl
        // writes them back with Utils.toString.
        result.setTariffIdSet(Utils.toIntegerSet(rs.getString("tariff_ids")));
        // Under JDBC, getLong, getInt and getBoolean give 0 or false for SQL NULL, while getDate
        // gives null, so an open-ended date bound stays null here.
        result.setContractGroups(rs.getLong("contract_groups"));
        result.setComment(rs.getString("comment"));
        result.setDescription(rs.getString("description"));
        result.setDateFrom(rs.getDate("date1"));
        result.setDateTo(rs.getDate("date2"));
        result.setDepends(Utils.toIntegerSet(rs.getString("depends")));
        result.setIncompatible(Utils.toIntegerSet(rs.getString("incompatible")));
        result.setHideForWeb(rs.getBoolean("hideForWeb"));
        result.setHideForContractGroups(rs.getLong("hideForWebContractGroups"));
        result.setHideForContractGroupsMode(rs.getInt("hideForWebContractGroupsMode"));

        return result;
    }

    @Override
    protected void updateImpl(TariffOption option) throws BGException, SQLException
    {
        String query = null;
        PreparedStatement ps = null;
        // An id of zero or below marks an unsaved option and leads to an INSERT; a positive id
        // leads to an UPDATE of that row.
        if(option.getId() <= 0)
        {
            query = new StringBuilder( "INSERT INTO " ).append( tableName ).
                append( " (title, tariff_ids, contract_groups, comment, description, date1, date2, depends, incompatible, hideForWeb, hideForWebContractGroups, hideForWebContractGroupsMode ) ").
                append( "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ).toString();

            ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
        }
        else
        {
            query = new StringBuilder( "UPDATE " ).append( tableName ).
                append( " SET title=?, tariff_ids=?, contract_groups=?, comment=?, description=?, date1=?, date2=?, depends=?, incompatible=?, hideForWeb=?, hideForWebContractGroups=?, hideForWebContractGroupsMode=? WHERE id=?" ).toString();

            ps = con.prepareStatement( query );
            // The WHERE id is the thirteenth placeholder, after the twelve SET columns. JDBC binds
            // by index, so setting it before the others is fine.
            ps.setInt( 13, option.getId() );
        }

        // Both statements share parameters 1 to 12, which works only while the INSERT column list
        // and the UPDATE SET list keep the same order.
        ps.setString( 1, option.getTitle() );
        ps.setString( 2, Utils.toString( option.getTariffIdSet() ) );
        ps.setLong( 3, option.getContractGroups() );
        ps.setString( 4, option.getComment() );
        ps.setString( 5, option.getDescription() );
        ps.setDate( 6, TimeUtils.convertDateToSqlDate( option.getDateFrom() ) );
        ps.setDate( 7, TimeUtils.convertDateToSqlDate( option.getDateTo() ) );
        ps.setString( 8, Utils.toString( option.getDepends() ) );
        ps.setString( 9, Utils.toString( option.getIncompatible() ) );
        ps.setBoolean( 10, option.isHideForWeb() );
        ps.setLong( 11, option.getHideForContractGroups() );
        ps.setInt( 12, option.getHideForContractGroupsMode() );
        ps.executeUpdate();

        // The id check is repeated because the id is still unset after an insert, and the
        // generated key can only be read once executeUpdate has run.
        if( option.getId() <= 0 )
            option.setId( ServerUtils.lastInsertId( ps ) );

        ps.close();
    }
}
