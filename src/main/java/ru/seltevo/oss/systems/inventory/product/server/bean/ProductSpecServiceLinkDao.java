/*
 * Stores links between a product specification and service specifications in a table whose name
 * gains a module suffix when the module id is positive. Each link has an optional validity range
 * and a comment. list returns a spec's links ordered by id, optionally only those valid on a given
 * day. update synchronises the stored links with a given list: it updates or inserts each link,
 * then deletes the spec's rows that the list no longer contains. An existing link changes only its
 * dates and comment, and its service specification is set only when it is inserted.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

/**
 * Dao для ProductSpecServiceLink
 */
public class ProductSpecServiceLinkDao
{
    private final Connection con;
    private final String tableName;

    /**
     * Конструктор
     * @param con
     * @param moduleId
     */
    public ProductSpecServiceLinkDao( Connection con, int moduleId )
    {
        this.con = con;
        if( moduleId > 0 ) {
            this.tableName = "inv_product_spec_service_link__" + moduleId;
        } else {
            this.tableName = "inv_product_spec_service_link";
        }
    }

    /**
     * Maps one row selected by list to a bean by column name.
     */
    protected ProductSpecServiceLink getFromRS( ResultSet rs ) throws SQLException, BGException
    {
        final ProductSpecServiceLink result = new ProductSpecServiceLink();
        result.setId( rs.getInt( "id" ) );
        result.setProductSpecId( rs.getInt( "productSpecId" ) );
        result.setServiceSpecId( rs.getInt( "serviceSpecId" ) );
        result.setDateFrom( rs.getDate( "dateFrom" ) );
        result.setDateTo( rs.getDate( "dateTo" ) );
        result.setComment( rs.getString( "comment" ) );
        return result;
    }

    /**
     * Список услуг для спецификации продуктов
     * @param productSpecId
     * @param date
     * @return
     * @throws BGException
     */
    public List<ProductSpecServiceLink> list( int productSpecId, Date date )
            throws BGException
    {
        try {
            final List<ProductSpecServiceLink> result = new ArrayList<ProductSpecServiceLink>();
            final StringBuilder sb = new StringBuilder();
            sb.append( "SELECT * FROM " + tableName + " WHERE productSpecId=?" );
            // The date clause is appended only when a date is given, so the statement has either
            // one or three parameters.
            if( date != null ) {
                // NULL bounds are open and both ends are inclusive, so a link valid from the 1st
                // to the 10th is returned for both the 1st and the 10th.
                sb.append( " AND (dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ?<=dateTo)" );
            }
            sb.append( " ORDER BY id" );

            final PreparedStatement ps = con.prepareStatement( sb.toString() );
            ps.setInt( 1, productSpecId );
            if( date != null ) {
                java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate( date );
                ps.setDate( 2, sqlDate );
                ps.setDate( 3, sqlDate );
            }

            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
                result.add( getFromRS( rs ) );
            }
            rs.close();
            ps.close();
            return result;
        }
        catch( SQLException ex ) {
            throw new BGException( ex );
        }
    }

    /**
     * Обновление/создание записей услуг для спецификации продуктов
     * @param productSpecId
     * @param linkList
     * @throws BGException
     */
    public void update( int productSpecId, List<ProductSpecServiceLink> linkList )
            throws BGException
    {
        try {
            // Statements are prepared once and reused for every link. The insert requests
            // generated keys so that the new ids can be collected.
            final PreparedStatement insertPS = con.prepareStatement(
                "INSERT INTO " + tableName + " (productSpecId, serviceSpecId, dateFrom, dateTo, comment)"
                + " VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            final PreparedStatement updatePS = con.prepareStatement(
                "UPDATE " + tableName + " SET dateFrom=?, dateTo=?, comment=? WHERE id=?");

            final Set<Integer> ids = new HashSet<Integer>();
            // linkList must not be null. An empty list leaves only -1 in ids and so deletes every
            // link of the spec.
            for( ProductSpecServiceLink link : linkList ) {
                update( productSpecId, link, insertPS, updatePS );
                ids.add( link.getId() );
            }
            // Keeps the NOT IN list non-empty, since an empty IN list is not valid SQL.
            ids.add( -1 );

            // The productSpecId condition keeps rows of other specs out of the delete.
            final PreparedStatement deletePS = con.prepareStatement(
                "DELETE FROM " + tableName + " WHERE productSpecId=?"
                + " AND id NOT IN (" + Utils.toString( ids ) + ")" );
            deletePS.setInt( 1, productSpecId );
            deletePS.executeUpdate();

            insertPS.close();
            updatePS.close();
            deletePS.close();
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }

    private void update( int productSpecId, ProductSpecServiceLink link, PreparedStatement insertPS, PreparedStatement updatePS )
            throws SQLException
    {
        // A positive id is updated by id alone. Zero affected rows reset the id, so the link is
        // inserted below as a new row.
        if( link.getId() > 0 ) {
            updatePS.setDate( 1, TimeUtils.convertDateToSqlDate( link.getDateFrom() ) );
            updatePS.setDate( 2, TimeUtils.convertDateToSqlDate( link.getDateTo() ) );
            updatePS.setString( 3, link.getComment() );
            updatePS.setInt( 4, link.getId() );
            if( updatePS.executeUpdate() == 0 ) {
                link.setId( -1 );
            }
        }
        // This is a separate check and not an else, so a link whose update found no row also
        // reaches the insert.
        if( link.getId() <= 0 ) {
            insertPS.setInt( 1, productSpecId );
            insertPS.setInt( 2, link.getServiceSpecId() );
            insertPS.setDate( 3, TimeUtils.convertDateToSqlDate( link.getDateFrom() ) );
            insertPS.setDate( 4, TimeUtils.convertDateToSqlDate( link.getDateTo() ) );
            insertPS.setString( 5, link.getComment() );
            insertPS.executeUpdate();
            link.setId( ServerUtils.lastInsertId( insertPS ) );
            // An inserted bean gets both its new id and the owning spec id. The update path leaves
            // the bean's spec id unchanged.
            link.setProductSpecId( productSpecId );
        }
    }
}
