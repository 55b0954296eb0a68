package ru.seltevo.bgbilling.kernel.base.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Per-mid counter kept in the sequential_ids table.
 */
public class  SequentialIdManager
{
	private Connection con;
	private String mid;
	/**
	 *
	 * @param con соединение с БД
	 * @param mid - Строка, необходимая для идентификации последовательности, чаще всего это класс менеджера, например ru.seltevo.bgzabbiz.bean.Node
	 */
	public SequentialIdManager(Connection con, String mid)
		{
		this.mid = mid;
		this.con = con;
		}

    /**
     *
     * @return - следующее значение последовательности из таблицы sequential_ids
     * @throws BGException
     */
    public long generateSequentialId() throws BGException
    	{
    	long id = 0;
    	PreparedStatement ps;

    	//синхронизация по классу
    	synchronized(SequentialIdManager.class)
    		{
    		try
    			{
	    		ps = con.prepareStatement("SELECT value FROM sequential_ids WHERE mid=?");
	    		ps.setString(1, mid);
	    		ResultSet rs = ps.executeQuery();
	    		if( rs.next() )
	    			{
	    			id = rs.getLong( 1 );
	    			}
	    		rs.close();
	    		ps.close();

	    		id++;

	    		// id > 1 means a row was found.
	    		if (id > 1)//счетчик уже есть - делаем update
	    			ps = con.prepareStatement("UPDATE sequential_ids SET value=value+1 WHERE mid=?");
	    		else//счетчика нет, делаем insert
	    			ps = con.prepareStatement("INSERT INTO sequential_ids SET value=1, mid=?");

	    		ps.setString(1, mid);
    			ps.executeUpdate();
    			ps.close();
    			}
    		catch( SQLException e )
    			{
    			throw new BGException("sql error", e);
    			}
    		}

		return id;
		}
	}
