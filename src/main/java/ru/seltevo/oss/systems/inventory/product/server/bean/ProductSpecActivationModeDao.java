/*
 * Stores the activation modes of product specifications in a table whose name gains the module id
 * as a suffix when that id is positive. update synchronises the stored rows of one specification
 * with a given list. Each mode is updated in place or inserted and its id is collected, and
 * afterwards every row of that specification whose id was not collected is deleted. list reads the
 * modes back ordered by id, optionally only those valid on a given day, and getFromRS maps each
 * row to a bean. The connection comes from the caller and is not closed here.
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
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

/**
 * Dao для ProductSpecActivationMode
 */
public class ProductSpecActivationModeDao
{
    private final Connection con;
    private final String tableName;

    /**
     * Конструктор
     * @param con
     * @param moduleId
     */
    public ProductSpecActivationModeDao( Connection con, int moduleId )
    {
        this.con = con;
        // A module id of 0 or below selects the shared table, while module 5, for example, selects
        // the table ending in _5.
        if( moduleId > 0 ) {
            this.tableName = "inv_product_spec_activation_mode_" + moduleId;
        } else {
            this.tableName = "inv_product_spec_activation_mode";
        }
    }

    /**
     * Reads columns by name, so it expects a row from a select of the whole table, such as the one
     * built in list.
     */
    protected ProductSpecActivationMode getFromRS( ResultSet rs ) throws SQLException, BGException
    {
        final ProductSpecActivationMode result = new ProductSpecActivationMode();
        result.setId( rs.getInt( "id" ) );
        result.setProductSpecId( rs.getInt( "productSpecId" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setDateFrom( rs.getDate( "dateFrom" ) );
        result.setDateTo( rs.getDate( "dateTo" ) );
        result.setPeriodMode( rs.getInt( "periodMode" ) );
        result.setPeriodAmount( rs.getInt( "periodAmount" ) );
        result.setDeactivationMode( rs.getInt( "deactivationMode" ) );
        result.setReactivationMode( rs.getInt( "reactivationMode" ) );
        return result;
    }

    /**
     * Обновление/создание записей режимов активации
     * @param specId
     * @param activationModeList
     * @throws BGException
     */
    public void update( int specId, List<ProductSpecActivationMode> activationModeList )
            throws BGException
    {
        try {
            // Both statements are prepared once and reused for every mode in the list. The insert
            // asks for generated keys so that the new id can be written back into the bean.
            final PreparedStatement insertPS = con.prepareStatement(
                "INSERT INTO " + tableName + " (productSpecId, title, dateFrom, dateTo, periodMode,"
                + " periodAmount, deactivationMode, reactivationMode) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS);
            final PreparedStatement updatePS = con.prepareStatement(
                "UPDATE " + tableName + " SET title=?, dateFrom=?, dateTo=?, periodMode=?,"
                + " periodAmount=?, deactivationMode=?, reactivationMode=? WHERE id=? AND productSpecId=?");

            // Collects the ids of rows that must survive. A mode inserted during the loop
            // contributes its new id, because the private update assigns it before getId is read
            // here.
            final Set<Integer> ids = new HashSet<Integer>();
            // A null list is treated like an empty one, so the delete below then removes every
            // mode of the specification.
            if( activationModeList != null ) {
                for( ProductSpecActivationMode mode : activationModeList ) {
                    update( specId, mode, insertPS, updatePS );
                    ids.add( mode.getId() );
                }
            }
            // Adding -1 keeps the NOT IN list non-empty, since an empty IN list is not valid SQL.
            ids.add( -1 );
            // The integer ids are concatenated into the SQL text instead of being bound. Rows of
            // other specifications stay untouched because of the productSpecId condition.
            final PreparedStatement deletePS = con.prepareStatement(
                "DELETE FROM " + tableName + " WHERE productSpecId=?"
                + " AND id NOT IN (" + Utils.toString( ids ) + ")" );
            deletePS.setInt( 1, specId );
            deletePS.executeUpdate();

            insertPS.close();
            updatePS.close();
            deletePS.close();
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }

    /**
     * Writes one mode. The update matches on id and spec, and a missing row makes the mode fall
     * through to an insert.
     */
    private void update( int specId, ProductSpecActivationMode mode, PreparedStatement insertPS, PreparedStatement updatePS )
            throws SQLException
    {
        // Only a positive id is tried as an update. Zero or a negative id means a new mode.
        if( mode.getId() > 0 ) {
            updatePS.setString( 1, mode.getTitle() );
            updatePS.setDate( 2, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
            updatePS.setDate( 3, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );
            updatePS.setInt( 4, mode.getPeriodMode() );
            updatePS.setInt( 5, mode.getPeriodAmount() );
            updatePS.setInt( 6, mode.getDeactivationMode() );
            updatePS.setInt( 7, mode.getReactivationMode() );
            updatePS.setInt( 8, mode.getId() );
            updatePS.setInt( 9, specId );
            // Zero affected rows means the id is absent or belongs to another specification, for
            // example a mode copied from spec 7 and saved under spec 9. Resetting the id to -1
            // sends it to the insert below as a fresh row.
            if( updatePS.executeUpdate() == 0 ) {
                mode.setId( -1 );
            }
        }
        // This is a separate check and not an else, so that the -1 set above also reaches the
        // insert.
        if( mode.getId() <= 0 ) {
            insertPS.setInt( 1, specId );
            insertPS.setString( 2, mode.getTitle() );
            insertPS.setDate( 3, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
            insertPS.setDate( 4, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );
            insertPS.setInt( 5, mode.getPeriodMode() );
            insertPS.setInt( 6, mode.getPeriodAmount() );
            insertPS.setInt( 7, mode.getDeactivationMode() );
            insertPS.setInt( 8, mode.getReactivationMode() );

            insertPS.executeUpdate();
            // The generated key replaces the id in the caller's bean, and the list update then
            // records it as a row to keep.
            mode.setId( ServerUtils.lastInsertId( insertPS ) );
        }
    }

    /**
     * Список режимов активации для спецификации продуктов
     * @param productSpecId
     * @param date
     * @return
     * @throws BGException
     */
    public List<ProductSpecActivationMode> list( int productSpecId, Date date )
            throws BGException
    {
        try {
            final List<ProductSpecActivationMode> result = new ArrayList<ProductSpecActivationMode>();
            // Without a date every mode of the spec is returned. With a date, a NULL bound counts
            // as open and both ends are inclusive: a mode from the 1st to the 10th is found for
            // the 5th and the 10th but not for the 11th.
            String query = "SELECT mode.* FROM " + tableName + " AS mode "
                           + "WHERE mode.productSpecId=? ";
            if( date != null ) {
                query += "AND (dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR ?<=dateTo)";
            }
            query += "ORDER BY id";
            final PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, productSpecId );
            if( date != null ) {
                java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate( date );
                // The same date is bound twice, once for each side of the range test. Parameters 2
                // and 3 exist only when the date clause was appended.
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
}
