/*
 * Persists product specifications through AbstractEntityDao, passing it the base table name
 * inv_product_spec, and the base class provides con, tableName and the generic get, list and
 * getFromRS calls used here. Each specification's activation modes are kept in step through a
 * ProductSpecActivationModeDao built on the same connection and module. Reading a spec row also
 * loads all of its modes. Saving writes the spec row first, so a new spec has its id before its
 * modes are synchronised. The list overloads filter by module, date overlap, title fragment and
 * entity attributes, move reparents specs after a cycle check, and getByIdentifier looks up one
 * spec by its identifier string.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Dao для ProductSpec
 */
public class ProductSpecDao
    extends AbstractEntityDao<ProductSpec>
    implements Directory<ProductSpec>
{
    private final ProductSpecActivationModeDao activationModeDao;

    public ProductSpecDao( Connection con, int moduleId )
    {
        this( con, moduleId, 0 );
    }

    public ProductSpecDao( Connection con )
    {
        this( con, 0, 0 );
    }

    /**
     * Both the module id and the user id go to the base class. Only the module id is passed on to
     * the activation mode DAO, which picks its table from it.
     */
    public ProductSpecDao( Connection con, int moduleId, int userId )
    {
        super( con, moduleId, userId, "inv_product_spec" );
        activationModeDao = new ProductSpecActivationModeDao( con, moduleId );
    }

    /**
     * Maps the spec columns and turns the text columns tariffIds, depends and incompatible into
     * integer sets with Utils.toIntegerSet. updateImpl writes those same columns with
     * Utils.toString. Each call also runs one extra query to load the activation modes.
     */
    @Override
    protected ProductSpec getFromRSImpl( ResultSet rs )
            throws SQLException, BGException
    {
        final ProductSpec result = new ProductSpec();
        result.setId( rs.getInt( "id" ) );
        result.setEntityId( rs.getInt( "entityId" ) );
        result.setModuleId( rs.getInt( "moduleId" ) );
        result.setParentId( rs.getInt( "parentId" ) );
        result.setPeriodic( rs.getBoolean( "periodic" ) );
        result.setTitle( rs.getString( "title" ) );
        result.setIdentifier( rs.getString( "identifier" ) );
        result.setTariffIds( Utils.toIntegerSet( rs.getString( "tariffIds" ) ) );
        result.setContractGroups( rs.getLong( "contractGroups" ) );
        result.setComment( rs.getString( "comment" ) );
        result.setDescription( rs.getString( "description" ) );
        result.setDateFrom( rs.getDate( "dateFrom" ) );
        result.setDateTo( rs.getDate( "dateTo" ) );
        result.setDepends( Utils.toIntegerSet( rs.getString( "depends" ) ) );
        result.setIncompatible( Utils.toIntegerSet( rs.getString( "incompatible" ) ) );
        result.setHideForCustomer( rs.getBoolean( "hideForCustomer" ) );
        result.setHideForContractGroups( rs.getLong( "hideForContractGroups" ) );
        result.setHideForContractGroupsMode( rs.getInt( "hideForContractGroupsMode" ) );
        result.setActivationByCustomer( rs.getBoolean( "activationByCustomer" ) );
        result.setDeactivationByCustomer( rs.getBoolean( "deactivationByCustomer" ) );
        // The null date returns every mode, whatever its validity dates.
        result.setActivationModeList( activationModeDao.list( result.getId(), null ) );
        return result;
    }

    /**
     * An id of 0 or below inserts a row, and any other id updates by id. Both statements bind the
     * 19 shared columns at the same indexes, so the column order of the two SQL texts must stay
     * aligned.
     */
    @Override
    protected void updateImpl( ProductSpec b )
            throws BGException, SQLException
    {
        final PreparedStatement ps;
        if( b.getId() <= 0 ) {
            ps = con.prepareStatement(
                "INSERT INTO " + tableName
                + " (entityId, moduleId, parentId, periodic, title, identifier, tariffIds,"
                + " contractGroups, comment, description, dateFrom, dateTo, depends, incompatible,"
                + " hideForCustomer, hideForContractGroups, hideForContractGroupsMode,"
                + " activationByCustomer, deactivationByCustomer) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS );
        } else {
            ps = con.prepareStatement(
                "UPDATE " + tableName + " SET entityId=?, moduleId=?, parentId=?, periodic=?,"
                + " title=?, identifier=?, tariffIds=?, contractGroups=?, comment=?, description=?,"
                + " dateFrom=?, dateTo=?, depends=?, incompatible=?, hideForCustomer=?,"
                + " hideForContractGroups=?, hideForContractGroupsMode=?, activationByCustomer=?,"
                + " deactivationByCustomer=? WHERE id=?" );

            // The id is the 20th parameter and follows the 19 columns bound below.
            ps.setInt( 20, b.getId() );
        }
        ps.setInt( 1, b.getEntityId() );
        ps.setInt( 2, b.getModuleId() );
        ps.setInt( 3, b.getParentId() );
        ps.setBoolean( 4, b.isPeriodic() );
        ps.setString( 5, b.getTitle() );
        ps.setString( 6, b.getIdentifier() );
        ps.setString( 7, Utils.toString( b.getTariffIds() ) );
        ps.setLong( 8, b.getContractGroups() );
        ps.setString( 9, b.getComment() );
        ps.setString( 10, b.getDescription() );
        ps.setDate( 11, TimeUtils.convertDateToSqlDate( b.getDateFrom() ) );
        ps.setDate( 12, TimeUtils.convertDateToSqlDate( b.getDateTo() ) );
        ps.setString( 13, Utils.toString( b.getDepends() ) );
        ps.setString( 14, Utils.toString( b.getIncompatible() ) );
        ps.setBoolean( 15, b.isHideForCustomer() );
        ps.setLong( 16, b.getHideForContractGroups() );
        ps.setInt( 17, b.getHideForContractGroupsMode() );
        ps.setBoolean( 18, b.isActivationByCustomer() );
        ps.setBoolean( 19, b.isDeactivationByCustomer() );

        ps.executeUpdate();

        // For an insert, the generated key is read from the statement and written back into the
        // bean before the statement is closed.
        if( b.getId() <= 0 ) {
            b.setId( ServerUtils.lastInsertId( ps ) );
        }
        ps.close();

        // Runs after the spec row exists, so a new spec passes its real id. The given mode list
        // replaces the stored modes, and a null list deletes them all.
        activationModeDao.update( b.getId(), b.getActivationModeList() );
    }

    @Override
    public ProductSpec get( String title )
            throws BGException
    {
        // Looks up a spec by exact title through the base class's conditional get.
        return get( "title=?", title );
    }

    /**
     * Each filter is written as (flag OR condition), with the flag bound true when the filter is
     * off, so one fixed SQL text serves every combination. The trailing arguments follow the order
     * of the placeholders. A moduleId below 0 turns off the module filter. The date filters keep
     * specs whose range overlaps the requested one: a spec valid from the 1st to the 10th matches
     * a request from the 8th to the 20th, and NULL means open. A blank title turns off the LIKE,
     * so the pattern built from it is not applied.
     */
    public List<ProductSpec> list( int moduleId, Date dateFrom, Date dateTo, String title, List<FilterEntityAttr> entityFilter )
            throws BGException
    {
        java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate( dateFrom );
        java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate( dateTo );
        return super.list( true, null, null, null, entityFilter,
                "(? OR moduleId=?) AND (? OR dateFrom IS NULL OR dateFrom<=?)"
                + " AND (? OR dateTo IS NULL OR ?<=dateTo)"
                + " AND (? OR " + tableName + ".title LIKE ?)",
                tableName + ".id", null, moduleId < 0, moduleId, sqlDateTo == null, sqlDateTo,
                sqlDateFrom == null, sqlDateFrom, Utils.isBlankString( title ), "%" + title + "%" );
    }

    public List<ProductSpec> list( int moduleId )
            throws BGException
    {
        // A moduleId of 0 or more filters on that module and applies no other filter.
        return list( moduleId, null, null, null, null );
    }

    @Override
    public List<ProductSpec> list()
            throws BGException
    {
        // Passing -1 turns off the module filter, so specs of all modules are returned.
        return list( -1, null, null, null, null );
    }

    public void move( int newParentId, Set<Integer> children )
            throws BGException
    {
        // Only a negative parent id is rejected, so 0 is accepted. A null or empty set of children
        // is also rejected.
        if( newParentId < 0 || children == null || children.size() == 0 ) {
            throw new BGIllegalArgumentException();
        }

        // контроль на невозможность переместить родителя в дочерний объект
        List<ProductSpec> list = list();
        // Loads every spec and, for each child, searches the tree returned by TreeUtils.tree for
        // the new parent. Finding it, as when moving spec 3 under its own descendant 8, would
        // create a cycle. The whole move is then refused before any row changes.
        for( Integer id : children ) {
            ProductSpec child = TreeUtils.tree( list, id );
            if( TreeUtils.find( child, newParentId ) == null ) {
                // ok
            } else {
                throw new BGMessageException( "Невозможно переместить родительский объект в дочерний." );
            }
        }

        try {
            // The child ids are written into the SQL as integers, and one UPDATE reparents them
            // all.
            PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET parentId=? WHERE id IN ("
                                                         + Utils.toString( children ) + ")" );
            ps.setInt( 1, newParentId );
            ps.executeUpdate();
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }

    public ProductSpec getByIdentifier( String identifier )
        throws BGException
    {
        try {
            // Joins the entity table to add the entity spec id and the entity title as extra
            // columns, then maps the row with getFromRS. Only the first matching row is read, and
            // null is returned when no spec has the identifier.
            PreparedStatement ps = con.prepareStatement(
                  "SELECT " + tableName + ".*, entity.entitySpecId, entity.title as entityTitle "
                + "FROM " + tableName + " "
                + "LEFT JOIN entity ON entity.id=" + tableName+".entityId "
                + "WHERE " + tableName + ".identifier=?" );
            ps.setString( 1, identifier );

            ResultSet rs = ps.executeQuery();
            ProductSpec result;
            if( rs.next() ) {
                result = getFromRS( rs, true, true );
            } else {
                result = null;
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
