/*
 * Reads and writes one module's table of geographic codes, each a code string with a destination
 * id and start and end levels, and builds those codes into a prefix tree. The constructor derives
 * the code and destination table names from the module prefix and id; the other methods use them
 * with the shared connection. Single-code writes upsert by trying UPDATE and falling back to
 * INSERT, and most writes touch the modification time kept under zone_map_ plus the module id. The
 * three getRootCode variants share one tree-building loop over rows sorted by code. Caught errors
 * are printed, not thrown.
 */
package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class GeographicCodeManager
{
	/**
	 * Соединение с БД.
	 */
	private Connection con;

	/**
	 * id модуля.
	 */
	private int mid;

	/**
	 * Имя таблицы.
	 */
	private String tableName;

	/**
	 * Имя таблицы со справочником направлений.
	 */
	private String destTableName;

	/**
	 * Конструктор менеджера
	 * @param con соединение с БД.
	 * @param mid id модуля.
	 */
	public GeographicCodeManager(Connection con, int mid)
	{
		// Both names are the prefix, a fixed stem and mid; for example, prefix p and mid 3 give
		// pgeographic_code_3 and pdest_3.
		String prefix = TableManager.getPrefix(con, mid);
		this.tableName = new StringBuilder(String.valueOf(prefix)).append( "geographic_code_").append( mid).toString();
		this.destTableName = new StringBuilder(String.valueOf(prefix)).append( "dest_").append( mid).toString();
		this.con = con;
		this.mid = mid;
	}

	/**
	 * Возвращает имя таблицы хранения кодов.
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Обновляет код.
	 * @param code код.
	 */
	public void updateCode( GeographicCode code)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;

	 		query = new StringBuilder("UPDATE ").append( tableName).append(" SET dest_id=?, start_level=?, end_level=? WHERE code=?").toString();
			ps = con.prepareStatement( query);
			ps.setInt( 1, code.getDestId());
			ps.setInt( 2, code.getStartLevel());
			ps.setInt( 3, code.getEndLevel());
			ps.setString( 4, code.getCode());

			// executeUpdate returns the number of rows changed; zero means no row has this code
			// yet, so it is inserted with the same values.
			if( ps.executeUpdate() == 0)
			{
				ps.close();
		 		query = new StringBuilder("INSERT INTO ").append( tableName).append(" (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)").toString();
				ps = con.prepareStatement( query);
				ps.setString( 1, code.getCode());
				ps.setInt( 2, code.getDestId());
				ps.setInt( 3, code.getStartLevel());
				ps.setInt( 4, code.getEndLevel());
				ps.executeUpdate();
				ps.close();
			}
			else
			{
				ps.close();
			}
	 		// Runs after either branch, so an update and an insert both mark the change.
	 		ServerUtils.changeLastModificationTime( con, new StringBuilder( "zone_map_").append( mid).toString());
		}
		catch( Exception e)
		{
			// Failures are only printed; the caller gets no sign that the code was not saved.
			e.printStackTrace();
		}
	}

	/**
	 * Обновляет код.
	 * @param code код.
	 * @param destTitle название направления.
	 */
	public void updateCode( String code, String destTitle)
	{
		// The title is turned into an id through DestManager.getCode, which inserts the title into
		// the destination table when its map holds no id for it.
		int destId = new DestManager(con, mid).getCode( destTitle);
		try
		{
			String query = null;
			PreparedStatement ps = null;

	 		// Only dest_id changes here; start and end levels keep their stored values, and a new
	 		// row gets only code and dest_id.
	 		query = new StringBuilder("UPDATE ").append( tableName).append(" SET dest_id=? WHERE code=?").toString();
			ps = con.prepareStatement( query);
			ps.setInt( 1, destId);
			ps.setString( 2, code);
			if( ps.executeUpdate() == 0)
			{
				ps.close();
		 		query = new StringBuilder("INSERT INTO ").append( tableName).append(" (code, dest_id) VALUES (?, ?)").toString();
				ps = con.prepareStatement( query);
				ps.setString( 1, code);
				ps.setInt( 2, destId);
				ps.executeUpdate();
				ps.close();
			}
			else
			{
				ps.close();
			}
	 		ServerUtils.changeLastModificationTime( con, new StringBuilder( "zone_map_").append( mid).toString());
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Удаляет код.
	 * @param code код.
	 */
	public void deleteCode( String code)
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			query = new StringBuilder("DELETE FROM ").append( tableName).append(" WHERE code=?").toString();
			ps = con.prepareStatement( query);
			ps.setString( 1, code);
			ps.executeUpdate();
			ps.close();
			ServerUtils.changeLastModificationTime( con, new StringBuilder( "zone_map_").append( mid).toString());
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Удаляет все коды номеров.
	 */
	public void deleteAllCodes()
	{
		try
		{
			String query = new StringBuilder("DELETE FROM ").append( tableName).toString();
			// Empties the whole table; unlike the single-code methods, it does not touch the
			// modification time.
			con.prepareStatement( query).executeUpdate();
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Возвращает коды в виде дерева.
	 * @param mapId id карты зон.
	 */
	public GeographicCode getRootCode( int mapId)
	{
		try
		{
			// Zone titles are fetched once and looked up by zone id for each row below.
			Map<Integer, String> zoneTitles = new ZoneManager(con, mid).getZoneTitles();
			String query = null;
			GeographicCode root = new GeographicCode();
			root.setCode( "");

			int level;
			GeographicCode parent;
			GeographicCode code;
			String lastCode;
			String currCode;
			// path[k] is the node at depth k on the chain from the root to the last added code;
			// path[0] is the root, whose empty code is a prefix of every code.
			GeographicCode[] path = new GeographicCode[20];

			// The second join picks this map's zone row for each code; a code with none gives a
			// null zone_id, which getInt reads as 0. ORDER BY code puts every prefix before the
			// codes that extend it, and the loop relies on that.
			query = new StringBuilder()
				.append("SELECT gc.code, gc.dest_id, dest.title, zone_id FROM ").append( tableName).append(" as gc ")
				.append("LEFT JOIN ").append( destTableName).append(" as dest ON dest.id=gc.dest_id")
				.append(" LEFT JOIN ").append( TableManager.getTable( con, mid, "zone_map_item_")).append(" as zone ON (zone.map_id=? AND zone.code=gc.code) ")
				.append("ORDER BY code").toString();

			PreparedStatement ps = con.prepareStatement( query);
			ps.setInt(1, mapId);

			lastCode = root.getCode();
			level = 0;
			path[level] = root;

			ResultSet rs = ps.executeQuery();
			while( rs.next())
			{
				currCode = rs.getString(1);
				code = new GeographicCode();
				code.setCode( currCode);
				code.setDestId( rs.getInt(2));
				code.setDest( rs.getString(3));
				int zoneId = rs.getInt(4);
				if( zoneId > 0)
				{
					code.setZoneId( zoneId);
					code.setZone( zoneTitles.get(zoneId));
				}

				// When the new code does not extend the last one, the loop climbs back up path
				// until it finds an ancestor whose code is a prefix; the empty root code stops it
				// at level 0. Example with 7, 78, 7812, 79: 79 fails against 7812, fails against
				// 78 at level 2 and matches 7 at level 1, so 79 becomes a child of 7.
				if( currCode.startsWith( lastCode) == false)
				{
					while( --level >= 0)
					{
						if( currCode.startsWith( path[level].getCode()))
							break;
					}
				}

				parent = path[level];
				parent.addSubCode( code);

				// The new code becomes the deepest node, so the next row is first tested as its
				// child.
				level++;
				path[level] = code;

				lastCode = currCode;
			}
			rs.close();
			ps.close();

			return root;
		}
		catch( Exception e)
		{
			e.printStackTrace();
			// On any error the caller gets null rather than a partial tree.
			return null;
		}
	}

	/**
	 * Возвращает коды в виде дерева.
	 * @param destinationTitle признак наличия названия направления в объекте кода.
	 */
	public GeographicCode getRootCode( boolean destinationTitle)
	{
		// false yields the same tree without destination titles, from the no-argument variant.
		if( destinationTitle == false)
			return getRootCode();

		try
		{
			String query = null;
			GeographicCode root = new GeographicCode();
			root.setCode( "");

			int level;
			GeographicCode parent;
			GeographicCode code;
			String lastCode;
			String currCode;
			GeographicCode[] path = new GeographicCode[20];

			// Same prefix-tree walk as the map variant, with levels added and the destination
			// title from the LEFT JOIN, which leaves the title null when the destination is
			// missing.
			query = new StringBuilder("SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level, dest.title FROM ").append( tableName).append(" as gc ")
										.append("LEFT JOIN ").append( destTableName).append(" as dest ON dest.id=gc.dest_id")
										.append(" ORDER BY code").toString();

			PreparedStatement ps = con.prepareStatement( query);

			lastCode = root.getCode();
			level = 0;
			path[level] = root;

			ResultSet rs = ps.executeQuery();
			while( rs.next())
			{
				currCode = rs.getString(1);
				code = new GeographicCode();
				code.setCode( currCode);
				code.setDestId( rs.getInt(2));
				code.setStartLevel( rs.getInt(3));
				code.setEndLevel( rs.getInt(4));
				code.setDest( rs.getString(5));

				if( currCode.startsWith( lastCode) == false)
				{
					while( --level >= 0)
					{
						if( currCode.startsWith( path[level].getCode()))
							break;
					}
				}

				parent = path[level];
				parent.addSubCode( code);

				level++;
				path[level] = code;

				lastCode = currCode;
			}
			rs.close();
			ps.close();

			return root;
		}
		catch( Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Возвращает коды в виде дерева.
	 */
	public GeographicCode getRootCode()
	{
		try
		{
			String query = null;
			GeographicCode root = new GeographicCode();
			root.setCode( "");

			int level;
			GeographicCode parent;
			GeographicCode code;
			String lastCode;
			String currCode;
			GeographicCode[] path = new GeographicCode[20];

			// Reads only the code table, so nodes carry dest ids and levels but no titles; the
			// loop below builds the tree as in the other two variants.
			query = new StringBuilder("SELECT code, dest_id, start_level, end_level FROM ").append( tableName).append(" ORDER BY code").toString();

			PreparedStatement ps = con.prepareStatement( query);

			lastCode = root.getCode();
			level = 0;
			path[level] = root;

			ResultSet rs = ps.executeQuery();
			while( rs.next())
			{
				currCode = rs.getString(1);
				code = new GeographicCode();
				code.setCode( currCode);
				code.setDestId( rs.getInt(2));
				code.setStartLevel( rs.getInt(3));
				code.setEndLevel( rs.getInt(4));

				if( currCode.startsWith( lastCode) == false)
				{
					while( --level >= 0)
					{
						if( currCode.startsWith( path[level].getCode()))
							break;
					}
				}

				parent = path[level];
				parent.addSubCode( code);

				level++;
				path[level] = code;

				lastCode = currCode;
			}
			rs.close();
			ps.close();

			return root;
		}
		catch( Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Загрузка кодов из файла с данными
	 * @param data данные.
	 * @param addNew признак добавления новых кодов.
	 * @param updateExist признак обновления имеющихся кодов.
	 */
	public void loadFromFile(String data, boolean addNew, boolean updateExist)
	{
		try
		{
			// Loading the destination map up front lets getCode resolve known titles without a
			// query and insert only new ones.
			DestManager du = new DestManager(con, mid);
			du.load();

			String query = null;
			PreparedStatement psInsert;
			PreparedStatement psUpdate;
			StringTokenizer st;
			String line;
			String[] code_dest;
			String code;

			query = new StringBuilder("INSERT INTO ").append( tableName).append(" (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)").toString();
			psInsert = con.prepareStatement( query);

			query = new StringBuilder("UPDATE ").append( tableName).append(" SET dest_id=?, start_level=?, end_level=? WHERE code=?").toString();
			psUpdate = con.prepareStatement( query);

	 		// One record per line. Fields are split on a tab together with any non-tab whitespace
	 		// around it, so a line of 7812, a space, a tab, a space, City, a tab, 1, a tab and 3
	 		// yields 7812, City, 1 and 3.
	 		st = new StringTokenizer( data, "\n");
	 		boolean needInsert;
	 		int destCode;
	 		String destTitle;
	 		int startLevel;
	 		int endLevel;

	 		while( st.hasMoreTokens())
	 		{
	 			line = st.nextToken();
	 			code_dest = line.split("[^\\S\t]*\t[^\\S\t]*");

	 			code = code_dest[0];
				// Only lines whose first field gives a value above zero from Utils.parseLong are
				// stored; others are skipped.
				if( Utils.parseLong( code) > 0)
				{
	 				destCode = 0;
	 				destTitle = null;
					startLevel = 0;
					endLevel = 0;
					// Absent fields keep their defaults: no title gives dest id 0, and no levels
					// give 0.
					if( code_dest.length > 1)
		 				destTitle = code_dest[1].trim();
					if( code_dest.length > 2)
						startLevel = Utils.parseInt( code_dest[2].trim());
					if( code_dest.length > 3)
						endLevel = Utils.parseInt( code_dest[3].trim());

	 				if( Utils.notBlankString( destTitle))
	 					destCode = du.getCode( destTitle);

	 				needInsert = true;

	 				// With updateExist an existing row is overwritten, and needInsert stays true
	 				// only if no row had this code; without it every line is a candidate for
	 				// insert. With both flags false nothing is written.
	 				if( updateExist)
	 				{
	 					psUpdate.setInt( 1, destCode);
	 					psUpdate.setInt( 2, startLevel);
	 					psUpdate.setInt( 3, endLevel);
	 					psUpdate.setString( 4, code);
	 					needInsert = psUpdate.executeUpdate() == 0;
	 				}

	 				if( addNew && needInsert)
	 				{
	 					psInsert.setString( 1, code);
	 					psInsert.setInt( 2, destCode);
	 					psInsert.setInt( 3, startLevel);
	 					psInsert.setInt( 4, endLevel);
	 					// Errors from a single insert are dropped, so one failing line does not
	 					// stop the rest of the import.
	 					try
	 					{
 							psInsert.executeUpdate();	
	 					}
	 					catch( Exception e)
	 					{
	 					}
	 				}
				}
	 		}
	 		// The modification time is touched once, after all lines.
	 		ServerUtils.changeLastModificationTime( con, new StringBuilder( "zone_map_").append( mid).toString());
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Экспорт кодов в файл.
	 * @param prefix необязательный параметр. префикс для выборки по маске, например : '7800'.
	 */
	public String exportToFile( String prefix)
	{
		// The builder is presized for a large table; on an error the rows read so far are still
		// returned.
		StringBuilder result = new StringBuilder( 20000000);
		try
		{
			String query = null;

			DestManager du = new DestManager(con, mid);

			query = new StringBuilder("SELECT g_code.code, dest.title, g_code.start_level, g_code.end_level FROM ").append( tableName).append( " AS g_code ")
					.append(" LEFT JOIN ").append( du.getTableName()).append( " dest ON g_code.dest_id=dest.id").toString();
			boolean byPrefix = Utils.notBlankString( prefix);
			if( byPrefix)
			{
				// With prefix 7800 the query matches 78001 and 7800123 but not 7800 itself,
				// because of the second condition.
				query = new StringBuilder( query)
									.append(" WHERE g_code.code LIKE ?")
									.append(" AND g_code.code!=? ").toString();
			}
			query = new StringBuilder( query).append(" ORDER BY g_code.code").toString();

			PreparedStatement ps = con.prepareStatement( query);
			if( byPrefix)
			{
				ps.setString( 1, prefix + "%");
				ps.setString( 2, prefix);
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next())
			{
				// Columns are tab-separated in the order loadFromFile reads them. A missing
				// destination is written as an empty field.
				result.append( rs.getString( 1)).append( "\t"); 
				result.append( rs.getString( 2) != null ? rs.getString( 2) : "").append( "\t"); 
				result.append( rs.getString( 3)).append( "\t"); 
				result.append( rs.getString( 4)).append( "\n"); 
			}

			rs.close();
			ps.close();
		}
		catch( Exception e)
		{
			e.printStackTrace();
		}

		return result.toString();
	}

	/**
	 * Возвращает список геокодов
	 */
	public List<GeographicCode> getGeographicCodeList()
	{
		List<GeographicCode> result = new ArrayList<GeographicCode>( 10000);

		try
		{
			PreparedStatement ps = null;
			String query = null;
			ResultSet rs = null;

			// Flat list in code order, with the destination title null when the dest row is
			// missing.
			query = new StringBuilder("SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level, dest.title FROM ").append( tableName).append(" AS gc ")
										.append("LEFT JOIN ").append( destTableName).append(" as dest ON dest.id=gc.dest_id")
										.append(" ORDER BY gc.code").toString();
			ps = con.prepareStatement( query);
			rs = ps.executeQuery();
			while( rs.next())
			{
				GeographicCode code = new GeographicCode();
				code.setCode(rs.getString(1));
				code.setDestId(rs.getInt(2));
				code.setDest(rs.getString(5));
				code.setStartLevel(rs.getInt(3));
				code.setEndLevel(rs.getInt(4));
				result.add(code);
			}
			rs.close();
			ps.close();
		}
		catch (SQLException e)
		{
			// Only SQLException is caught here; the list holds whatever was read before the
			// failure.
			e.printStackTrace();
		}
		
		return result;
	}
}
