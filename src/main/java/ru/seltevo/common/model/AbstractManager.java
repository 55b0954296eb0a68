package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Базовый класс менеджеров. Предназначен для переиспользования кода.
 */
@Deprecated
public abstract class AbstractManager<B>
extends AbstractDao<B>
{
    public AbstractManager( Connection con, int mid, String tableName )
    {
        super( con, mid, tableName );
    }

    public AbstractManager( Connection con, int mid, String tableName, Date date )
    {
        super( con, mid, tableName, date );
    }

    /**
     * Чтение записи по идентификатору.
     * @param id идентификатор
     * @return запись или null, если не существует
     */
    @Deprecated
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
}
