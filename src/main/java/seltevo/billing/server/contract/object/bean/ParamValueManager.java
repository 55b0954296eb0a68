/*
 * Reads, writes, copies and deletes per-object parameter values kept in five tables, one per value
 * type (text, date, list, address, flag), each keyed by object_id and param_id. updateParamValue
 * picks the writer by the value's runtime type. Each writer counts the existing rows, then either
 * updates or inserts. The update matches only when the stored value differs, so the affected-row
 * count shows a real change. When it does, and the parameter's history flag (cached in a shared
 * static map) is on, a row is added to the table's "_log" twin, which getParameterHistory and
 * clearParameterHistory later read and delete. Most methods catch and print exceptions, so a
 * failed query yields null, 0 or an empty result instead of an error.
 */
package seltevo.billing.server.contract.object.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ParameterHistoryEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Класс для получения и сохранения значений параметров объектов.
 */
public class ParamValueManager
{
	/**
	 * Cache from object_param id to its history flag, shared by every instance;
	 * checkParameterHistoryLogging fills it lazily, and resetParametersHistoryMap swaps in an
	 * empty map.
	 */
	private static volatile HashMap<Integer, Boolean> PARAMETERS_HISTORY = new HashMap<>();

	/**
	 * Every query runs on this connection; the class closes its statements but never commits,
	 * rolls back or closes the connection.
	 */
	private Connection con;

	/**
	 * Each value type has its own table; the history methods append "_log" to these names to reach
	 * the matching log table.
	 */
	private static final String PARAM_PREF = "object_param";
	private static final String TEXT_VALUE_TABLE = PARAM_PREF + "_value_text";
	private static final String DATE_VALUE_TABLE = PARAM_PREF + "_value_date";
	private static final String LIST_VALUE_TABLE = PARAM_PREF + "_value_list";
	private static final String ADDRESS_VALUE_TABLE = PARAM_PREF + "_value_address";
	private static final String FLAG_VALUE_TABLE = PARAM_PREF + "_value_flag";

	public ParamValueManager(Connection con)
	{
		this.con = con;
	}

	// Удаление всех значений параметров объекта
	public void deleteActivityParamValues(int objectId)
	{
		// Each table is cleared in its own try block, so a failure on one table is printed and the
		// remaining tables are still cleared.
		deleteValuesFromTable(objectId, TEXT_VALUE_TABLE);
		deleteValuesFromTable(objectId, DATE_VALUE_TABLE);
		deleteValuesFromTable(objectId, LIST_VALUE_TABLE);
		deleteValuesFromTable(objectId, ADDRESS_VALUE_TABLE);
		deleteValuesFromTable(objectId, FLAG_VALUE_TABLE);
	}

	// Копирование значений параметров из одного объекта в другой
	public void copyObjectParams(int fromObject, int toObject)
	{
		try
		{
			// One try covers all five copies, so an exception stops the later tables while earlier
			// copies stay; rows already held by toObject are not removed first, so copied rows are
			// added alongside them.
			copyParams(TEXT_VALUE_TABLE, "param_id, value", fromObject, toObject);
			copyParams(DATE_VALUE_TABLE, "param_id, value", fromObject, toObject);
			copyParams(LIST_VALUE_TABLE, "param_id, value", fromObject, toObject);
			// format_key is not in this column list, so it is not carried over to the copied
			// address rows.
			copyParams(ADDRESS_VALUE_TABLE, "param_id, hid, flat, room, pod, floor, address, comment", fromObject, toObject);
			copyParams(FLAG_VALUE_TABLE, "param_id, value", fromObject, toObject);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Вспомогательный метод копирования параметров в таблице tableName
	// из одного объекта в другой
	private void copyParams(String tableName, String columns, int fromObject, int toObject) throws SQLException
	{
		// Same table on both sides: for the text table this gives "INSERT INTO
		// object_param_value_text (object_id, param_id, value) SELECT ?, param_id, value FROM
		// object_param_value_text WHERE object_id=?", where the first placeholder is the target
		// and the second the source.
		String query = new StringBuilder("INSERT INTO ").append(tableName).append(" (object_id, ").append(columns).append(") SELECT ?, ").append(columns).append(" FROM ").append(tableName)
				.append(" WHERE object_id=?").toString();

		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, toObject);
		ps.setInt(2, fromObject);

		ps.executeUpdate();
		ps.close();
	}

	// Метод удаления параметров из таблицы tableName
	private void deleteValuesFromTable(int objectId, String tableName)
	{
		try
		{
			String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE object_id=?").toString();
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, objectId);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Метод получения параметра типа  - адрес - хранимого в БД
	public AddressParamValue getAddressParamValue(int objectId, int paramId)
	{
		// Stays null when no row matches or the query fails, so callers cannot tell those cases
		// apart.
		AddressParamValue result = null;
		try
		{
			String query = "SELECT * FROM " + ADDRESS_VALUE_TABLE + "" + " WHERE object_id=? AND param_id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, objectId);
			ps.setInt(2, paramId);

			ResultSet rs = ps.executeQuery();
			// Only the first matching row is mapped if several exist.
			if (rs.next())
			{
				result = getAddressParam(rs);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fills the page's list with address values of paramId whose hid is 0, setting only address,
	 * comment, object id and param id. SQL_CALC_FOUND_ROWS makes MySQL count all matches ignoring
	 * the limit from page.sqlLimit(), and that total goes to the page as its record count. Unlike
	 * the getters, failures are rethrown wrapped in BGException.
	 */
	public void searchCustomAddressParams(SearchResult<AddressParamValue> searchResult, int paramId) throws BGException
	{
	    Page page = searchResult.getPage();
	    List<AddressParamValue> result = searchResult.getList();
		try
		{			
			String query = new StringBuilder("SELECT SQL_CALC_FOUND_ROWS * FROM ").append(ADDRESS_VALUE_TABLE).append(" WHERE param_id=").append(paramId). append(" AND hid=0").append(page.sqlLimit()).toString();

			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(query);

			while (rs.next())
			{
				AddressParamValue apv =new AddressParamValue();
				apv.setAddress(rs.getString("address"));
			    apv.setComment(rs.getString("comment"));
                apv.setObjectId(rs.getInt("object_id"));
                apv.setParamId(rs.getInt("param_id"));
				result.add(apv);
			}
			rs.close();
			st.close();

			// Must follow the SELECT on the same connection, since the found-rows count refers to
			// the last SQL_CALC_FOUND_ROWS query there.
			page.setRecordCount(ServerUtils.foundRows(con));
		}
		catch (Exception e)
		{
			throw new BGException(e);
		}
	}
	
	
	// Метод получения параметра типа  - Дата - хранимого в БД
	public DateParamValue getDateParamValue(int objectId, int paramId)
	{
		// Same lookup pattern as getAddressParamValue: first matching row mapped, null on no row
		// or error.
		DateParamValue result = null;
		try
		{
			String query = "SELECT * FROM " + DATE_VALUE_TABLE + "" + " WHERE object_id=? AND param_id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, objectId);
			ps.setInt(2, paramId);

			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = getDateParam(rs);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	// Метод получения параметра типа  - Выпадающий список - хранимого в БД
	public ListParamValue getListParamValue(int objectId, int paramId)
	{
		// Returns null if the object has no row for this parameter; a stored 0 comes back as a
		// ListParamValue with value 0.
		ListParamValue result = null;
		try
		{
			String query = "SELECT * FROM " + LIST_VALUE_TABLE + "" + " WHERE object_id=? AND param_id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, objectId);
			ps.setInt(2, paramId);

			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = getListParam(rs);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	// Метод получения параметра типа  - Текст - хранимого в БД
	public TextParamValue getTextParamValue(int objectId, int paramId)
	{
		TextParamValue result = null;
		try
		{
			String query = "SELECT * FROM " + TEXT_VALUE_TABLE + "" + " WHERE object_id=? AND param_id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, objectId);
			ps.setInt(2, paramId);

			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = getTextParam(rs);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	// Метод получения параметра типа  - Флаг - хранимого в БД
	public FlagParamValue getFlagParamValue(int objectId, int paramId)
	{
		FlagParamValue result = null;
		try
		{
			String query = "SELECT * FROM " + FLAG_VALUE_TABLE + "" + " WHERE object_id=? AND param_id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, objectId);
			ps.setInt(2, paramId);

			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = getFlagParam(rs);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Text, date and flag values are always upserted. An empty address or a list value of 0
	 * instead deletes the stored row, and writes a log entry only if a row was actually removed;
	 * that path does not consult the history flag. An object of any other ParamValue subtype skips
	 * straight to the title step.
	 */
	public void updateParamValue(ParamValue value, int userId) throws BGMessageException
	{
		if (value instanceof TextParamValue)
		{
			updateTextParam((TextParamValue) value, userId);
		}
		else if (value instanceof AddressParamValue)
		{
			if (((AddressParamValue) value).getAddress().length() > 0)
			{
				updateAddressParam((AddressParamValue) value, userId);
			}
			else if (deleteParamValue(value, ADDRESS_VALUE_TABLE) > 0)
			{
				AddressParamValue param = (AddressParamValue) value;
				param.setAddress("");
				updateAddressParamLog(param, userId);
			}
		}
		else if (value instanceof DateParamValue)
		{
			updateDateParam((DateParamValue) value, userId);
		}
		else if (value instanceof ListParamValue)
		{
			// 0 is the "no selection" value, so it removes the stored row instead of saving 0.
			if (((ListParamValue) value).getValue() != 0)
			{
				updateListParam((ListParamValue) value, userId);
			}
			else if (deleteParamValue(value, LIST_VALUE_TABLE) > 0)
			{
				// Logs the cleared value 0; updateListParamLog then finds no title for id 0 in
				// most cases and records an empty title.
				updateListParamLog((ListParamValue) value, userId);
			}
		}
		else if (value instanceof FlagParamValue)
			updateFlagParam((FlagParamValue) value, userId);

		// После сохранения параметра пересохраняем титул объекта по макросу
		ObjectManager objectManager = new ObjectManager(con);
		// Runs after every call, whether or not any row changed, so the object's title is
		// recomputed from its current parameter values.
		ContractObject object = objectManager.getObject(value.getObjectId());
		objectManager.saveTitleByMacros(object);
	}

	/**
	 * Upsert for a text value: count the rows for (object, param), then UPDATE if any exist, else
	 * INSERT. The UPDATE adds NOT(value<=>?) with MySQL's null-safe equality, so an unchanged
	 * value affects 0 rows. For example, stored "abc" and new "abc" give changeRows 0 and no log,
	 * while new "abd" gives 1 and a log row when history is on.
	 */
	private void updateTextParam(TextParamValue value, int userId)
	{
		// Количество изменённых строк; запись в лог только при фактическом изменении
		int changeRows = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			int index = 1;
			int foundRows = 0;

			// Count records with paramId
			ps = con.prepareStatement("SELECT count(*) FROM " + TEXT_VALUE_TABLE + " WHERE object_id=? AND param_id=? ");
			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());
			rs = ps.executeQuery();
			// count(*) yields exactly one row, so the loop just reads that single number.
			while (rs.next())
				foundRows = rs.getInt(1);
			rs.close();
			ps.close();
			index = 1;

			if (foundRows > 0)
			{
				ps = con.prepareStatement("UPDATE " + TEXT_VALUE_TABLE + " SET value=? WHERE object_id=? AND param_id=? AND NOT(value<=>?)  ");
				ps.setString(index++, value.getValue());
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				ps.setString(index++, value.getValue());
				changeRows = ps.executeUpdate();
			}
			else
			{
				ps.close();
				ps = con.prepareStatement("INSERT INTO " + TEXT_VALUE_TABLE + " (object_id, param_id, value) VALUES (?, ?, ?)");
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				ps.setString(index++, value.getValue());

				changeRows = ps.executeUpdate();
			}
			ps.close();
			// The history check comes second, so the cached flag is consulted only after a real
			// insert or change.
			if (changeRows > 0 && this.checkParameterHistoryLogging(value.getParamId())) {
				updateTextParamLog(value, userId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same count-then-update-or-insert flow as updateTextParam, binding the flag with setBoolean
	 * both as the new value and in the null-safe comparison.
	 */
	private void updateFlagParam(FlagParamValue value, int userId)
	{
		// Количество изменённых строк; запись в лог только при фактическом изменении
		int changeRows = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			int index = 1;
			int foundRows = 0;

			//Count records with paramId
			ps = con.prepareStatement("SELECT count(*) FROM " + FLAG_VALUE_TABLE + " WHERE object_id=? AND param_id=?");

			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());

			rs = ps.executeQuery();
			while (rs.next())
				foundRows = rs.getInt(1);

			rs.close();
			ps.close();
			index = 1;

			if (foundRows > 0)
			{
				ps = con.prepareStatement("UPDATE " + FLAG_VALUE_TABLE + " SET value=? WHERE object_id=? AND param_id=? AND NOT(value<=>?)");
				ps.setBoolean(index++, value.getValue());
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				ps.setBoolean(index++, value.getValue());
				changeRows = ps.executeUpdate();
			}
			else
			{
				ps.close();
				ps = con.prepareStatement("INSERT INTO " + FLAG_VALUE_TABLE + " (object_id, param_id, value) VALUES (?, ?, ?)");
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				ps.setBoolean(index++, value.getValue());

				changeRows = ps.executeUpdate();
			}
			ps.close();
			if (changeRows > 0 && this.checkParameterHistoryLogging(value.getParamId())) {
				updateFlagParamLog(value, userId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as updateTextParam for the list item id; updateParamValue routes value 0 to
	 * deletion instead, so this only stores non-zero ids.
	 */
	private void updateListParam(ListParamValue value, int userId)
	{
		// Количество изменённых строк; запись в лог только при фактическом изменении
		int changeRows = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			int index = 1;
			int foundRows = 0;

			// Count records with paramId
			ps = con.prepareStatement("SELECT count(*) FROM " + LIST_VALUE_TABLE + " WHERE object_id=? AND param_id=? ");
			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());

			rs = ps.executeQuery();
			while (rs.next())
				foundRows = rs.getInt(1);

			rs.close();
			ps.close();
			index = 1;

			if (foundRows > 0)
			{
				String query = new StringBuilder("UPDATE ").append(LIST_VALUE_TABLE).append(" SET value=? WHERE object_id=? AND param_id=? AND NOT(value<=>?) ").toString();

				ps = con.prepareStatement(query);
				ps.setInt(index++, value.getValue());
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				ps.setInt(index++, value.getValue());

				changeRows = ps.executeUpdate();
			}
			else
			{
				ps.close();
				String query = new StringBuilder("INSERT INTO ").append(LIST_VALUE_TABLE).append(" (object_id, param_id, value) VALUES (?, ?, ?)").toString();
				ps = con.prepareStatement(query);
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				ps.setInt(index++, value.getValue());

				changeRows = ps.executeUpdate();
			}
			ps.close();
			if (changeRows > 0 && this.checkParameterHistoryLogging(value.getParamId())) {
				updateListParamLog(value, userId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Upsert of all eight address fields; the UPDATE matches only when at least one of them
	 * differs under null-safe comparison.
	 */
	private void updateAddressParam(AddressParamValue value, int userId)
	{
		try
		{
			PreparedStatement ps = null;
			ResultSet rs = null;
			int foundRows = 0;
			int changeRows = 0;
			//Count records with paramId
			ps = con.prepareStatement("SELECT count(*) FROM " + ADDRESS_VALUE_TABLE + " WHERE object_id=? AND param_id=?");
			ps.setInt(1, value.getObjectId());
			ps.setInt(2, value.getParamId());
			rs = ps.executeQuery();
			if (rs.next())
				foundRows = rs.getInt(1);
			ps.close();

			if (foundRows > 0)
			{
				// The UPDATE has eighteen placeholders: eight in SET, object and param in WHERE,
				// then the same eight again for the change test.
				String query = "UPDATE " + ADDRESS_VALUE_TABLE +
						" SET hid=?, flat=?, room=?, pod=?, floor=?, address=?, comment=?, format_key=?" +
						" WHERE object_id=? AND param_id=? AND NOT(hid<=>? AND flat<=>? AND room<=>? AND pod<=>? AND floor<=>? AND address<=>? AND comment<=>? AND format_key<=>?)";

				ps = con.prepareStatement(query);
				int index = 1;
				ps.setInt(1, value.getHouseId());
				{
					// setAddressPs returns the next free index: starting at 1 it binds 1 to 8 and
					// returns 9, so object id goes to 9, param id to 10, and the second call binds
					// 11 to 18.
					index = setAddressPs(value, ps, index);
					ps.setInt(index++, value.getObjectId());
					ps.setInt(index++, value.getParamId());
					setAddressPs(value, ps, index);
				}
				changeRows = ps.executeUpdate();
			}
			else
			{
				// Ten placeholders: object id at 1, param id at 2, then setAddressPs fills 3 to 10
				// in the column order listed here.
				String query = "INSERT INTO " + ADDRESS_VALUE_TABLE + " (object_id, param_id, hid, flat, room, pod, floor, address, comment, format_key)" +
						" VALUES  " + " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = con.prepareStatement(query);
				int index = 1;
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				{
					setAddressPs(value, ps, index);
				}

				changeRows = ps.executeUpdate();
			}
			ps.close();

			if (changeRows > 0 && this.checkParameterHistoryLogging(value.getParamId())) {
				updateAddressParamLog(value, userId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Binds the address fields in the fixed order hid, flat, room, pod, floor, address, comment,
	 * format_key, which every address query must list the same way. Returns the index after the
	 * last one bound, index + 8.
	 */
	private int setAddressPs(AddressParamValue value, PreparedStatement ps, int index) throws SQLException
	{
		ps.setInt(index++, value.getHouseId());
		ps.setString(index++, value.getFlat());
		ps.setString(index++, value.getRoom());
		ps.setInt(index++, value.getPod());
		ps.setInt(index++, value.getFloor());
		ps.setString(index++, value.getAddress());
		ps.setString(index++, value.getComment());
		ps.setString(index++, value.getFormatKey());
		return index;
	}

	/**
	 * Same flow as updateTextParam, with the Calendar converted to java.sql.Date by TimeUtils for
	 * both the new value and the null-safe comparison.
	 */
	private void updateDateParam(DateParamValue value, int userId)
	{
		// Количество изменённых строк; запись в лог только при фактическом изменении
		int changeRows = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			int index = 1;
			int foundRows = 0;
			//Count records with paramId

			ps = con.prepareStatement("SELECT count(*) FROM " + DATE_VALUE_TABLE + " WHERE object_id=? AND param_id=?");

			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());

			rs = ps.executeQuery();
			while (rs.next())
				foundRows = rs.getInt(1);

			rs.close();
			ps.close();

			if (foundRows > 0)
			{
				ps = con.prepareStatement("UPDATE " + DATE_VALUE_TABLE + " SET value=? WHERE object_id=? AND param_id=? AND NOT(value<=>?)");
				index = 1;
				ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(value.getValue()));
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(value.getValue()));
				changeRows = ps.executeUpdate();
			}
			else
			{

				ps = con.prepareStatement("INSERT INTO " + DATE_VALUE_TABLE + "(object_id, param_id, value) VALUES (?, ?, ?)");
				index = 1;
				ps.setInt(index++, value.getObjectId());
				ps.setInt(index++, value.getParamId());
				ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(value.getValue()));
				changeRows = ps.executeUpdate();
			}
			ps.close();
			if (changeRows > 0 && this.checkParameterHistoryLogging(value.getParamId())) {
				updateDateParamLog(value, userId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the row for the value's object and parameter and returns the number deleted, or 0
	 * when the delete fails; updateParamValue uses a positive result to decide whether to log.
	 */
	private int deleteParamValue(ParamValue value, String tableName) {
		int res = 0;
		try
		{
			String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE object_id=? AND param_id=?").toString();
			PreparedStatement ps = con.prepareStatement(query);

			ps.setInt(1, value.getObjectId());
			ps.setInt(2, value.getParamId());

			res = ps.executeUpdate();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Возвращает мап со значениями параметров объекта.
	 *
	 * @param objectId
	 *            объект
	 */
	public Map<Integer, ParamValue> getObjectParamMap(int objectId)
	{
		// The map is keyed by param id and filled table by table in this order, so a param id
		// present in two tables keeps the value from the later one. A failing table is printed and
		// skipped while the others still load.
		Map<Integer, ParamValue> result = new HashMap<>();

		loadParams(result, objectId, TEXT_VALUE_TABLE);
		loadParams(result, objectId, ADDRESS_VALUE_TABLE);
		loadParams(result, objectId, DATE_VALUE_TABLE);
		loadParams(result, objectId, LIST_VALUE_TABLE);
		loadParams(result, objectId, FLAG_VALUE_TABLE);
		return result;
	}

	private void loadParams(Map<Integer, ParamValue> params, int objectId, String tableName)
	{

		try
		{
			String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE object_id=?").toString();

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, objectId);

			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				ParamValue value = null;
				// The mapper is chosen by comparing tableName with the constants, so only these
				// five table names produce values.
				if (tableName.equals(TEXT_VALUE_TABLE))
					value = getTextParam(rs);
				else if (tableName.equals(ADDRESS_VALUE_TABLE))
					value = getAddressParam(rs);
				else if (tableName.equals(DATE_VALUE_TABLE))
					value = getDateParam(rs);
				else if (tableName.equals(LIST_VALUE_TABLE))
					value = getListParam(rs);
				else if (tableName.equals(FLAG_VALUE_TABLE))
					value = getFlagParam(rs);
				// put replaces any earlier entry for the same param id, including one from another
				// row of the same table.
				params.put(value.getParamId(), value);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each mapper reads by column name, so the tables must keep the columns object_id, param_id
	 * and value (or the address columns).
	 */
	private TextParamValue getTextParam(ResultSet rs) throws SQLException
	{
		TextParamValue value = new TextParamValue();
		value.setObjectId(rs.getInt("object_id"));
		value.setParamId(rs.getInt("param_id"));
		value.setValue(rs.getString("value"));
		return value;
	}

	private FlagParamValue getFlagParam(ResultSet rs) throws SQLException
	{
		FlagParamValue value = new FlagParamValue();
		value.setObjectId(rs.getInt("object_id"));
		value.setParamId(rs.getInt("param_id"));
		// JDBC getBoolean returns false for SQL NULL, so a null flag reads as unset.
		value.setValue(rs.getBoolean("value"));
		return value;
	}

	private AddressParamValue getAddressParam(ResultSet rs) throws SQLException
	{
		AddressParamValue value = new AddressParamValue();
		value.setObjectId(rs.getInt("object_id"));
		value.setParamId(rs.getInt("param_id"));
		value.setHouseId(rs.getInt("hid"));
		value.setFlat(rs.getString("flat"));
		value.setRoom(rs.getString("room"));
		value.setPod(rs.getInt("pod"));
		value.setFloor(rs.getInt("floor"));
		value.setAddress(rs.getString("address"));
		value.setComment(rs.getString("comment"));
		value.setFormatKey(rs.getString("format_key"));
		return value;
	}

	private DateParamValue getDateParam(ResultSet rs) throws SQLException
	{
		DateParamValue value = new DateParamValue();
		value.setObjectId(rs.getInt("object_id"));
		value.setParamId(rs.getInt("param_id"));
		value.setValue(TimeUtils.convertDateToCalendar(rs.getDate("value")));
		return value;
	}

	private ListParamValue getListParam(ResultSet rs) throws SQLException
	{
		ListParamValue value = new ListParamValue();
		value.setObjectId(rs.getInt("object_id"));
		value.setParamId(rs.getInt("param_id"));
		// JDBC getInt returns 0 for SQL NULL, the same value updateParamValue treats as a cleared
		// list.
		value.setValue(rs.getInt("value"));
		return value;
	}

	/**
	 * Changes to history flags in object_param are not seen by the cache until this replaces it
	 * with an empty map, which forces the next check to reload.
	 */
	public static  void resetParametersHistoryMap()
	{
		PARAMETERS_HISTORY = new HashMap<>();
	}

	/**
	 * On a cache hit it returns the stored flag. On a miss it reads every row of object_param,
	 * returns the flag for pid and merges all rows into the cache. Example: rows (5,true) and
	 * (7,false); the first check for 7 loads both and returns false, and a later check for 5
	 * returns true from the cache. An id missing from object_param, or a failed query, gives false
	 * and is not cached, so each check for it reloads the table.
	 */
	private boolean checkParameterHistoryLogging(int pid)
	{
		boolean result = false;
		if (PARAMETERS_HISTORY.containsKey(pid))
		{
			// Values come from getBoolean, so they are never null and unboxing cannot fail here.
			result = PARAMETERS_HISTORY.get(pid);
		}
		else
		{
			try
			{
				Map<Integer, Boolean> historyMap = new HashMap<>();
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT id, history FROM object_param");
				while (rs.next())
				{
					int id = rs.getInt(1);
					boolean has = rs.getBoolean(2);
					if (id == pid)
					{
						result = has;
					}
					historyMap.put(id, has);
				}
				rs.close();
				st.close();
				PARAMETERS_HISTORY.putAll(historyMap);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	* Сохраняет значение текстового параметра в лог
	* @param value
	* - контейнер со значением
	* @param userId
	* - идентификатор пользователя
	*/
	private void updateTextParamLog(TextParamValue value, int userId) {
		try {
			int index = 1;
			String query = null;
			PreparedStatement ps = null;
			// MySQL INSERT ... SET form; dt_change takes the database server's now(), not the
			// application clock.
			query = "INSERT INTO " + TEXT_VALUE_TABLE + "_log SET object_id=?, param_id=?, value=?, dt_change=now(), user_id=?";
			ps = con.prepareStatement(query);
			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());
			ps.setString(index++, value.getValue());
			ps.setInt(index++, userId);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Сохраняет значение логического параметра в лог
	 * @param value
	 *            - контейнер со значением
	 * @param userId
	 *            - идентификатор пользователя
	 */
	private void updateFlagParamLog(FlagParamValue value, int userId) {
		try {
			int index = 1;
			String query = null;
			PreparedStatement ps = null;
			// Logs the flag as stored, same shape as the text log row.
			query = "INSERT INTO " + FLAG_VALUE_TABLE + "_log SET object_id=?, param_id=?, value=?, dt_change=now(), user_id=?";
			ps = con.prepareStatement(query);
			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());
			ps.setBoolean(index++, value.getValue());
			ps.setInt(index++, userId);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Сохраняет значение списочного параметра в лог
	 * @param value
	 *            - контейнер со значением
	 * @param userId
	 *            - идентификатор пользователя
	 */
	private void updateListParamLog(ListParamValue value, int userId) {
		try {
			int index = 1;
			String query = null;
			PreparedStatement ps = null;
			// The list item's title is looked up in object_list_value and copied into the log row;
			// it stays empty when no item has that id.
			String title = "";
			if (value != null)
			{
				query = "SELECT title FROM object_list_value WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setInt(1, value.getValue());
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					title = rs.getString(1);
				rs.close();
				ps.close();
			}
			// Stores both the item id and its title, which getValueSelect later joins as "[id=...]
			// title".
			query = "INSERT INTO " + LIST_VALUE_TABLE + "_log SET object_id=?, param_id=?, value=?, title =? ,dt_change=now(), user_id=?";
			ps = con.prepareStatement(query);
			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());
			ps.setInt(index++, value.getValue());
			ps.setString(index++, title);
			ps.setInt(index++, userId);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Сохраняет значение параметра даты в лог
	 * @param value
	 *            - контейнер со значением
	 * @param userId
	 *            - идентификатор пользователя
	 */
	private void updateDateParamLog(DateParamValue value, int userId) {
		try {
			int index = 1;
			String query = null;
			PreparedStatement ps = null;
			// The date goes through the same Calendar-to-SQL conversion as updateDateParam.
			query = "INSERT INTO " + DATE_VALUE_TABLE + "_log SET object_id=?, param_id=?, value=?, dt_change=now(), user_id=?";
			ps = con.prepareStatement(query);
			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());
			ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(value.getValue()));
			ps.setInt(index++, userId);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Сохраняет значение параметра адреса в лог
	 * @param value
	 *            - контейнер со значением
	 * @param userId
	 *            - идентификатор пользователя
	 */
	private void updateAddressParamLog(AddressParamValue value, int userId) {
		try {
			int index = 1;
			String query = null;
			PreparedStatement ps = null;
			// Only the address text is logged, not hid, flat or the other fields; a null address
			// is stored as an empty string.
			query = "INSERT INTO " + ADDRESS_VALUE_TABLE + "_log SET object_id=?, param_id  =?, value =?, dt_change=now(), user_id=?";
			ps = con.prepareStatement(query);
			ps.setInt(index++, value.getObjectId());
			ps.setInt(index++, value.getParamId());
			ps.setString(index++, (value.getAddress() != null) ? value.getAddress() : "");
			ps.setInt(index++, userId);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * For list parameters the log value is shown as "[id=N] title": value 3 with title "Red" gives
	 * "[id=3] Red", and a null title gives "[id=3] ". Other types select the raw value column.
	 */
	private String getValueSelect(int parameterType) {
		String title = "value";

		if (parameterType == ObjectParam.TYPE_LIST)
			title = "concat( '[id=', CAST(log.value AS CHAR), '] ', IF(ISNULL(log.title),'',log.title) ) as value";

		return title;
	}

	/**
	 * Maps a parameter type to its value table; an unrecognized type falls back to the text table.
	 */
	private String getTableName(int parameterTypeId)
	{
		switch (parameterTypeId)
		{
			case ObjectParam.TYPE_TEXT:
				return TEXT_VALUE_TABLE;
			case ObjectParam.TYPE_LIST:
				return LIST_VALUE_TABLE;
			case ObjectParam.TYPE_DATE:
				return DATE_VALUE_TABLE;
			case ObjectParam.TYPE_ADDRESS:
				return ADDRESS_VALUE_TABLE;
			case ObjectParam.TYPE_FLAG:
				return FLAG_VALUE_TABLE;
		}

		return TEXT_VALUE_TABLE;
	}

	/**
	 * Lists the log entries for one object and parameter, oldest first by dt_change. The LEFT JOIN
	 * keeps entries whose user_id has no matching user, with a null user name. Every value is read
	 * as a string, and a failure returns whatever entries were collected before it.
	 */
	public List<ParameterHistoryEntry> getParameterHistory(int objectId, int paramId, int parameterTypeId)
	{
		List<ParameterHistoryEntry> result = new ArrayList<>();

		try
		{
			// The table comes from getTableName and the value expression from getValueSelect, so
			// both must use the same parameterTypeId for the "log.title" column to exist.
			String query = new StringBuilder("SELECT ").append(getValueSelect(parameterTypeId)).append(", log.dt_change, user.name ").append(" FROM ").append(getTableName(parameterTypeId))
					.append("_log AS log ").append(" LEFT JOIN user ON log.user_id=user.id ").append(" WHERE log.object_id=? AND log.param_id=? ").append(" ORDER BY log.dt_change").toString();

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, objectId);
			ps.setInt(2, paramId);

			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{
				ParameterHistoryEntry entry = new ParameterHistoryEntry();
				entry.setValue(rs.getString(1));
				entry.setDate(TimeUtils.convertTimestampToDate(rs.getTimestamp(2)));
				entry.setUser(rs.getString(3));
				result.add(entry);
			}
			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes every log entry for the object and parameter in the type's log table; unlike most
	 * methods here, it lets SQLException reach the caller.
	 */
	public void clearParameterHistory(int objectId, int paramId, int paramTypeId) throws SQLException {
		String sql = new StringBuilder("DELETE FROM ").append(getTableName(paramTypeId)).append("_log WHERE object_id=? AND param_id=?").toString();

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setInt(1, objectId);
		ps.setInt(2, paramId);

		ps.executeUpdate();
		ps.close();
	}
}
