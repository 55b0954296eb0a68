package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Менеджер справочника направлений.
 * 
 */
public class DestManager
{
	/**
	 * Соединение с БД.
	 */
	private Connection con;

	/**
	 * Имя таблицы.
	 */
	private String tableName;

	/**
	 * Загруженные значения: название -> id.
	 */
	private Map<String,Integer> values;

	/**
	 * Конструктор менеджера.
	 * @param con Соединение с БД.
	 * @param mid id модуля.
	 */
	public DestManager(Connection con, int mid)
	{
		// Capacity is set ahead for a large directory, to avoid rehashing while load() runs.
		values = new HashMap<String, Integer>( 20000);
		this.con = con;
		// The table name can be null; then insertValue adds nothing and returns 0.
		tableName = TableManager.getTable( con, mid, "dest_");
	}

	/**
	 * Возвращает имя таблицы.
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Загрузка данных справочника.
	 */
	public void load()
	{
		// Errors are only printed. After a failure the cache is partly filled or empty, and later
		// lookups fall back to inserts.
		try
		{
			String query = new StringBuilder("SELECT id, title FROM ").append( tableName).toString();
			PreparedStatement ps = con.prepareStatement( query);
			ResultSet rs = ps.executeQuery();
			while( rs.next())
			{
				// Titles are the keys, so if two rows have the same title, the id read last is
				// kept.
				values.put(rs.getString(2), rs.getInt(1));
			}
			rs.close();
			ps.close();
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Возвращает id значения. В случае если такое значение отсутствует, будет добавлено в БД.
	 * @param value название значения.
	 * @return id значения.
	 */
	public int getCode(String value)
	{
		// Lookup is by exact title, so titles that differ only in case or spacing get separate
		// rows.
		Integer result = values.get( value);
		if( result == null)
		{
			result = insertValue(value);
		}

		// Returns 0 when the insert fails or there is no table, so callers store dest_id 0.
		return result;
	}

	/**
	 * Вставка новоего значения в таблицу.
	 * @param value Название значения.
	 * @return id нового значения.
	 */
	private int insertValue( String value)
	{
		int result = 0;
		if( tableName != null)
		{
			try
			{
				String query = new StringBuilder("INSERT INTO ").append(tableName).append(" (title) VALUES (?)").toString();
				PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS);
				ps.setString(1, value);
				ps.executeUpdate();
				result = ServerUtils.lastInsertId( ps);
				ps.close();
				// The new id is cached so that repeated titles in one import insert only one row.
				values.put( value, result);
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}
}
