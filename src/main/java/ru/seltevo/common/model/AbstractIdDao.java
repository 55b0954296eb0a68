/*
 * Narrows the generic DAO to records that carry an int id and exposes public read and delete by
 * id, along with helpers that return a record's earlier state around an update or delete. Reads go
 * through the getImpl hook and deletes through deleteImpl, so subclass overrides of those apply
 * here as well.
 */
package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Базовый класс для работы с идентифтицируемыми объектами.
 */
public abstract class AbstractIdDao<B extends Id> extends AbstractDao<B>
{
    public AbstractIdDao( Connection con, int mid, String tableName, Date date )
    {
        super( con, mid, tableName, date );
    }

    public AbstractIdDao( Connection con, int mid, String tableName )
    {
        super( con, mid, tableName );
    }

    /**
     * Чтение записи по идентификатору.
     * @param id идентификатор
     * @return запись или null, если не существует
     */
    public B get( int id ) throws BGException
    {
        try
        {
            return getImpl( id );
        }
        catch( SQLException e )
        {
            processException( e );
            return null;
        }
    }

    /**
     * Удаление записи.
     * @param id идентификатор
     * @return количество удаленных записей
     */
    public int delete( int id ) throws BGException
    {
        try
        {
            return deleteImpl( id );
        }
        catch( SQLException e )
        {
            // Unlike get, this wraps the SQLException directly instead of passing it to
            // processException.
            throw new BGException( e );
        }
    }

    public B getAndUpdate( B b ) throws BGException
    {
        B old;

        // An id of 0 or less is treated as not yet stored, so there is no earlier state to read.
        if( b.getId() > 0 )
        {
            old = get( b.getId() );
        }
        else
        {
            old = null;
        }

        update( b );

        return old;
    }

    public B getAndDelete( int id ) throws BGException
    {
        // old is null when no row existed; the delete still runs.
        B old = get( id );
        delete( id );
        return old;
    }
}
