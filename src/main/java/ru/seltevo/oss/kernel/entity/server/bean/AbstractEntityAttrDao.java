/*
 * Abstract DAO for entities whose attributes are stored in separate tables, one per value type
 * (text, int, list, date, house, address). It reads, replaces and filters those attributes by
 * dispatching on each spec attribute's type to per-type sub-DAOs built in the constructor, all
 * sharing this DAO's connection. Listing builds one SELECT: filterJoin adds an INNER JOIN and a
 * WHERE condition for each sorted attribute filter, and filterToPS must then bind their values in
 * that same order. A nested listener reacts to address directory change events by running address
 * updates on a single shared background executor, each in its own server context.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.worker.WorkerTask;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrHouse;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Subclasses supply the entity table, the column names and the per-type attribute tables through
 * the constructor, and map result rows to beans through the three-argument getFromRS.
 */
public abstract class AbstractEntityAttrDao<E extends Id> extends AbstractIdDao<E>
{
    static final Logger logger = Logger.getLogger( AbstractEntityAttrDao.class );

    /**
     * Column names used when building SQL: idName is the entity reference column in the attribute
     * tables, beanIdName the key column of tableName, valueName the stored value column and
     * typeName the spec attribute column. The constructor overwrites these defaults.
     */
    String idName = "entityId";
    String beanIdName = "entityId";
    String valueName = "value";
    String typeName = "entitySpecAttrId";


    /**
     * Per-type sub-DAOs; each is null when its table name was passed as null.
     */
    private final EntityAttrTextDao textDao;
    private final EntityAttrIntDao intDao;
    private final EntityAttrListDao listDao;
    private final EntityAttrDateDao dateDao;
    private final EntityAttrHouseDao houseDao;
    private final EntityAttrAddressDao addressDao;

    protected final int userId;

    /**
     * Each sub-DAO gets this DAO as its owner and the same connection, so all attribute reads and
     * writes run on one connection. addressHouseIdName and addressTitleName are passed only to the
     * address sub-DAO.
     */
    public AbstractEntityAttrDao( Connection con, int mid, int userId, String tableName, String idName, String beanIdName, String valueName, String typeName,
                                  String textTable, String intTable, String listTable, String dateTable, String houseTable, String addressTable,
                                  String addressHouseIdName, String addressTitleName )
    {
        super( con, mid, tableName );
        this.userId = userId;
        this.idName = idName;
        this.beanIdName = beanIdName;
        this.valueName = valueName;
        this.typeName = typeName;

        // A null table name leaves that sub-DAO null, so attributes of that type cannot be read,
        // written or filtered through this instance.
        if( textTable != null )
            textDao = new EntityAttrTextDao( con, this, textTable );
        else
            textDao = null;

        if( intTable != null )
            intDao = new EntityAttrIntDao( con, this, intTable );
        else
            intDao = null;

        if( listTable != null )
            listDao = new EntityAttrListDao( con, this, listTable );
        else
            listDao = null;

        if( dateTable != null )
            dateDao = new EntityAttrDateDao( con, this, dateTable );
        else
            dateDao = null;

        if( houseTable != null )
            houseDao = new EntityAttrHouseDao( con, this, houseTable );
        else
            houseDao = null;

        if( addressTable != null )
            addressDao = new EntityAttrAddressDao( con, this, addressTable, addressHouseIdName, addressTitleName );
        else
            addressDao = null;
    }

    boolean history = false;

    /**
     * Lazily created by the getters below and then cached for the life of this DAO.
     */
    protected Directory<? extends EntitySpec> entitySpecDirectory;
    protected Directory<? extends EntitySpecAttr> entitySpecAttrDirectory;

    /**
     * Creates the unmodifiable spec directory on first call and returns the same instance on every
     * later call.
     */
    public Directory<? extends EntitySpec> getEntitySpecDirectory() throws BGException
    {
        if( entitySpecDirectory == null )
        {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory( EntitySpec.class, con, 0, true );
        }
        return entitySpecDirectory;
    }

    /**
     * Same lazy caching as getEntitySpecDirectory, for spec attributes; the update methods use it
     * to find an attribute's type by its id.
     */
    protected Directory<? extends EntitySpecAttr> getEntitySpecAttrDirectory() throws BGException
    {
        if( entitySpecAttrDirectory == null )
        {
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory( EntitySpecAttr.class, con, 0, true );
        }
        return entitySpecAttrDirectory;
    }

    /**
     * Reads one attribute value of an entity from the table that matches the spec attribute's
     * type, keyed by entity id and spec attribute id. SQL errors are wrapped in BGException.
     */
    protected EntityAttr getAttribute( int entityId, EntitySpecAttr spec) throws BGException
    {
        EntityAttr result = null;
        try
        {
            switch( spec.getType() )
            {
                case EntitySpecAttr.TYPE_TEXT:
                    result = textDao.get( entityId, spec.getId() );
                    break;
                case EntitySpecAttr.TYPE_INT:
                    result = intDao.get( entityId, spec.getId() );
                    break;
                case EntitySpecAttr.TYPE_LIST:
                    result = listDao.get( entityId, spec.getId() );
                    break;
                case EntitySpecAttr.TYPE_DATE:
                    result = dateDao.get( entityId, spec.getId() );
                    break;
                case EntitySpecAttr.TYPE_HOUSE:
                    result = houseDao.get( entityId, spec.getId() );
                    break;
                case EntitySpecAttr.TYPE_ADDRESS:
                    result = addressDao.get( entityId, spec.getId() );
                    break;
                // An unknown type is logged and yields null rather than an exception, so callers
                // treat it like a missing value.
                default:
                    result = null;
                    logger.error( "Unknown specAttrType=" + spec.getType() );
                    break;
            }
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Loads every attribute the spec defines for one entity. Returns null when entirySpecId is not
     * in the spec directory, otherwise a map that may be empty.
     */
    protected Map<Integer, EntityAttr> getEntityAttributes( int entirySpecId, int entityId ) throws BGException
    {
        Directory<? extends EntitySpec> dir = getEntitySpecDirectory();
        EntitySpec spec = dir.get( entirySpecId );
        if( spec != null )
        {
            // LinkedHashMap keeps the entries in the spec's attribute order, keyed by spec
            // attribute id.
            Map<Integer, EntityAttr> result = new LinkedHashMap<Integer, EntityAttr>( spec.getAttributeList().size() );

            for( EntitySpecAttr sa : spec.getAttributeList() )
            {
                EntityAttr a = getAttribute( entityId, sa);
                // Attributes with no stored value come back as null and are left out, so the map
                // holds only values that exist.
                if( a != null )
                    result.put( a.getEntitySpecAttrId(), a );
            }
            return result;
        }
        else
        {
            return null;
        }
    }

    private PreparedStatement selectOldValuePS;

    PreparedStatement getSelectOldValuePS() throws SQLException
    {
        if( selectOldValuePS == null )
            selectOldValuePS = con.prepareStatement( "SELECT @oldValue" );
        return selectOldValuePS;
    }

    /**
     * Updates a single attribute by looking up its spec attribute to learn the type, then handing
     * the call to the matching sub-DAO; its boolean result is returned unchanged.
     */
    protected boolean updateEntityAttribute( int entityId, EntityAttr a ) throws SQLException, BGException
    {
        Directory<? extends EntitySpecAttr> dir = getEntitySpecAttrDirectory();
        EntitySpecAttr sa = dir.get( a.getEntitySpecAttrId() );
        switch( sa.getType() )
        {
            case EntitySpecAttr.TYPE_TEXT:
                return textDao.update( entityId, sa, a );
            case EntitySpecAttr.TYPE_INT:
                return intDao.update( entityId, sa, a );
            case EntitySpecAttr.TYPE_LIST:
                return listDao.update( entityId, sa, a );
            case EntitySpecAttr.TYPE_DATE:
                return dateDao.update( entityId, sa, a );
            case EntitySpecAttr.TYPE_HOUSE:
                return houseDao.update( entityId, sa, a );
            case EntitySpecAttr.TYPE_ADDRESS:
                return addressDao.update( entityId, sa, a );
            // Unlike getAttribute, an unknown type here throws instead of being logged.
            default:
                throw new IllegalArgumentException();
        }
    }

    private PreparedStatement deleteAttributesPS = null;

    /**
     * Replaces all attributes of an entity: first one multi-table DELETE clears the entity's rows
     * from every attribute table, then each given attribute is inserted into the table for its
     * type. A null or empty map therefore just removes all attributes.
     */
    protected void updateEntityAttributes( int entityId, Map<Integer, EntityAttr> entityAttributes ) throws BGException, SQLException
    {
        Directory<? extends EntitySpecAttr> dir = getEntitySpecAttrDirectory();

        // The DELETE text depends only on which sub-DAOs exist, which is fixed at construction, so
        // it is built once and cached.
        PreparedStatement ps = deleteAttributesPS;
        if( ps == null )
        {
            StringBuilder query = new StringBuilder( 100 );
            // Multi-table form: the tables listed before USING are the ones rows are deleted from;
            // tableName appears only in USING, so the entity row itself is kept.
            query.append( "DELETE FROM " ).append( textDao.table ).append( ", " );
            if( intDao != null ) query.append( intDao.table ).append( ", " );
            if( listDao != null ) query.append( listDao.table ).append( ", " );
            if( houseDao != null ) query.append( houseDao.table ).append( ", " );
            if( addressDao != null ) query.append( addressDao.table ).append( ", " );
            query.append( dateDao.table );
            query.append( " USING " ).append( tableName );

            String tableNameDotBeanId = tableName + '.' + beanIdName;
            // Join condition suffix; with table text_t, idName entityId, entity table ent and
            // beanIdName id, the joins read "LEFT JOIN text_t ON text_t.entityId=ent.id".
            String dotIdDotTableNameDotBeanId = '.' + idName + '=' + tableName + '.' + beanIdName;

            // LEFT JOIN lets the delete go ahead when some attribute tables have no rows for the
            // entity, while rows in the others are still removed.
            query.append( " LEFT JOIN " ).append( textDao.table ).append( " ON " ).append( textDao.table ).append( dotIdDotTableNameDotBeanId );
            if( intDao != null ) query.append( " LEFT JOIN " ).append( intDao.table ).append( " ON " ).append( intDao.table ).append( dotIdDotTableNameDotBeanId );
            if( listDao != null ) query.append( " LEFT JOIN " ).append( listDao.table ).append( " ON " ).append( listDao.table ).append( dotIdDotTableNameDotBeanId );
            if( houseDao != null ) query.append( " LEFT JOIN " ).append( houseDao.table ).append( " ON " ).append( houseDao.table ).append( dotIdDotTableNameDotBeanId );
            if( addressDao != null ) query.append( " LEFT JOIN " ).append( addressDao.table ).append( " ON " ).append( addressDao.table ).append( dotIdDotTableNameDotBeanId );
            query.append( " LEFT JOIN " ).append( dateDao.table ).append( " ON " ).append( dateDao.table ).append( dotIdDotTableNameDotBeanId );
            // Only the entity's own row is matched, so only its attribute rows are deleted.
            query.append( " WHERE " ).append( tableNameDotBeanId ).append( "=?" );

            ps = deleteAttributesPS = con.prepareStatement( query.toString() );
        }
        ps.setInt( 1, entityId );
        ps.executeUpdate();

        // The delete has already run, so returning here leaves the entity with no attributes.
        if( entityAttributes == null || entityAttributes.size() == 0 )
            return;
        // Inserts follow the map's iteration order; each attribute's type is again taken from the
        // spec attribute directory.
        for( EntityAttr a : entityAttributes.values() )
        {
            EntitySpecAttr sa = dir.get( a.getEntitySpecAttrId() );
            switch( sa.getType() )
            {
                case EntitySpecAttr.TYPE_TEXT:
                    textDao.insert( entityId, a );
                    break;
                case EntitySpecAttr.TYPE_INT:
                    intDao.insert( entityId, a );
                    break;
                case EntitySpecAttr.TYPE_LIST:
                    listDao.insert( entityId, a );
                    break;
                case EntitySpecAttr.TYPE_DATE:
                    dateDao.insert( entityId, a );
                    break;
                case EntitySpecAttr.TYPE_HOUSE:
                    houseDao.insert( entityId, a );
                    break;
                case EntitySpecAttr.TYPE_ADDRESS:
                    addressDao.insert( entityId, a );
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Orders attribute filters by type: int, list, house, date, text, address, email get weights 0
     * to 6, and any other filter class throws. Weights are small, so the subtraction in compare
     * cannot overflow.
     */
    protected static final Comparator<FilterEntityAttr> filterWeightComparator = new Comparator<FilterEntityAttr>()
    {
        private int getWeight( FilterEntityAttr o )
        {
            if( o instanceof FilterEntityAttrInt )
                return 0;
            else if( o instanceof FilterEntityAttrList )
                return 1;
            else if( o instanceof FilterEntityAttrHouse )
                return 2;
            else if( o instanceof FilterEntityAttrDate )
                return 3;
            else if( o instanceof FilterEntityAttrText )
                return 4;
            else if( o instanceof FilterEntityAttrAddress )
                return 5;
            else if( o instanceof FilterEntityAttrEmail )
                return 6;
            else
                throw new IllegalArgumentException();
        }

        @Override
        public int compare( FilterEntityAttr o1, FilterEntityAttr o2 )
        {
            return getWeight( o1 ) - getWeight( o2 );
        }
    };

    /**
     * Lists entities with optional paging and attribute filters. With a page, pageIndex is
     * 1-based; a pageIndex of 0 or less turns off LIMIT and returns every match. The page's record
     * count is set to the total number of matches, not just the returned rows.
     */
    protected List<E> list( boolean loadAttributes, Page page, String what, String join, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... params )
        throws BGException
    {
        try
        {
            int pageSize = 0;
            int pageIndex = 0;
            if( page != null )
            {
                pageSize = page.getPageSize();
                pageIndex = page.getPageIndex();
                // Zero page size makes listImpl skip the LIMIT clause.
                if( pageIndex <= 0 )
                {
                    pageSize = 0;
                }
            }

            // SQL_CALC_FOUND_ROWS makes the server count all matching rows regardless of LIMIT. A
            // custom what still gets the DISTINCT prefix, so what must not start with its own
            // SELECT modifiers.
            if( what == null )
                what = "DISTINCT SQL_CALC_FOUND_ROWS " + tableName + ".*";
            else
                what = "DISTINCT SQL_CALC_FOUND_ROWS " + what;

            List<E> result = listImpl( loadAttributes, pageSize, pageIndex, what, join, null, entityFilter, filter, groupBy, orderBy, params );

            // Must run right after the query on the same connection so the found-rows count
            // belongs to that query.
            if( page != null )
                page.setRecordCount( ServerUtils.foundRows( con ) );

            return result;
        }
        catch( SQLException e )
        {
            // If processException returns without throwing, callers receive an empty list.
            processException( e );
            return Collections.emptyList();
        }
    }

    /**
     * Normalises the filter list before the SQL is built: null becomes an empty immutable list,
     * and two or more filters are sorted by filterWeightComparator. Collections.sort is stable, so
     * filters of the same type keep their relative order.
     */
    public List<FilterEntityAttr> filterInit( List<FilterEntityAttr> entityFilter )
    {
        if( entityFilter == null )
        {
            entityFilter = Collections.emptyList();
        }
        else
        if( entityFilter.size() > 1 )
        {
            // An ArrayList passed in is sorted in place, so the caller's list is reordered; other
            // list types are copied first.
            if( !(entityFilter instanceof ArrayList) )
                entityFilter = new ArrayList<FilterEntityAttr>( entityFilter );
            Collections.sort( entityFilter, filterWeightComparator );
        }
        return entityFilter;
    }

    /**
     * Name used on the entity side of the filter join ON clauses; a subclass can override it
     * without changing the table in FROM.
     */
    protected String getEntityTableName()
    {
        return tableName;
    }

    /**
     * Builds and runs the SELECT. Placeholder order is join1, join2 and filter placeholders
     * (matched by params), then the entity filter placeholders, then LIMIT offset and count. Rows
     * are mapped with loadAll set to true.
     */
    protected List<E> listImpl( boolean loadAttributes, int pageSize, int pageIndex, String what, String join1, String join2, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... params )
            throws BGException
    {
        StringBuilder query = new StringBuilder( 128 );
        try
        {
            // filterJoin and filterToPS both walk this normalised list, which keeps joins,
            // conditions and bound values lined up.
            entityFilter = filterInit( entityFilter );

            query.append( "SELECT " ).append( what ).append( " FROM " ).append( tableName );

            if( join1 != null )
                query.append( '\n' ).append( join1 );

            if( join2 != null )
                query.append( '\n' ).append( join2 );

            StringBuilder where = new StringBuilder( 64 );
            // Adds one INNER JOIN per entity filter to query and collects their conditions in
            // where; an empty prefix means nothing is placed before the first condition.
            filterJoin( query, "", where, entityFilter );

            // Combines the caller's filter and the attribute conditions with AND; WHERE is left
            // out entirely when both are empty.
            if( (filter != null && filter.length() > 0) || where.length() > 0 )
            {
                query.append( "\n WHERE " );
                if( filter != null && filter.length() > 0 )
                {
                    query.append( filter );
                    if( where.length() > 0 )
                        query.append( "\n AND" );
                }
                query.append( where );
            }

            if( groupBy != null && groupBy.length() > 0 )
            {
                query.append( "\n GROUP BY " ).append( groupBy );
            }
            if( orderBy != null && orderBy.length() > 0 )
            {
                // orderBy is inserted into the SQL as text, so it must match orderByPattern in
                // full or the query is refused with a BGException.
                if( !orderByPattern.matcher( orderBy ).matches() )
                {
                    throw new BGException( "Неправильный запрос" );
                }

                query.append( "\n ORDER BY " ).append( orderBy );
            }

            // Offset and row count are bound as parameters after all other values.
            if( pageSize > 0 )
            {
                query.append( " LIMIT ?, ?" );
            }
            PreparedStatement ps = con.prepareStatement( query.toString() );

            // JDBC indexes start at 1, so idx is pre-incremented from 0; it then carries on into
            // filterToPS.
            int idx = 0;
            {
                for( int i = 0; i < params.length; i++ )
                {
                    ps.setObject( ++idx, params[i] );
                }
            }
            // Returns the last index used, so the LIMIT values go right after the filter values.
            idx = filterToPS( ps, idx, entityFilter );

            if( pageSize > 0 )
            {
                // Offset from the 1-based page: pageIndex 3 with pageSize 25 skips 50 rows and
                // returns up to 25.
                ps.setObject( ++idx, (pageIndex - 1) * pageSize );
                ps.setInt( ++idx, pageSize );
            }
            ResultSet rs = ps.executeQuery();
            List<E> result = new ArrayList<E>();
            while( rs.next() )
            {
                // listImpl always loads every column of the row, passing loadAll as true.
                result.add( getFromRS( rs, loadAttributes, true ) );
            }

            rs.close();
            ps.close();

            return result;
        }
        catch( SQLException e )
        {
            // The failing SQL is logged before being wrapped, to show what was sent.
            logger.error( query.toString() );
            throw new BGException( e );
        }
    }

    /**
     * Row mapping for the inherited DAO methods: always loads attributes, with loadAll false.
     */
    @Override
    protected final E getFromRS( ResultSet rs ) throws SQLException, BGException
    {
        return getFromRS( rs, true, false );
    }

    /**
     * loadAttributes asks for the entity's attribute values to be loaded too; loadAll is true only
     * for rows read by listImpl.
     */
    protected abstract E getFromRS( ResultSet rs, boolean loadAttributes, boolean loadAll ) throws SQLException, BGException;

    /**
     * Appends to query an INNER JOIN on an aliased attribute table for each filter, and to where a
     * parenthesised condition for each, joined by AND. Because the joins are INNER, an entity
     * matches only if it has a row that satisfies every filter. Placeholders appear in the same
     * per-filter order filterToPS binds them.
     */
    public void filterJoin( StringBuilder query, String wherePrefix, StringBuilder where, List<FilterEntityAttr> entityFilter )
    {
        // Counter giving each join a unique alias, such as text table "t" becoming "t_1" then
        // "t_2", so the same table can be joined once per filter.
        int tableId = 0;
        int whereLength = where.length();
        int size = entityFilter.size();

        for( int i = 0; i < size; i++ )
        {
            FilterEntityAttr a = entityFilter.get( i );
            tableId++;
            query.append( "\n INNER JOIN " );
            // The prefix is written once, before the first condition only.
            if( i == 0 )
                where.append( wherePrefix );
            where.append( " (" );
            String tableName, addressHouseTableName = null;
            if( a instanceof FilterEntityAttrText )
            {
                // Text filters use LIKE; filterToPS wraps the value in % so any substring matches.
                tableName = textDao.table + "_" + tableId;
                query.append( textDao.table ).append( " AS " ).append( tableName );
                where.append( tableName ).append( '.' ).append( valueName ).append( " LIKE ?" );
            }
            else
            if( a instanceof FilterEntityAttrInt )
            {
                tableName = intDao.table + "_" + tableId;
                query.append( intDao.table ).append( " AS " ).append( tableName );
                where.append( tableName ).append( '.' ).append( valueName ).append( "=?" );
            }
            else
            if( a instanceof FilterEntityAttrList )
            {
                tableName = listDao.table + "_" + tableId;
                query.append( listDao.table ).append( " AS " ).append( tableName );
                where.append( tableName ).append( '.' ).append( valueName ).append( "=?" );
            }
            else
            if( a instanceof FilterEntityAttrDate )
            {
                tableName = dateDao.table + "_" + tableId;
                query.append( dateDao.table ).append( " AS " ).append( tableName );
                FilterEntityAttrDate period = (FilterEntityAttrDate) a;
                // Equal from and to dates become one equality with one placeholder. Otherwise two
                // range tests are written, "(v>=? OR ? IS NULL) AND (v<=? OR ? IS NULL)", with the
                // outer parentheses added around them, taking four placeholders; a bound bound to
                // null makes its own test true, so that side of the range is open.
                if( period.getPeriodFrom() != null && period.getPeriodTo() != null && period.getPeriodFrom().equals( period.getPeriodTo() ) )
                {
                    where.append( tableName ).append( '.' ).append( valueName ).append( "=?" );
                }
                else
                {
                    where.append( tableName ).append( '.' ).append( valueName ).append( ">=? OR ? IS NULL) AND (" ).append( tableName ).append( '.' ).append( valueName ).append( "<=? OR ? IS NULL" );
                }
            }
            else
            if( a instanceof FilterEntityAttrHouse )
            {
                tableName = houseDao.table + "_" + tableId;
                query.append( houseDao.table ).append( " AS " ).append( tableName );
                where.append( tableName ).append( '.' ).append( valueName ).append( "=?" );
            }
            else
            if( a instanceof FilterEntityAttrAddress )
            {
                // Each address part is written as "(? OR column=?)": the first value is a skip
                // flag that makes the test true when that part is not set. Street, house and frac
                // come from a LEFT JOIN on address_house added below; pod, flat and room come from
                // the address table itself.
                tableName = addressDao.table + "_" + tableId;
                addressHouseTableName = "address_house_" + tableId;
                query.append( addressDao.table ).append( " AS " ).append( tableName );
                where.append( "(? OR " ).append( addressHouseTableName ).append( '.' ).append( "streetid=?)" );
                where.append( " AND (? OR " ).append( addressHouseTableName ).append( '.' ).append( "house=?)" );
                where.append( " AND (? OR " ).append( addressHouseTableName ).append( '.' ).append( "frac=?)" );
                where.append( " AND (? OR " ).append( tableName ).append( '.' ).append( "pod=?)" );
                where.append( " AND (? OR " ).append( tableName ).append( '.' ).append( "flat=?)" );
                where.append( " AND (? OR " ).append( tableName ).append( '.' ).append( "room=?)" );
            }
            else
            if( a instanceof FilterEntityAttrEmail )
            {
                // Email filters join a fixed table and match its email column with REGEXP against
                // the given pattern, instead of using a sub-DAO table.
                tableName = "contract_parameter_type_3_" + tableId;
                query.append( "contract_parameter_type_3" ).append( " AS " ).append( tableName );
                where.append( tableName ).append( '.' ).append( "email" ).append( " REGEXP ?" );
            }
            else
                throw new IllegalArgumentException();

            // Links the attribute row to the entity row: alias.idName equals the entity table's
            // beanIdName.
            query.append( " ON " ).append( tableName ).append( '.' ).append( idName ).append( '=' ).append( getEntityTableName() ).append( '.' ).append( beanIdName );
            query.append( " AND " ).append( tableName ).append( '.' );
            // List filters bind the chosen list item against valueName in WHERE; every type,
            // list included, restricts the spec attribute through typeName here.
            query.append( typeName );
            // Spec attribute ids are written into the SQL as a literal list, not bound; with no
            // ids the bare typeName column is left as the last condition.
            if( a.getEntitySpecAttrIds() != null && a.getEntitySpecAttrIds().size() > 0 )
            {
                query.append( " IN (" ).append( Utils.toString( a.getEntitySpecAttrIds() ) ).append( ")" );
            }
            // The address_house join comes after the address table's ON clause because it refers
            // to that alias.
            if( a instanceof FilterEntityAttrAddress )
            {
                query.append( "\n LEFT JOIN address_house AS " ).append( addressHouseTableName );
                query.append( " ON " ).append( addressHouseTableName ).append( ".id=" ).append( tableName ).append( '.' ).append( addressDao.addressHouseIdName );
            }
            where.append( ")\n AND" );
        }

        // Removes the final "\n AND", which is exactly five characters, but only when this call
        // added conditions; where text already present is kept.
        if( where.length() > whereLength )
        {
            where.setLength( where.length() - 5 );
        }
    }

    /**
     * Binds the values for the placeholders filterJoin wrote, starting after idx and returning the
     * last index used. The filter list must be the same, in the same order, as the one given to
     * filterJoin.
     */
    public int filterToPS( PreparedStatement ps, int idx, List<FilterEntityAttr> entityFilter ) throws SQLException
    {
        int size = entityFilter.size();
        for( int i = 0; i < size; i++ )
        {
            FilterEntityAttr a = entityFilter.get( i );
            if( a instanceof FilterEntityAttrText )
            {
                // A value of "abc" is bound as "%abc%", so the LIKE matches anywhere in the stored
                // text.
                ps.setString( ++idx, "%" + ((FilterEntityAttrText) a).getValue() + "%" );
            }
            else
            if( a instanceof FilterEntityAttrInt )
            {
                ps.setInt( ++idx, ((FilterEntityAttrInt) a).getValue() );
            }
            else
            if( a instanceof FilterEntityAttrList )
            {
                ps.setInt( ++idx, ((FilterEntityAttrList) a).getValue() );
            }
            else
            if( a instanceof FilterEntityAttrHouse )
            {
                ps.setInt( ++idx, ((FilterEntityAttrHouse) a).getValue() );
            }
            else if( a instanceof FilterEntityAttrDate )
            {
                FilterEntityAttrDate period = (FilterEntityAttrDate) a;
                // Mirrors filterJoin: equal bounds bind one date; any other case binds four.
                if( period.getPeriodFrom() != null && period.getPeriodTo() != null && period.getPeriodFrom().equals( period.getPeriodTo() ) )
                {
                    ps.setDate( ++idx, TimeUtils.convertDateToSqlDate( period.getPeriodFrom() ) );
                }
                else
                {
                    // Each bound is bound twice, once for the comparison and once for its IS NULL
                    // test.
                    Date periodFrom = TimeUtils.convertDateToSqlDate( period.getPeriodFrom() );
                    Date periodTo = TimeUtils.convertDateToSqlDate( period.getPeriodTo() );
                    ps.setDate( ++idx, periodFrom );
                    ps.setDate( ++idx, periodFrom );
                    ps.setDate( ++idx, periodTo );
                    ps.setDate( ++idx, periodTo );
                }
            }
            else
            if( a instanceof FilterEntityAttrAddress )
            {
                // Binds pairs of skip flag and value: a street id or pod of 0 or less, or a blank
                // house, frac, flat or room, sets the flag so that part matches any row. The value
                // is still bound so the placeholder count stays at twelve.
                FilterEntityAttrAddress address = (FilterEntityAttrAddress) a;
                ps.setBoolean( ++idx, address.getStreetId() <= 0 );
                ps.setInt( ++idx, address.getStreetId() );
                ps.setBoolean( ++idx, Utils.isBlankString( address.getHouse() ) );
                ps.setString( ++idx, address.getHouse() );
                ps.setBoolean( ++idx, Utils.isBlankString( address.getFrac() ) );
                ps.setString( ++idx, address.getFrac() );
                ps.setBoolean( ++idx, address.getPod() <= 0 );
                ps.setInt( ++idx, address.getPod() );
                ps.setBoolean( ++idx, Utils.isBlankString( address.getFlat() ) );
                ps.setString( ++idx, address.getFlat() );
                ps.setBoolean( ++idx, Utils.isBlankString( address.getRoom() ) );
                ps.setString( ++idx, address.getRoom() );
            }
            else
            if( a instanceof FilterEntityAttrEmail )
            {
                // Bound as the regular expression for the REGEXP condition.
                ps.setString( ++idx, ((FilterEntityAttrEmail) a).getValue() );
            }
        }
        return idx;
    }

    /**
     * One executor shared by every DAO subclass runs all address updates. Its rejection handler
     * blocks the submitting thread until the queue has room instead of dropping the task.
     */
    private static final Executor executor = WorkerTask.newFixedThreadPool( "AddressUpdater", null, null, 1, 30, new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution( Runnable r, ThreadPoolExecutor executor )
        {
            try
            {
                // put waits for free queue space, so event delivery slows down rather than losing
                // updates when the queue is full.
                executor.getQueue().put( r );
            }
            catch( InterruptedException e )
            {
                // Thread.interrupted() clears the interrupt status; the task that could not be
                // queued is not run and only the error is logged.
                Thread.interrupted();
                logger.error( e.getMessage(), e );
            }
        }
    } );

    /**
     * Locking on the class object lets only one address update run at a time across all instances
     * and subclasses in this JVM.
     */
    protected void onAddressItemUpdate( ServerContext context, Class<?> clazz, int id ) throws SQLException, BGException
    {
        synchronized( AbstractEntityAttrDao.class )
        {
            addressDao.onUpdate( context, clazz, id );
        }
    }

    /**
     * Subclasses provide newDao; each modified city, area, street, quarter or house then leads to
     * an address update through that DAO on the background executor.
     */
    public static abstract class AddressItemModifiedEventListener implements EventListener<Event>
    {
        /**
         * Registering in the constructor means a listener gets events as soon as it is built; a
         * second instance would be registered as well.
         */
        public AddressItemModifiedEventListener() throws BGException
        {
            EventProcessor ep = EventProcessor.getInstance();
            ep.addListener( this, CityModifiedEvent.class );
            ep.addListener( this, AreaModifiedEvent.class );
            ep.addListener( this, StreetModifiedEvent.class );
            ep.addListener( this, QuarterModifiedEvent.class );
            ep.addListener( this, HouseModifiedEvent.class );
        }

        /**
         * Called on the executor thread with a new context, so the DAO should take its connection
         * from that context.
         */
        protected abstract AbstractEntityAttrDao<?> newDao( ServerContext context );

        /**
         * Maps the event to the address bean class and its new item, then queues the update
         * without waiting for it. The class and id are final so the Runnable can capture them.
         */
        @Override
        public void notify( final Event e, EventListenerContext ctx ) throws BGException
        {
            final Class<?> clazz;
            final Id id;

            // Only the five registered event types are handled; any other event returns without
            // work.
            if( e instanceof CityModifiedEvent )
            {
                clazz = City.class;
                id = ((CityModifiedEvent) e).getNewItem();
            }
            else
            if( e instanceof AreaModifiedEvent )
            {
                clazz = Area.class;
                id = ((AreaModifiedEvent) e).getNewItem();
            }
            else
            if( e instanceof StreetModifiedEvent )
            {
                clazz = Street.class;
                id = ((StreetModifiedEvent) e).getNewItem();
            }
            else
            if( e instanceof QuarterModifiedEvent )
            {
                clazz = Quarter.class;
                id = ((QuarterModifiedEvent) e).getNewItem();
            }
            else
            if( e instanceof HouseModifiedEvent )
            {
                clazz = House.class;
                id = ((HouseModifiedEvent) e).getNewItem();
            }
            else
            {
                return;
            }

            // An event without a new item has nothing to update.
            if( id == null )
            {
                return;
            }

            executor.execute( new Runnable() {
                @Override
                public void run()
                {
                    // Each task builds its own server context, separate from the thread that
                    // delivered the event.
                    ServerContext context = new ServerContext( Setup.getSetup(), 0, 0 );
                    context.init();
                    try
                    {
                        AbstractEntityAttrDao<?> dao = newDao( context );
                        dao.onAddressItemUpdate( context, clazz, id.getId() );
                        // The commit runs only when the update succeeds; an exception is logged
                        // and the work is not committed.
                        context.commit();
                    }
                    catch( Exception e )
                    {
                        logger.error( e.getMessage(), e );
                    }
                    finally
                    {
                        // The context is destroyed on every path, success or failure.
                        context.destroy();
                    }
                }
            } );
        }
    }
}
