/*
 * Reads and writes an address directory of countries, cities, areas, quarters, streets and houses,
 * plus per-record key/value settings in address_config and contract address rows in
 * contract_parameter_type_2, all through the one JDBC connection given to the constructor. The
 * single-row getters fill a fresh bean and return it whether or not a row matched, printing any
 * exception instead of throwing it. The search methods build MySQL SELECT statements with optional
 * joins, filters and a page limit, then append mapped rows to the list held by a SearchResult.
 * Mapping goes through private helpers that read alias-prefixed labels such as city.title. Nothing
 * here commits or closes the connection, so transaction scope belongs to the caller.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class AddressManager {
	/**
	 * Used for every statement in this class; the add methods also read the generated key back
	 * through it, so it must stay the same session between insert and lookup.
	 */
	private Connection con;
	/**
	 * Read only by updateAddress, which passes it to AddressUtils.getAddress when composing the
	 * stored full-address text.
	 */
	private DefaultServerSetup setup;

	/**
	 * These names serve both as SQL table names and as table_id values in address_config:
	 * deleteAddressParams compares against TABLE_ADDRESS_CITY and passes the area, street and
	 * quarter names as table ids.
	 */
	public static final String TABLE_ADDRESS_COUNTRY = "address_country";
	public static final String TABLE_ADDRESS_CITY = "address_city";
	public static final String TABLE_ADDRESS_AREA = "address_area";
	public static final String TABLE_ADDRESS_QUARTER = "address_quarter";
	public static final String TABLE_ADDRESS_STREET = "address_street";
	public static final String TABLE_ADDRESS_HOUSE = "address_house";

	public AddressManager(Connection connect, DefaultServerSetup set_up) {
		con = connect;
		setup = set_up;
	}

	/**
	 * Looks up one country by id. The loop copies each returned row, so with several matches the
	 * last one wins. With no match the object keeps AddressCountry's defaults. On an exception the
	 * trace is printed and the same object comes back, so a caller cannot tell a failed query from
	 * a missing row.
	 */
	public AddressCountry getCountry(int countryId) {
		AddressCountry addressCountry = new AddressCountry();

		try {
			String sql = "SELECT * FROM address_country WHERE id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, countryId);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				addressCountry.setId(rs.getInt("id"));
				addressCountry.setTitle(rs.getString("title"));
			}
			rs.close();
			ps.close();

			return addressCountry;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return addressCountry;
	}

	/**
	 * Same pattern as getCountry, also copying country_id so the caller can load the parent with
	 * getCountry.
	 */
	public AddressCity getCity(int cityId) {
		AddressCity addressCity = new AddressCity();

		try {
			String sql = "SELECT * FROM address_city WHERE id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, cityId);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				addressCity.setId(rs.getInt("id"));
				addressCity.setTitle(rs.getString("title"));
				addressCity.setCountryId(rs.getInt("country_id"));
			}
			rs.close();
			ps.close();

			return addressCity;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return addressCity;
	}

	/**
	 * Generic single-row lookup for any of the six address tables, mapping id, title and cityid
	 * into an AddressItem.
	 */
	public AddressItem getAddressItem(int itemId, String table) {
		AddressItem addressItem = new AddressItem();

		try {
			// Table names cannot be bound as statement parameters, so the name is matched against
			// the six constants before being joined into the SQL. Any other value returns the
			// empty item without a query.
			if (!isAddressTable(table)) {
				return addressItem;
			}
			String sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE id=?").toString();
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, itemId);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				addressItem.setId(rs.getInt("id"));
				addressItem.setTitle(rs.getString("title"));
				addressItem.setCityId(rs.getInt("cityid"));
			}
			rs.close();
			ps.close();

			return addressItem;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return addressItem;
	}

	/**
	 * Exact, case-sensitive comparison. A null argument fails every equals call, so it yields
	 * false.
	 */
	private static boolean isAddressTable(String table) {
		return TABLE_ADDRESS_COUNTRY.equals(table) || TABLE_ADDRESS_CITY.equals(table)
				|| TABLE_ADDRESS_AREA.equals(table) || TABLE_ADDRESS_QUARTER.equals(table)
				|| TABLE_ADDRESS_STREET.equals(table) || TABLE_ADDRESS_HOUSE.equals(table);
	}

	public AddressHouse getHouse(int houseId) {
		AddressHouse addressHouse = new AddressHouse();

		try {
			// A house row has no city column, so the street is joined to supply one. The LEFT JOIN
			// still returns a house whose street row is missing.
			String sql = "SELECT * FROM address_house AS house LEFT JOIN address_street AS street ON house.streetId=street.id   WHERE house.id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, houseId);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				// Both joined tables have an id column, and the alias-qualified labels pick the
				// house's own columns rather than the street's.
				addressHouse.setId(rs.getInt("house.id"));
				addressHouse.setAreaId(rs.getInt("house.areaid"));
				addressHouse.setComment(rs.getString("house.comment"));
				addressHouse.setFrac(rs.getString("house.frac"));
				addressHouse.setQuarterId(rs.getInt("house.quarterid"));
				addressHouse.setStreetId(rs.getInt("house.streetid"));
				addressHouse.setHouse(rs.getInt("house.house"));
				// When the join finds no street, the column is SQL NULL and getInt returns 0, so
				// the city id reads as 0.
				addressHouse.setCityId(rs.getInt("street.cityId"));
				addressHouse.setAmount(rs.getInt("house.amount"));
				// The JDBC date is converted back through TimeUtils, the reverse of the conversion
				// addHouse applies on insert.
				addressHouse.setDate(TimeUtils.convertSqlDateToDate(rs.getDate("house.dt")));
				addressHouse.setPodRange(rs.getString("house.pod_diapazon"));
				addressHouse.setBoxIndex(rs.getString("house.box_index"));
			}

			rs.close();
			ps.close();

			return addressHouse;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return addressHouse;
	}

	/**
	 * Collects every key/value setting stored for one record of one address table. If a key
	 * appears on two rows, the value read last replaces the earlier one. An empty map means either
	 * no settings or a failed query.
	 */
	public Map<String, String> getAddressParams(String tableId, int recordId) {
		Map<String, String> map = new HashMap<>();

		try {
			String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, tableId);
			ps.setInt(2, recordId);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				map.put(rs.getString("key"), rs.getString("value"));
			}
			rs.close();
			ps.close();

			return map;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Returns the value for one key, or null when no row matches or the query throws. With several
	 * matching rows, the last row's value is kept.
	 */
	public String getAddressParam(String tableId, int recordId, String key) {
		String result = null;

		try {
			// The column is written table-qualified because KEY is a reserved word in MySQL and
			// would not parse bare.
			String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, tableId);
			ps.setInt(2, recordId);
			ps.setString(3, key);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				result = rs.getString("value");
			}
			rs.close();
			ps.close();

			return result;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Replaces a setting by deleting every row for the table, record and key, then inserting one
	 * new row, so duplicates collapse to a single value. If the insert throws, the trace is
	 * printed and the delete stays in effect unless the caller's transaction is rolled back.
	 */
	public void updateAddressParams(String tableId, int recordId, String key, String value) {

		try {
			String sql = null;

			sql = "DELETE FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=? ";
			PreparedStatement psDelete = con.prepareStatement(sql);
			psDelete.setString(1, tableId);
			psDelete.setInt(2, recordId);
			psDelete.setString(3, key);
			psDelete.executeUpdate();
			psDelete.close();

			// MySQL's INSERT ... SET form. Its placeholder order is table_id, value, record_id,
			// key, and the bindings below follow that order, not the order of the method's
			// arguments.
			sql = "INSERT INTO address_config SET table_id=?, value=?, record_id=?, address_config.key=?";
			PreparedStatement psUpdate = con.prepareStatement(sql);
			psUpdate.setString(1, tableId);
			psUpdate.setString(2, value);
			psUpdate.setInt(3, recordId);
			psUpdate.setString(4, key);
			psUpdate.executeUpdate();
			psUpdate.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes all settings of a record. For a city it first removes the settings of every street,
	 * area and quarter that points at that city through cityid.
	 */
	public void deleteAddressParams(String tableId, int recordId) {
		try {
			String sql = null;

			List<Integer> streetIdList = new ArrayList<>();
			List<Integer> areaIdList = new ArrayList<>();
			List<Integer> quarterIdList = new ArrayList<>();

			// Only the city table cascades. For any other table id, only the record's own settings
			// are removed at the end.
			if (tableId.equals(TABLE_ADDRESS_CITY)) {

				sql = "SELECT * FROM address_street WHERE cityid=?";
				PreparedStatement streetPS = con.prepareStatement(sql);
				streetPS.setInt(1, recordId);
				ResultSet rs = streetPS.executeQuery();

				while (rs.next()) {
					streetIdList.add(rs.getInt("id"));
				}
				
				sql = "SELECT * FROM address_area WHERE cityid=?";
				PreparedStatement areaPS = con.prepareStatement(sql);
				areaPS.setInt(1, recordId);
				rs = areaPS.executeQuery();

				while (rs.next()) {
					areaIdList.add(rs.getInt("id"));
				}
				
				sql = "SELECT * FROM address_quarter WHERE cityid=?";
				PreparedStatement quarterPS = con.prepareStatement(sql);
				quarterPS.setInt(1, recordId);
				rs = quarterPS.executeQuery();

				while (rs.next()) {
					quarterIdList.add(rs.getInt("id"));
				}

				rs.close();
				streetPS.close();
				areaPS.close();
				quarterPS.close();
				
				// deleteExctraAddressParams splits its id argument on commas, so each joined list
				// must come out as comma-separated numbers. The size checks keep an empty list
				// from being passed at all.
				if (areaIdList.size() > 0) {
					deleteExctraAddressParams(TABLE_ADDRESS_AREA, Utils.toString(areaIdList, 0), null);
				}
				if (streetIdList.size() > 0) {
					deleteExctraAddressParams(TABLE_ADDRESS_STREET, Utils.toString(streetIdList, 0), null);
				}
				if (quarterIdList.size() > 0) {
					deleteExctraAddressParams(TABLE_ADDRESS_QUARTER, Utils.toString(quarterIdList, 0), null);
				}
			}

			// Runs for every table id after any cascade. For city 7 with streets 10 and 11 and no
			// areas or quarters, this deletes the street settings for 10 and 11, then the city
			// settings for 7.
			deleteExctraAddressParams(tableId, String.valueOf(recordId), null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes address_config rows for one table and a comma-separated list of record ids,
	 * optionally limited to one key.
	 */
	public void deleteExctraAddressParams(String tableId, String recordId, String key) {
		try {
			String sql = null;

			// For "12, 15" the parts are "12" and " 15", trimming gives ids 12 and 15, and the
			// placeholders become "?, ?". A non-numeric part, including an empty string, throws
			// NumberFormatException before any statement runs, so nothing is deleted.
			String[] parts = recordId.split(",");
			int[] ids = new int[parts.length];
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				ids[i] = Integer.parseInt(parts[i].trim());
				placeholders.append(i > 0 ? ", ?" : "?");
			}

			// With a null key, every key of the listed records is removed. With a key, the extra
			// condition is added ahead of the IN list.
			if (key == null) {
				sql = new StringBuilder("DELETE FROM address_config WHERE table_id=? AND record_id IN (").append(placeholders).append(")").toString();
			} else {
				sql = new StringBuilder("DELETE FROM address_config WHERE table_id=?  AND address_config.key=? AND record_id IN (").append(placeholders).append(")").toString();
			}

			PreparedStatement psDelete = con.prepareStatement(sql);
			// Binding follows placeholder order: table_id first, the key only when the SQL
			// contains it, then one slot per id.
			int idx = 1;
			psDelete.setString(idx++, tableId);
			if (key != null) {
				psDelete.setString(idx++, key);
			}
			for (int id : ids) {
				psDelete.setInt(idx++, id);
			}
			psDelete.executeUpdate();
			psDelete.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills searchResult's list with countries whose title matches the mask, sorted by title. A
	 * null searchResult does nothing.
	 */
	public void searchCountryList(SearchResult<AddressCountry> searchResult, String countryMask){
		if(searchResult != null) {

			Page page = searchResult.getPage();
			List<AddressCountry> list = searchResult.getList();

			try {
				int index = 1;
				ResultSet rs = null;
				PreparedStatement ps = null;
				StringBuilder query = null;

				query = new StringBuilder();
				// SQL_CALC_FOUND_ROWS makes MySQL record the row count before LIMIT for this
				// session. The page is handed the same connection after the rows are read.
				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ");
					query.append(TABLE_ADDRESS_COUNTRY);
					query.append(" AS country ");
				query.append(" WHERE true");

				// The mask is bound as given to LIKE, so any wildcards must come from the caller.
				// A null or empty mask adds no filter. The same test later decides whether the
				// parameter is bound, keeping the SQL and its bindings in step.
				if (countryMask != null && !countryMask.isEmpty()) {
					query.append(" AND country.title LIKE ?");
				}
				query.append(" ORDER BY country.title");
				if (page != null) {
					// Appended after ORDER BY so the limit cuts the sorted result. A null page
					// means no limit and no found-row processing.
					query.append(page.sqlLimit());
				}

				ps = con.prepareStatement(query.toString());

				if (countryMask != null && !countryMask.isEmpty()) {
					ps.setString(index++, countryMask);
				}

				rs = ps.executeQuery();

				while (rs.next()) {
					list.add(getAddressCountry(rs, "country."));
				}
				rs.close();

				if (page != null) {
					page.processFoundRows(con);
				}
				ps.close();


			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Like searchCountryList for cities, optionally restricted to one country and optionally
	 * joining each city's country.
	 */
	public void searchCityList(SearchResult<AddressCity> searchResult, int countryId, String cityMask, boolean loadCountryInfo){
		if(searchResult != null) {

			Page page = searchResult.getPage();
			List<AddressCity> list = searchResult.getList();

			try {
				int index = 1;
				ResultSet rs = null;
				PreparedStatement ps = null;
				StringBuilder query = null;

				query = new StringBuilder();
				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ");
					query.append(TABLE_ADDRESS_CITY);
					query.append(" AS city ");
					if (loadCountryInfo) {
						query.append(" LEFT JOIN ");
							query.append(TABLE_ADDRESS_COUNTRY);
							query.append(" AS country ON city.country_id=country.id");
					}
				query.append(" WHERE true");

				// A countryId of 0 or less means all countries. The int is appended directly into
				// the SQL, so this filter takes no parameter slot and the mask stays at index 1.
				if (countryId > 0) {
					query.append(" AND city.country_id=");
					query.append(countryId);
				}

				if (cityMask != null && !cityMask.isEmpty()) {
					query.append(" AND city.title LIKE ?");
				}
				query.append(" ORDER BY city.title");
				if (page != null) {
					query.append(page.sqlLimit());
				}

				ps = con.prepareStatement(query.toString());

				if (cityMask != null && !cityMask.isEmpty()) {
					ps.setString(index++, cityMask);
				}

				rs = ps.executeQuery();

				while (rs.next()) {
					AddressCity addressCity = getAddressCityData(rs, "city.");
					// The country labels exist only when the join was added, so the country is
					// mapped under the same flag.
					if (loadCountryInfo) {
						addressCity.setAddressCountry(getAddressCountry(rs, "country."));
					}
					list.add(addressCity);
				}
				rs.close();

				if (page != null) {
					page.processFoundRows(con);
				}
				ps.close();


			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Areas, quarters and streets share one column shape, so these three methods differ only in
	 * the table passed to searchItemList. The mask argument filters titles of that table.
	 */
	public void searchAreaList(SearchResult<AddressItem> searchResult, int cityId, String areaMask, boolean loadCountryInfo, boolean loadCityInfo){
		searchItemList(searchResult, TABLE_ADDRESS_AREA, cityId, areaMask, loadCountryInfo, loadCityInfo);
	}

	public void searchQuarterList(SearchResult<AddressItem> searchResult, int cityId, String areaMask, boolean loadCountryInfo, boolean loadCityInfo){
		searchItemList(searchResult, TABLE_ADDRESS_QUARTER, cityId, areaMask, loadCountryInfo, loadCityInfo);
	}

	public void searchStreetList(SearchResult<AddressItem> searchResult, int cityId, String areaMask, boolean loadCountryInfo, boolean loadCityInfo){
		searchItemList(searchResult, TABLE_ADDRESS_STREET, cityId, areaMask, loadCountryInfo, loadCityInfo);
	}

	/**
	 * Shared search over an area, quarter or street table aliased as item, with optional city and
	 * country joins.
	 */
	private void searchItemList(SearchResult<AddressItem> searchResult, String tableName, int cityId, String itemMask, boolean loadCountryInfo, boolean loadCityInfo){
		if(searchResult != null) {

			Page page = searchResult.getPage();
			List<AddressItem> list = searchResult.getList();

			try {
				int index = 1;
				ResultSet rs = null;
				PreparedStatement ps = null;
				StringBuilder query = null;

				query = new StringBuilder();
				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ");
					query.append(tableName);
					query.append(" AS item ");

					if(loadCityInfo) {

						query.append(" LEFT JOIN ");
							query.append(TABLE_ADDRESS_CITY);
							query.append(" AS city ON item.cityid=city.id");

							// The country join is nested inside the city one because it reads
							// city.country_id. loadCountryInfo therefore has no effect unless
							// loadCityInfo is set.
							if(loadCountryInfo) {
								query.append(" LEFT JOIN ");
									query.append(TABLE_ADDRESS_COUNTRY);
									query.append(" AS country ON city.country_id=country.id");
							}

					}
				query.append(" WHERE true");

				if (cityId > 0) {
					query.append(" AND item.cityid=");
					query.append(cityId);
				}

				if (itemMask != null && !itemMask.isEmpty()) {
					query.append(" AND item.title LIKE ?");
				}
				query.append(" ORDER BY item.title");
				if (page != null) {
					query.append(page.sqlLimit());
				}

				ps = con.prepareStatement(query.toString());

				if (itemMask != null && !itemMask.isEmpty()) {
					ps.setString(index++, itemMask);
				}

				rs = ps.executeQuery();

				while (rs.next()) {
					AddressItem addressItem = getAddressItemData(rs, "item.");
					// The mapper returns null when a label is missing from the result set, and
					// such rows are skipped.
					if(addressItem != null) {
						if (loadCityInfo) {
							AddressCity addressCity = getAddressCityData(rs, "city.");
							addressItem.setAddressCity(addressCity);

							if(loadCountryInfo) {
								addressCity.setAddressCountry(getAddressCountry(rs, "country."));
							}
						}
						list.add(addressItem);
					}
				}
				rs.close();

				if (page != null) {
					page.processFoundRows(con);
				}
				ps.close();


			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Searches houses by area, quarter, street and a combined number-and-fraction text. It can
	 * optionally attach the area, quarter and street items, and then each item's city and country.
	 */
	public void searchHouseList(SearchResult<AddressHouse> searchResult, int areaId, int quarterId, int streetId, String houseFrac, boolean loadInfo, boolean loadCityInfo, boolean loadCountryInfo){
		if(searchResult != null) {

			Page page = searchResult.getPage();
			List<AddressHouse> list = searchResult.getList();

			try {
				int index = 1;
				ResultSet rs = null;
				PreparedStatement ps = null;
				StringBuilder query = null;

				query = new StringBuilder();

				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ");
				query.append(TABLE_ADDRESS_HOUSE);
				query.append(" AS house ");

				if(loadInfo) {
					query.append(" LEFT JOIN ");
					query.append(TABLE_ADDRESS_AREA);
					query.append(" AS area ON area.id=house.areaid");

					query.append(" LEFT JOIN ");
					query.append(TABLE_ADDRESS_QUARTER);
					query.append(" AS quarter ON quarter.id=house.quarterid");

					query.append(" LEFT JOIN ");
					query.append(TABLE_ADDRESS_STREET);
					query.append(" AS street ON street.id=house.streetid");
				}
				query.append(" WHERE true");

				// Each id filter applies only when positive. They combine with AND, and the ints
				// go straight into the SQL, so frac is the only bound parameter.
				if (areaId > 0) {
					query.append(" AND house.areaid=");
					query.append(areaId);
				}

				if (quarterId > 0) {
					query.append(" AND house.quarterid=");
					query.append(quarterId);
				}

				if (streetId > 0) {
					query.append(" AND house.streetid=");
					query.append(streetId);
				}

				// The house number part of houseFrac is parsed with -1 as the default, and only a
				// result of 0 or more adds the house.house condition.
				int house = Utils.parseInt(AddressUtils.getHouse(houseFrac), -1);
				if(house > -1) {
					query.append(" AND house.house=");
					query.append(house);
				}

				// frac is tested with isEmpty, so AddressUtils.getHouseFrac must return a non-null
				// string. A non-empty value is bound to LIKE as returned.
				String frac = AddressUtils.getHouseFrac(houseFrac);

				if (!frac.isEmpty()) {
					query.append(" AND house.frac LIKE ?");
				}

				// Sorting by number and then by fraction keeps variants of the same number
				// together.
				query.append(" ORDER BY house.house, house.frac");
				if (page != null) {
					query.append(page.sqlLimit());
				}

				ps = con.prepareStatement(query.toString());

				if (!frac.isEmpty()) {
					ps.setString(index++, frac);
				}

				rs = ps.executeQuery();

				while (rs.next()) {
					AddressHouse addressHouse = getAddressHouseData(rs, "house.");
					if(addressHouse != null) {
						if (loadInfo) {
							addressHouse.setAddressArea(getAddressItemData(rs, "area."));
							addressHouse.setAddressQuarter(getAddressItemData(rs, "quarter."));
							addressHouse.setAddressStreet(getAddressItemData(rs, "street."));
						}

						list.add(addressHouse);
					}
				}
				rs.close();

				if (page != null) {
					page.processFoundRows(con);
				}
				ps.close();

				// Cities are loaded in a second query because a house reaches its city only
				// through its street, quarter or area. This runs after the list is complete.
				if(loadCityInfo) {

					StringBuilder cityIds = new StringBuilder();
					AddressItem addressItem;

					for(AddressHouse addressHouse : list){
						addressItem = addressHouse.getAddressStreet();
						if(addressItem != null) {
							// Each house adds the city of its street, else its quarter, else its
							// area, each with a leading ", ". For cities 3 and 5 the builder holds
							// ", 3, 5", and substring(2) later drops the first separator.
							cityIds.append(", ").append(addressItem.getCityId());
							continue;
						}
						addressItem = addressHouse.getAddressQuarter();
						if(addressItem != null) {
							cityIds.append(", ").append(addressItem.getCityId());
							continue;
						}
						addressItem = addressHouse.getAddressArea();
						if(addressItem != null) {
							cityIds.append(", ").append(addressItem.getCityId());
						}

					}

					if(cityIds.length() > 0) {
						Map<Integer, AddressCity> addressCityMap = new HashMap<>();

						query = new StringBuilder();
						query.append("SELECT * FROM ");
						query.append(TABLE_ADDRESS_CITY);
						query.append(" AS city ");
						if(loadCountryInfo) {
							query.append(" LEFT JOIN ");
							query.append(TABLE_ADDRESS_COUNTRY);
							query.append(" AS country ON country.id=city.country_id");
						}
						// In that example the condition becomes city.id IN ( 3, 5 ). Repeated ids
						// are harmless because each city row is returned once.
						query.append(" WHERE city.id IN ( ").append(cityIds.substring(2)).append(" )");

						ps = con.prepareStatement(query.toString());
						rs = ps.executeQuery();

						while (rs.next()) {
							AddressCity addressCity = getAddressCityData(rs, "city.");
							if(loadCountryInfo && addressCity != null) {
								addressCity.setAddressCountry(getAddressCountry(rs, "country."));
							}
							// Keyed by city id so each house item can look up its city without
							// another query.
							addressCityMap.put(addressCity.getId(),addressCity);
						}
						rs.close();
						ps.close();

						// Unlike the collection loop, this attaches a city to every one of the
						// three items present, using each item's own cityid. An id missing from
						// the map sets null.
						for(AddressHouse addressHouse : list){
							addressItem = addressHouse.getAddressStreet();
							if(addressItem != null) {
								addressItem.setAddressCity(addressCityMap.get(addressItem.getCityId()));
							}
							addressItem = addressHouse.getAddressQuarter();
							if(addressItem != null) {
								addressItem.setAddressCity(addressCityMap.get(addressItem.getCityId()));
							}
							addressItem = addressHouse.getAddressArea();
							if(addressItem != null) {
								addressItem.setAddressCity(addressCityMap.get(addressItem.getCityId()));
							}
						}
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads the address stored for a contract cid and parameter pid, joining house, area, street,
	 * city and quarter titles. With no row, the returned struct keeps its defaults.
	 */
	public AddressStruct getAddress(int cid, int pid) {
		AddressStruct as = new AddressStruct();
		try {
			// Several selected columns are all named title, so values are read by position, 1 to
			// 14 in select order. Adding or reordering columns requires changing those indexes
			// too.
			String query = "SELECT aarea.title, acity.title, params.comment, params.flat,  params.floor, ahouse.frac, ahouse.house, ahouse.box_index, params.pod,  aquarter.title, params.room, astreet.title, params.hid, params.address FROM contract_parameter_type_2 as params LEFT JOIN address_house as ahouse ON params.hid = ahouse.id LEFT JOIN address_area as aarea ON ahouse.areaid = aarea.id LEFT JOIN address_street as astreet ON ahouse.streetid = astreet.id LEFT JOIN address_city as acity ON astreet.cityid = acity.id LEFT JOIN address_quarter as aquarter ON ahouse.quarterid = aquarter.id WHERE params.cid = ? AND params.pid = ?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, pid);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				as.setArea(rs.getString(1));
				as.setCity(rs.getString(2));
				as.setComment(rs.getString(3));
				as.setFlat(rs.getString(4));
				// A stored -1 in floor or pod is shown as an empty string. Any other value is
				// copied unchanged.
				as.setFloor(rs.getString(5).equals("-1") ? "" : rs.getString(5));
				as.setFrac(rs.getString(6));
				as.setHouse(rs.getString(7));
				as.setIndex(rs.getString(8));
				as.setPod(rs.getString(9).equals("-1") ? "" : rs.getString(9));
				as.setQuarter(rs.getString(10));
				as.setRoom(rs.getString(11));
				as.setStreet(rs.getString(12));
				as.setHouseId(rs.getInt(13));
				as.setFullAddress(rs.getString(14));
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return as;
	}

	/**
	 * Stores a contract address: first it composes the full-address text into the struct, then it
	 * writes the row for cid and pid.
	 */
	public void updateAddress(int cid, int pid, AddressStruct addressStruct) {

		// Computed before any SQL so the same text is written to the address column by whichever
		// statement runs.
		addressStruct.setFullAddress(AddressUtils.getAddress(setup, addressStruct, "cp." + pid));

		String query = null;
		PreparedStatement ps = null;

		try {
			// Removes the existing row for cid and pid before the UPDATE.
			deleteAddressParam(cid, pid);

			query = "UPDATE contract_parameter_type_2 SET hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=? WHERE cid=? AND pid=?";
			ps = con.prepareStatement(query);
			setAddressPs(cid, pid, addressStruct, ps);

			// When the UPDATE changes no rows, the same nine values are bound to an INSERT with
			// matching column order.
			if (ps.executeUpdate() == 0) {
				ps.close();
				query = "INSERT INTO contract_parameter_type_2 (hid, pod, flat, room, floor, address, comment, cid, pid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = con.prepareStatement(query);
				setAddressPs(cid, pid, addressStruct, ps);
				ps.executeUpdate();
			}
			ps.close();

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the nine placeholders in the shared order hid, pod, flat, room, floor, address,
	 * comment, cid, pid. Both the UPDATE and the INSERT in updateAddress list their columns in
	 * exactly this order. Pod and floor are parsed from text to ints.
	 */
	private void setAddressPs(int cid, int pid, AddressStruct value, PreparedStatement ps) throws SQLException {
		ps.setInt(1, value.getHouseId());
		ps.setInt(2, Utils.parseInt(value.getPod()));
		ps.setString(3, value.getFlat());
		ps.setString(4, value.getRoom());
		ps.setInt(5, Utils.parseInt(value.getFloor()));
		ps.setString(6, value.getFullAddress());
		ps.setString(7, value.getComment());
		ps.setInt(8, cid);
		ps.setInt(9, pid);
	}

	/**
	 * Deletes the contract address row for cid and pid. An SQLException is printed here rather
	 * than passed to the caller.
	 */
	public void deleteAddressParam(int cid, int pid) throws SQLException {
	    try {
	        String query = "DELETE FROM contract_parameter_type_2 WHERE cid = ? AND pid = ?";
	        PreparedStatement ps = con.prepareStatement(query);
	        ps.setInt(1, cid);
	        ps.setInt(2, pid);
	        ps.executeUpdate();
	        ps.close();
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Maps country columns under the given prefix. Any exception, such as a label missing because
	 * the join was not added, returns null instead of a half-filled object.
	 */
	private AddressCountry getAddressCountry(ResultSet rs, String prefix){
		AddressCountry addressCountry = new AddressCountry();

		try {
			addressCountry.setId(rs.getInt(prefix + "id"));
			addressCountry.setTitle(rs.getString(prefix + "title"));
		} catch (Exception e) {
			addressCountry = null;
		}

		return addressCountry;
	}

	/**
	 * Same contract as getAddressCountry for city columns, including country_id.
	 */
	private AddressCity getAddressCityData(ResultSet rs, String prefix){
		AddressCity addressCity = new AddressCity();

		try {
			addressCity.setId(rs.getInt(prefix + "id"));
			addressCity.setCountryId(rs.getInt(prefix + "country_id"));
			addressCity.setTitle(rs.getString(prefix + "title"));
		} catch (Exception e) {
			addressCity = null;
		}

		return addressCity;
	}

	/**
	 * Same contract for area, quarter and street rows. These share the id, cityid and title
	 * columns, so one mapper serves all three prefixes.
	 */
	private AddressItem getAddressItemData(ResultSet rs, String prefix){
		AddressItem addressItem = new AddressItem();

		try {
			addressItem.setId(rs.getInt(prefix + "id"));
			addressItem.setCityId(rs.getInt(prefix + "cityid"));
			addressItem.setTitle(rs.getString(prefix + "title"));
		} catch (Exception e) {
			addressItem = null;
		}

		return addressItem;
	}

	/**
	 * Maps only the house columns used by searchHouseList. Amount, date, range and box index are
	 * left unset here, unlike getHouse.
	 */
	private AddressHouse getAddressHouseData(ResultSet rs, String prefix){
		AddressHouse addressHouse = new AddressHouse();

		try {
			addressHouse.setId(rs.getInt(prefix + "id"));
			addressHouse.setAreaId(rs.getInt(prefix + "areaid"));
			addressHouse.setQuarterId(rs.getInt(prefix + "quarterid"));
			addressHouse.setStreetId(rs.getInt(prefix + "streetid"));
			addressHouse.setHouse(rs.getInt(prefix + "house"));
			addressHouse.setFrac(rs.getString(prefix + "frac"));
			addressHouse.setComment(rs.getString(prefix + "comment"));
		} catch (Exception e) {
			addressHouse = null;
		}

		return addressHouse;
	}

	/**
	 * Inserts a city and writes the generated id back into the passed object. The id is read
	 * through the same connection immediately after the insert, before the statement is closed.
	 */
	public void addCity(AddressCity city){
		try{
			String query = "INSERT into address_city( country_id, title) VALUES(?, ?) ";
			PreparedStatement ps = con.prepareStatement(query);
			int idx = 1;
			ps.setInt(idx++, city.getCountryId());
			ps.setString(idx++, city.getTitle());
			ps.executeUpdate();
			city.setId(ServerUtils.lastInsertId(con));
			ps.close();
		}
		catch (Exception e){e.printStackTrace();}
	}


	/**
	 * Same insert-then-read-id pattern as addCity, for a street under its city.
	 */
	public void addStreet(AddressStreet street){
		try{
			String query = "INSERT into address_street( cityid, title) VALUES(?, ?) ";
			PreparedStatement ps = con.prepareStatement(query);
			int idx = 1;
			ps.setInt(idx++, street.getCityId());
			ps.setString(idx++, street.getTitle());
			ps.executeUpdate();
			street.setId(ServerUtils.lastInsertId(con));
			ps.close();
		}
		catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Inserts a house with all nine columns and stores the generated id on the object.
	 */
	public void addHouse(AddressHouse house){
		try{
		String query = "INSERT INTO address_house ( areaid, quarterid, streetid, house, frac, box_index, amount, comment, dt) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement ps = con.prepareStatement(query);
			int idx = 1;
			ps.setInt	(idx++, house.getAreaId());
			ps.setInt	(idx++, house.getQuarterId());
			ps.setInt	(idx++, house.getStreetId());
			ps.setInt	(idx++, house.getHouse());
			ps.setString(idx++, house.getFrac());
			ps.setString(idx++, house.getBoxIndex());
			ps.setInt	(idx++, house.getAmount());
			ps.setString(idx++, house.getComment());
			// The ninth and last slot uses idx without incrementing it, since no parameter
			// follows.
			ps.setDate	(idx	, TimeUtils.convertDateToSqlDate(house.getDate()));
			ps.executeUpdate();
			house.setId(ServerUtils.lastInsertId(con));
			ps.close();
		}
		catch (Exception e){e.printStackTrace();}
	}

}
