/*
 * Provides a generic JDBC data-access base that builds SELECT and DELETE statements against one
 * table, whose name is fixed at construction from a base name, a module id and an optional month
 * date. Subclasses supply getFromRS to turn the current row into a B and updateImpl to write one,
 * and the list, single-row and iterator paths all pass rows through getFromRS. Listing keeps one
 * cached PreparedStatement keyed by the parts of the last query, and getById keeps its own lazily
 * prepared statement. Both stay open until recycle() closes them, while SQLExceptions become
 * BGException through processException.
 */
package ru.seltevo.common.model;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Базовый класс для доступа к информации.
 */
public abstract class AbstractDao<B>
{
    /**
     * Each fragment carries its own surrounding spaces so fragments can be joined directly, e.g.
     * SQL_SELECT + "*" + SQL_FROM + "t" gives "SELECT * FROM t".
     */
    protected static final String SQL_INSERT = "INSERT INTO ";
    protected static final String SQL_SELECT = "SELECT ";
    protected static final String SQL_UPDATE = "UPDATE ";
    protected static final String SQL_DELETE = "DELETE ";
    protected static final String SQL_WHERE = " WHERE ";
    protected static final String SQL_ORDER = " ORDER BY ";
    protected static final String SQL_GROUP = " GROUP BY ";
    protected static final String SQL_LIMIT = " LIMIT ";
    protected static final String SQL_FROM = " FROM ";
    protected static final String SQL_SET = " SET ";
    protected static final String SQL_IN = " IN ";
    protected static final String SQL_EQ = "=?";
    /**
     * Same as SQL_EQ but ends with the comma and space needed between assignments in a SET list.
     */
    protected static final String SQL_EQCS = "=?, ";
    /**
     * MySQL modifier placed right after SELECT; list(Page, ...) uses it so the total row count can
     * be read after the query.
     */
    protected static final String SQL_CALC_FOUND_ROWS = "SQL_CALC_FOUND_ROWS ";

    protected static final Logger logger = Logger.getLogger( AbstractDao.class );
    /**
     * Whitelist for ORDER BY text: word characters, whitespace, commas, hyphens and dots, matched
     * over the whole string through \A and \z. "title DESC, id" passes, but "LENGTH(title)" is
     * rejected for its parentheses.
     */
    protected static final Pattern orderByPattern = Pattern.compile( "\\A[\\w\\s\\d,_\\-\\.]+\\z" );
    protected final Connection con;
    protected final int mid;
    /**
     * Already suffixed with the module id and/or month by getTableName, and every statement built
     * here uses it.
     */
    protected final String tableName;

    /**
     * Together with cacheJoin, cacheFilter, cacheOrderBy and cachePaged, records the query that
     * cachePS was prepared from; listImpl reuses cachePS only when all five match.
     */
    protected String cacheWhat;
    protected String cacheJoin;
    protected String cacheFilter;
    protected String cacheOrderBy;
    protected boolean cachePaged;
    protected PreparedStatement cachePS;

    public AbstractDao( Connection con, int mid, String tableName )
    {
        this( con, mid, tableName, null );
    }

    public AbstractDao( Connection con, int mid, String tableName, Date date )
    {
        this.con = con;
        this.mid = mid;
        this.tableName = getTableName( tableName, mid, date );
    }

    /**
     * With mid > 0 and no date, ("contract", 5) gives "contract_5"; with mid <= 0 and no date the
     * name is used as is. With a date, the month-specific name comes from ServerUtils, using the
     * module variant when mid > 0.
     */
    protected String getTableName( String tableName, int mid, Date date )
    {
        if( mid > 0 )
        {
            if( date != null )
            {
                return ServerUtils.getModuleMonthTableName( tableName, date, mid );
            }
            else
            {
                return tableName + "_" + mid;
            }
        }
        else
        {
            if( date != null )
            {
                return ServerUtils.getMonthTableName( tableName, date );
            }
            else
            {
                return tableName;
            }
        }
    }

    /**
     * Always throws, so the return statements that callers place after it are never reached. The
     * SQL state and vendor code are appended to the message in brackets.
     */
    protected void processException( SQLException e ) throws BGException
    {
        throw new BGException( e.getMessage() + " [" + e.getSQLState() + ", " + e.getErrorCode() + "]", e );
    }

    /**
     * Must map only the row the cursor is on, because every caller advances rs itself.
     */
    protected abstract B getFromRS( ResultSet rs ) throws SQLException, BGException;

    protected PreparedStatement listImplPS( String what, String filter, String orderBy, int pageIndex, int pageSize ) throws SQLException, BGException
    {
        return listImplPS( what, null, filter, orderBy, pageIndex, pageSize );
    }

    /**
     * Yields SELECT what FROM table [join] [WHERE filter] [ORDER BY orderBy] [LIMIT ?, ?], with
     * join and filter inserted verbatim along with their own ? marks. LIMIT is added only when
     * pageSize and pageIndex are both positive, and its two marks come last so they follow the
     * filter's parameters.
     */
    protected PreparedStatement listImplPS( String what, String join, String filter, String orderBy, int pageIndex, int pageSize ) throws SQLException, BGException
    {
        StringBuilder sb = new StringBuilder();
        sb.append( SQL_SELECT );
        sb.append( what ).append( SQL_FROM ).append( tableName );

        if( join != null && join.length() > 0 )
        {
            sb.append( " " ).append( join );
        }

        if( filter != null && filter.length() > 0 )
        {
            sb.append( SQL_WHERE ).append( filter );
        }

        if( orderBy != null && orderBy.length() > 0 )
        {
            // Fails before anything is prepared when orderBy holds characters outside
            // orderByPattern.
            if( !orderByPattern.matcher( orderBy ).matches() )
            {
                throw new BGException( "Неправильный запрос" );
            }

            sb.append( SQL_ORDER ).append( orderBy );
        }

        if( pageSize > 0 && pageIndex > 0 )
        {
            sb.append( SQL_LIMIT ).append( "?, ?" );
        }

        return con.prepareStatement( sb.toString() );
    }

    /**
     * Reads from the current cursor position to the end and leaves rs open.
     */
    protected List<B> getListFromRS( ResultSet rs ) throws SQLException, BGException
    {
        List<B> result = new ArrayList<B>();
        while( rs.next() )
        {
            result.add( getFromRS( rs ) );
        }
        return result;
    }

    /**
     * Null-safe equality: two nulls are equal, a single null is not, and otherwise equals decides.
     */
    protected boolean eq( Object o1, Object o2 )
    {
        if( o1 == o2 )
        {
            return true;
        }

        if( o1 != null && o2 != null )
        {
            return o1.equals( o2 );
        }

        return false;
    }

    protected List<B> listImpl( int pageSize, int pageIndex, String what, String join, String filter, String orderBy, Object... params ) throws BGException, SQLException
    {
        List<B> result = new ArrayList<B>();
        PreparedStatement ps;

        // pageIndex is 1-based; zeroing pageSize here keeps cachePaged and the LIMIT binding in
        // line with listImplPS, which leaves out LIMIT whenever pageIndex <= 0.
        if( pageIndex <= 0 )
        {
            pageSize = 0;
        }

        // Reuse is allowed only when the statement text would be identical; tableName is final, so
        // it needs no place in the key.
        if( cachePS != null &&
            eq( what, cacheWhat ) &&
            eq( join, cacheJoin ) &&
            eq( filter, cacheFilter ) &&
            eq( orderBy, cacheOrderBy ) &&
            ( pageSize > 0 ) == cachePaged )
        {
            ps = cachePS;
        }
        else
        {
            ps = listImplPS( what, join, filter, orderBy, pageIndex, pageSize );
            cachePS = ps;
            cacheWhat = what;
            cacheJoin = join;
            cacheFilter = filter;
            cacheOrderBy = orderBy;
            cachePaged = pageSize > 0;
        }

        // JDBC placeholders are 1-based, and params bind in order to the ? marks in join and
        // filter before the LIMIT pair.
        int idx = 0;
        for( int i = 0; i < params.length; i++ )
        {
            idx++;
            ps.setObject( idx, params[i] );
        }

        if( pageSize > 0 )
        {
            idx++;
            // Offset then count: pageIndex 3 with pageSize 20 binds 40 and 20, which selects rows
            // 41 to 60.
            ps.setInt( idx, ( pageIndex - 1 ) * pageSize );
            idx++;
            ps.setInt( idx, pageSize );
        }

        ResultSet rs = ps.executeQuery();
        while( rs.next() )
        {
            result.add( getFromRS( rs ) );
        }
        // Only the ResultSet is closed; the statement stays cached for the next call.
        rs.close();

        return result;
    }

    protected List<B> listImpl( int pageSize, int pageIndex, String filter, String orderBy, Object... params ) throws BGException, SQLException
    {
        return listImpl( pageSize, pageIndex, "*", null, filter, orderBy, params );
    }

    /**
     * Получение списка в не зависимости от возможности листание
     */
    protected List<B> list( String filter, String orderBy, Object... params ) throws BGException
    {
        try
        {
            // Zero for both page values means no LIMIT clause.
            return listImpl( 0, 0, filter, orderBy, params );
        }
        catch( SQLException e )
        {
            processException( e );
            return Collections.emptyList();
        }
    }

    /**
     * Получение списка с возможностью постраничного вывода.
     */
    protected Result<B> list( Page page, String filter, String orderBy, Object... params ) throws BGException
    {
        try
        {
            int pageSize;
            int pageIndex;

            // A null page, or a page index of 0 or less, returns the whole list.
            if( page != null )
            {
                pageSize = page.getPageSize();
                pageIndex = page.getPageIndex();

                if( pageIndex <= 0 )
                {
                    pageSize = 0;
                }
            }
            else
            {
                pageSize = 0;
                pageIndex = 0;
            }

            // The "what" text differs from the plain "*" of the unpaged list, so the two never
            // share the cached statement and each switch between them prepares a new one.
            List<B> result = listImpl( pageSize, pageIndex, SQL_CALC_FOUND_ROWS + "*", null, filter, orderBy, params );

            if( page != null )
            {
                // The total is read on the same connection right after the query, so it belongs to
                // this SELECT; it is recorded only when a page was given.
                page.setRecordCount( ServerUtils.foundRows( con ) );
            }

            return new Result<B>( result, page );
        }
        catch( SQLException e )
        {
            processException( e );
            return new Result<B>( Collections.<B>emptyList() );
        }
    }

    /**
     * Получение одной записи по фильтру. Если возращено 2 и больше записей (некорректный фильтр) берется первая из списка.
     */
    protected B get( String filter, Object... params ) throws BGException
    {
        B result;

        try
        {
            // Prepared anew on each call and closed below, unlike the cached list and getById
            // statements.
            PreparedStatement ps = con.prepareStatement( SQL_SELECT + "*" + SQL_FROM + tableName + SQL_WHERE + filter );

            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }

            ResultSet rs = ps.executeQuery();
            // Maps only the first row and returns null when nothing matches.
            if( rs.next() )
            {
                result = getFromRS( rs );
            }
            else
            {
                result = null;
            }
            rs.close();
            ps.close();

            return result;
        }
        catch( SQLException e )
        {
            processException( e );
            return null;
        }
    }

    protected int delete( String filter, Object... params ) throws BGException
    {
        int result = 0;
        try
        {
            // WHERE is always appended, so a non-empty filter is required.
            PreparedStatement ps = con.prepareStatement( SQL_DELETE + "FROM " + tableName + SQL_WHERE + filter );

            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }

            // Number of rows removed, 0 when nothing matched.
            result = ps.executeUpdate();
            ps.close();

            return result;
        }
        catch( SQLException e )
        {
            processException( e );
        }
        return result;
    }

    /**
     * Streams rows lazily as B objects instead of building a list, mapping them through the
     * enclosing DAO's getFromRS. It returns itself as its Iterable, so a for-each loop can walk it
     * only once.
     */
    public final class ResultSetIterator implements Iterable<B>, Iterator<B>, Closeable
    {
        private final ResultSet rs;
        private boolean hasNext;
        /**
         * When set, this statement is closed once the rows run out, so its life ends with the
         * iteration.
         */
        private final Statement closeOnEndStatement;

        public ResultSetIterator( ResultSet rs ) throws BGException
        {
            this( rs, null );
        }

        /**
         * Reads the first row at once so hasNext() needs no cursor access; an empty result closes
         * everything right away.
         */
        public ResultSetIterator( ResultSet rs, Statement closeOnEndStatement ) throws BGException
        {
            this.rs = rs;
            this.closeOnEndStatement = closeOnEndStatement;
            try
            {
                this.hasNext = rs.next();
                if( !hasNext )
                {
                    close();
                }
            }
            catch( SQLException e )
            {
                this.hasNext = false;
                throw new BGException( e );
            }
        }

        @Override
        public boolean hasNext()
        {
            return hasNext;
        }

        @Override
        public B next()
        {
            try
            {
                // Maps the current row, then moves one row ahead so hasNext reports whether
                // another exists; after the last row the resources close by themselves.
                B result = getFromRS( rs );
                hasNext = rs.next();
                if( !hasNext )
                {
                    close();
                }
                return result;
            }
            catch( Exception e )
            {
                hasNext = false;
                throw new IllegalStateException( e );
            }
        }

        @Override
        public void close()
        {
            try
            {
                // Under JDBC, closing a Statement also closes its current ResultSet, so rs is
                // closed on its own only when it came from another statement. Close errors are
                // logged, not thrown.
                if( closeOnEndStatement != null )
                {
                    closeOnEndStatement.close();
                    if( closeOnEndStatement != rs.getStatement() )
                    {
                        rs.close();
                    }
                }
                else
                {
                    rs.close();
                }
            }
            catch( SQLException e )
            {
                logger.error( e.getMessage(), e );
            }
        }

        @Override
        public Iterator<B> iterator()
        {
            return this;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Чтение записи по идентификатору. По умолчанию использует {@link #getById(int)}.
     */
    protected B getImpl( int id ) throws BGException, SQLException
    {
        // Overriding this hook changes what AbstractIdDao.get(int) returns.
        return getById( id );
    }

    /**
     * Prepared on the first getById call and reused afterwards; recycle() closes it and sets it
     * back to null.
     */
    protected PreparedStatement getByIdPS = null;

    protected B getById( int id ) throws BGException, SQLException
    {
        B result;
        PreparedStatement ps = getByIdPS;

        if( ps == null )
        {
            ps = getByIdPS = con.prepareStatement( SQL_SELECT + "*" + SQL_FROM + tableName + SQL_WHERE + "id=?" );
        }

        // The ResultSet is closed before returning, which leaves the shared statement ready for
        // the next call.
        ps.setInt( 1, id );
        ResultSet rs = ps.executeQuery();

        if( rs.next() )
        {
            result = getFromRS( rs );
        }
        else
        {
            result = null;
        }
        rs.close();

        return result;
    }

    /**
     * Удаление записи по идентификатору.
     * @param id идентификатор
     * @return Количество удаленных записей
     * @throws BGException
     * @throws SQLException
     */
    protected int deleteImpl( int id ) throws BGException, SQLException
    {
        // The id is boxed and bound as the only parameter of the "id=?" filter.
        return delete( "id=?", id );
    }

    /**
     * SQL errors thrown here reach update(), which turns them into BGException.
     */
    protected abstract void updateImpl( B b ) throws BGException, SQLException;

    /**
     * Обновление записи.
     * @param b запись
     * @throws BGException
     */
    public void update( B b ) throws BGException
    {
        try
        {
            updateImpl( b );
        }
        catch( SQLException e )
        {
            processException( e );
        }
    }

    /**
     * Closes both cached statements and clears the listing key. The DAO stays usable, because
     * listImpl and getById prepare fresh statements when they find none.
     */
    public void recycle() throws BGException
    {
        try
        {
            if( getByIdPS != null )
            {
                getByIdPS.close();
                getByIdPS = null;
            }

            if( cachePS != null )
            {
                cachePS.close();
                cachePS = null;
                cacheWhat = null;
                cacheJoin = null;
                cacheFilter = null;
                cacheOrderBy = null;
                cachePaged = false;
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Из массива возможных полей для сортировки и списка выбранных полей (fieldName + ":" + value) создает строку с запросом для блока order by
     * @param sortFields список выбранных полей (fieldName + ":" + value)
     * @param fieldNames массив возможных полей для сортировки
     * @return Строку вида " ORDER BY имя_поля1[ DESC],...", где " DESC" добавляется, если значение поля не равно 0
     */
    public String getSQLOrder( List<String> sortFields, String[] fieldNames )
    {
        StringBuilder order = new StringBuilder();

        if( sortFields != null )
        {
            for( String field : sortFields )
            {
                // Entries that do not split into exactly two parts on ':', or whose name is not in
                // fieldNames, are skipped. For ["title:0", "date:1", "foo:1", "id"] with
                // fieldNames {"title", "date"}, the result is " ORDER BY title, date DESC".
                String[] data = field.split( ":" );
                if( data.length == 2 )
                {
                    for( String fieldName : fieldNames )
                    {
                        // Matching is case-sensitive, and the text written comes from fieldNames,
                        // so only listed names reach the SQL.
                        if( fieldName.equals( data[0] ) )
                        {
                            if( order.length() > 0 )
                            {
                                order.append( ", " );
                            }
                            // Only the exact value "0" keeps ascending order; any other value,
                            // such as "1" or "desc", adds DESC.
                            order.append( fieldName ).append( "0".equals( data[1] ) ? "" : " DESC" );
                            break;
                        }
                    }
                }
            }
        }
        // An empty string when nothing qualifies, so the result can always be appended.
        return order.length() > 0 ? " ORDER BY ".concat( order.toString() ) : "";
    }
}
