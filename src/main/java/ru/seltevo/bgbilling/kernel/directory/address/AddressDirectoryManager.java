/*
 * Reads and writes rows of the five address directory tables (city, area, quarter, street, house)
 * on one connection given at construction. Each get method loads a single row by id into its bean,
 * or returns null when none matches. Each update method is an upsert keyed on the bean's id: a
 * positive id is first tried as an UPDATE, and when that changes no row, or the id is not
 * positive, the bean is inserted. When the database generates the id, it is written back into the
 * bean, so callers can use it as a parent id for the next level down. The delete methods empty a
 * whole table.
 */
package ru.seltevo.bgbilling.kernel.directory.address;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class AddressDirectoryManager {

    /**
     * Table names are spliced into the SQL text of every query below. JDBC placeholders can bind
     * only values, not table names, so these are constants rather than parameters.
     */
    private final String TABLE_ADDRESS_CITY = "address_city";
    private final String TABLE_ADDRESS_AREA = "address_area";
    private final String TABLE_ADDRESS_QUARTER = "address_quarter";
    private final String TABLE_ADDRESS_STREET = "address_street";
    private final String TABLE_ADDRESS_HOUSE = "address_house";

    /**
     * Used by every method. This class never closes or commits it, so the caller owns transaction
     * boundaries and connection lifetime.
     */
    protected Connection con;

    public AddressDirectoryManager(Connection con) {
        this.con = con;
    }

    /**
     * Returns null when no row has this id. The bean's id comes from the argument rather than the
     * result column, and the loop would keep the last row if several matched.
     */
    public AddressCity getAddressCity(int id) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        AddressCity addressCity = null;
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        query.append("*");
        query.append(" FROM ");
        query.append(this.TABLE_ADDRESS_CITY);
        query.append(" WHERE ");
        query.append("id=?");
        ps = this.con.prepareStatement(query.toString());
        ps.setInt(1, id);

        rs = ps.executeQuery();
        while (rs.next()) {
            addressCity = new AddressCity();

            addressCity.setId(id);
            addressCity.setPositionIndex(rs.getInt("pos"));
            addressCity.setCountryId(rs.getInt("country_id"));
            addressCity.setTitle(rs.getString("title"));
        }
        rs.close();
        ps.close();

        return addressCity;
    }

    /**
     * A null bean is ignored. A positive id is tried as an UPDATE first. When no row changes, or
     * the id is zero or negative, the city is inserted instead. SQLException is wrapped in
     * BGException here, while the other update methods pass it through unwrapped.
     */
    public void updateCity(AddressCity addressCity) throws BGException {
        if (addressCity != null) {
            try {
                boolean insertFlag = true;
                PreparedStatement ps = null;
                /*update*/
                if (addressCity.getId() > 0) {
                    int index = 1;
                    StringBuffer query = new StringBuffer();
                    query.append("UPDATE ");
                    query.append(this.TABLE_ADDRESS_CITY);
                    query.append(" SET ");
                    query.append("country_id=?, title=?, pos=?");
                    query.append(" WHERE ");
                    query.append("id=?");
                    ps = this.con.prepareStatement(query.toString());

                    ps.setInt(index++, addressCity.getCountryId());
                    ps.setString(index++, addressCity.getTitle());
                    ps.setInt(index++, addressCity.getPositionIndex());

                    ps.setInt(index++, addressCity.getId());
                    // executeUpdate returns the number of rows changed. So 0 means no city with
                    // this id exists, and the insert branch runs with that same id.
                    insertFlag = ps.executeUpdate() == 0;
                    ps.close();
                }

                /*insert*/
                if (insertFlag) {
                    int index = 1;
                    StringBuffer query = new StringBuffer();
                    query.append("INSERT INTO ");
                    query.append(this.TABLE_ADDRESS_CITY);
                    query.append(" SET ");
                    // The id column is written only for a positive id; otherwise the database
                    // assigns one. Placeholders are bound in the order they appear in the SQL
                    // text, which is why id must go first when present.
                    if (addressCity.getId() > 0) {
                        query.append("id=?, ");
                    }
                    query.append("country_id=?, title=?, pos=?");
                    // RETURN_GENERATED_KEYS is what lastInsertId(ps) depends on.
                    ps = this.con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
                    // For example, id 7 binds 7 at position 1, country_id at 2, title at 3 and pos
                    // at 4. Id 0 skips this step, so country_id lands at 1.
                    if (addressCity.getId() > 0) {
                        ps.setInt(index++, addressCity.getId());
                    }

                    ps.setInt(index++, addressCity.getCountryId());
                    ps.setString(index++, addressCity.getTitle());
                    ps.setInt(index++, addressCity.getPositionIndex());

                    ps.executeUpdate();
                    // Only a database-generated id is copied back. After the call, the bean holds
                    // the id of the stored row in every branch.
                    if (addressCity.getId() < 1) {
                        addressCity.setId(ServerUtils.lastInsertId(ps));
                    }
                    ps.close();
                }
            } catch (SQLException ex) {
                throw new BGException(ex);
            }
        }
    }

    /**
     * Loads one area by id, reading cityid and title, or returns null when no row matches. The id
     * is taken from the argument.
     */
    public AddressArea getAddressArea(int id) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        AddressArea addressArea = null;
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        query.append("*");
        query.append(" FROM ");
        query.append(this.TABLE_ADDRESS_AREA);
        query.append(" WHERE ");
        query.append("id=?");
        ps = this.con.prepareStatement(query.toString());
        ps.setInt(1, id);

        rs = ps.executeQuery();
        while (rs.next()) {
            addressArea = new AddressArea();
            addressArea.setId(id);
            addressArea.setCityId(rs.getInt("cityid"));
            addressArea.setTitle(rs.getString("title"));
        }
        rs.close();
        ps.close();

        return addressArea;
    }

    /**
     * Same update-then-insert flow as updateCity, over cityid and title. Unlike updateCity,
     * SQLException reaches the caller unwrapped.
     */
    public void updateArea(AddressArea addressArea) throws SQLException {
        if (addressArea != null) {
            boolean insertFlag = true;
            PreparedStatement ps = null;
            /*update*/
            if (addressArea.getId() > 0) {
                int index = 1;
                StringBuffer query = new StringBuffer();
                query.append("UPDATE ");
                query.append(this.TABLE_ADDRESS_AREA);
                query.append(" SET ");
                query.append("cityid=?, title=?");
                query.append(" WHERE ");
                query.append("id=?");
                ps = this.con.prepareStatement(query.toString());

                ps.setInt(index++, addressArea.getCityId());
                ps.setString(index++, addressArea.getTitle());

                ps.setInt(index++, addressArea.getId());
                // A zero row count sends the area to the insert branch below, which keeps its
                // explicit positive id.
                insertFlag = ps.executeUpdate() == 0;
                ps.close();
            }

            /*insert*/
            if (insertFlag) {
                int index = 1;
                StringBuffer query = new StringBuffer();
                query.append("INSERT INTO ");
                query.append(this.TABLE_ADDRESS_AREA);
                query.append(" SET ");
                // The id placeholder is added only when the caller supplied an id. Without it, the
                // insert relies on the database to generate one.
                if (addressArea.getId() > 0) {
                    query.append("id=?, ");
                }
                query.append("cityid=?, title=?");
                // Asks for the generated keys that lastInsertId(ps) reads below.
                ps = this.con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
                if (addressArea.getId() > 0) {
                    ps.setInt(index++, addressArea.getId());
                }

                ps.setInt(index++, addressArea.getCityId());
                ps.setString(index++, addressArea.getTitle());
                ps.executeUpdate();
                // The generated id is read back only when the database chose it. A caller-supplied
                // id is left as is.
                if (addressArea.getId() < 1) {
                    addressArea.setId(ServerUtils.lastInsertId(ps));
                }
                ps.close();
            }
        }
    }

    /**
     * Loads one quarter by id into a bean, reading cityid and title. Returns null when no row
     * matches.
     */
    public AddressQuarter getAddressQuarter(int id) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        AddressQuarter addressQuarter = null;
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        query.append("*");
        query.append(" FROM ");
        query.append(this.TABLE_ADDRESS_QUARTER);
        query.append(" WHERE ");
        query.append("id=?");
        ps = this.con.prepareStatement(query.toString());
        ps.setInt(1, id);

        rs = ps.executeQuery();
        while (rs.next()) {
            addressQuarter = new AddressQuarter();
            addressQuarter.setId(id);
            addressQuarter.setCityId(rs.getInt("cityid"));
            addressQuarter.setTitle(rs.getString("title"));
        }
        rs.close();
        ps.close();

        return addressQuarter;
    }

    /**
     * Upsert for quarters with the same branching as the other update methods. A positive id tries
     * UPDATE first; a zero count or a non-positive id leads to an insert.
     */
    public void updateQuarter(AddressQuarter addressQuarter) throws SQLException {
        if (addressQuarter != null) {
            boolean insertFlag = true;
            PreparedStatement ps = null;
            /*update*/
            if (addressQuarter.getId() > 0) {
                int index = 1;
                StringBuffer query = new StringBuffer();
                query.append("UPDATE ");
                query.append(this.TABLE_ADDRESS_QUARTER);
                query.append(" SET ");
                query.append("cityid=?, title=?");
                query.append(" WHERE ");
                query.append("id=?");
                ps = this.con.prepareStatement(query.toString());

                ps.setInt(index++, addressQuarter.getCityId());
                ps.setString(index++, addressQuarter.getTitle());

                ps.setInt(index++, addressQuarter.getId());
                // Zero rows updated means the quarter is not stored yet, so the insert below runs
                // with the caller's id.
                insertFlag = ps.executeUpdate() == 0;
                ps.close();
            }

            /*insert*/
            if (insertFlag) {
                int index = 1;
                StringBuffer query = new StringBuffer();
                query.append("INSERT INTO ");
                query.append(this.TABLE_ADDRESS_QUARTER);
                query.append(" SET ");
                if (addressQuarter.getId() > 0) {
                    query.append("id=?, ");
                }
                query.append("cityid=?, title=?");
                // Generated keys are requested so lastInsertId(ps) can return the id the database
                // assigns when the bean had none.
                ps = this.con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
                if (addressQuarter.getId() > 0) {
                    ps.setInt(index++, addressQuarter.getId());
                }

                ps.setInt(index++, addressQuarter.getCityId());
                ps.setString(index++, addressQuarter.getTitle());
                ps.executeUpdate();
                if (addressQuarter.getId() < 1) {
                    addressQuarter.setId(ServerUtils.lastInsertId(ps));
                }

                ps.close();
            }
        }
    }

    /**
     * Loads one street by id into a bean with cityid and title. Null means no such row.
     */
    public AddressStreet getAddressStreet(int id) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        AddressStreet addressStreet = null;
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        query.append("*");
        query.append(" FROM ");
        query.append(this.TABLE_ADDRESS_STREET);
        query.append(" WHERE ");
        query.append("id=?");
        ps = this.con.prepareStatement(query.toString());
        ps.setInt(1, id);

        rs = ps.executeQuery();
        while (rs.next()) {
            addressStreet = new AddressStreet();
            addressStreet.setId(id);
            addressStreet.setCityId(rs.getInt("cityid"));
            addressStreet.setTitle(rs.getString("title"));
        }
        rs.close();
        ps.close();

        return addressStreet;
    }

    /**
     * Street upsert over cityid and title. When it returns normally, addressStreet holds the
     * stored row's id, whether it was given or generated.
     */
    public void updateStreet(AddressStreet addressStreet) throws SQLException {
        if (addressStreet != null) {
            boolean insertFlag = true;
            PreparedStatement ps = null;
            /*update*/
            if (addressStreet.getId() > 0) {
                int index = 1;
                StringBuffer query = new StringBuffer();
                query.append("UPDATE ");
                query.append(this.TABLE_ADDRESS_STREET);
                query.append(" SET ");
                query.append("cityid=?, title=?");
                query.append(" WHERE ");
                query.append("id=?");
                ps = this.con.prepareStatement(query.toString());

                ps.setInt(index++, addressStreet.getCityId());
                ps.setString(index++, addressStreet.getTitle());

                ps.setInt(index++, addressStreet.getId());
                insertFlag = ps.executeUpdate() == 0;
                ps.close();
            }

            /*insert*/
            if (insertFlag) {
                int index = 1;
                StringBuffer query = new StringBuffer();
                query.append("INSERT INTO ");
                query.append(this.TABLE_ADDRESS_STREET);
                query.append(" SET ");
                // Binding follows the SQL text: the optional id placeholder comes first, then
                // cityid and title, so index starts at 2 for those when an id is present.
                if (addressStreet.getId() > 0) {
                    query.append("id=?, ");
                }
                query.append("cityid=?, title=?");
                ps = this.con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
                if (addressStreet.getId() > 0) {
                    ps.setInt(index++, addressStreet.getId());
                }

                ps.setInt(index++, addressStreet.getCityId());
                ps.setString(index++, addressStreet.getTitle());
                ps.executeUpdate();
                if (addressStreet.getId() < 1) {
                    addressStreet.setId(ServerUtils.lastInsertId(ps));
                }
                ps.close();
            }
        }
    }

    /**
     * Loads one house with all its stored fields, where the box_index column becomes the bean's
     * post index. Returns null when no row has this id.
     */
    public AddressHouse getAddressHouse(int id) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        AddressHouse addressHouse = null;
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        query.append("*");
        query.append(" FROM ");
        query.append(this.TABLE_ADDRESS_HOUSE);
        query.append(" WHERE ");
        query.append("id=?");
        ps = this.con.prepareStatement(query.toString());
        ps.setInt(1, id);

        rs = ps.executeQuery();
        while (rs.next()) {
            addressHouse = new AddressHouse();
            addressHouse.setId(id);
            addressHouse.setAreaId(rs.getInt("areaid"));
            addressHouse.setStreetId(rs.getInt("streetid"));
            addressHouse.setQuarterId(rs.getInt("quarterid"));
            addressHouse.setHouse(rs.getInt("house"));
            addressHouse.setFrac(rs.getString("frac"));
            addressHouse.setComment(rs.getString("comment"));
            addressHouse.setPostIndex(rs.getString("box_index"));
            addressHouse.setAmount(rs.getInt("amount"));
        }
        rs.close();
        ps.close();

        return addressHouse;
    }

    /**
     * House upsert over eight columns. Each setter call must follow the column list in the SQL
     * text; a change in one order without the other binds values to the wrong columns.
     */
    public void updateHouse(AddressHouse addressHouse) throws SQLException {
        if (addressHouse != null) {
            boolean insertFlag = true;
            PreparedStatement ps = null;
            /*update*/
            if (addressHouse.getId() > 0) {
                int index = 1;
                StringBuffer query = new StringBuffer();
                query.append("UPDATE ");
                query.append(this.TABLE_ADDRESS_HOUSE);
                query.append(" SET ");
                query.append("areaid=?, quarterid=?, streetid=?, house=?, frac=?, comment=?, box_index=?, amount=?");
                query.append(" WHERE ");
                query.append("id=?");
                ps = this.con.prepareStatement(query.toString());

                ps.setInt(index++, addressHouse.getAreaId());
                ps.setInt(index++, addressHouse.getQuarterId());
                ps.setInt(index++, addressHouse.getStreetId());
                ps.setInt(index++, addressHouse.getHouse());
                ps.setString(index++, addressHouse.getFrac());
                ps.setString(index++, addressHouse.getComment());
                ps.setString(index++, addressHouse.getPostIndex());
                ps.setInt(index++, addressHouse.getAmount());

                ps.setInt(index++, addressHouse.getId());
                // Zero rows changed means the id is not in the table yet, so the insert below
                // writes that id explicitly.
                insertFlag = ps.executeUpdate() == 0;
                ps.close();
            }

            /*insert*/
            if (insertFlag) {
                int index = 1;
                StringBuffer query = new StringBuffer();
                query.append("INSERT INTO ");
                query.append(this.TABLE_ADDRESS_HOUSE);
                query.append(" SET ");
                if (addressHouse.getId() > 0) {
                    query.append("id=?, ");
                }
                // The column list matches the UPDATE, so both branches store the same fields from
                // the bean.
                query.append("areaid=?, quarterid=?, streetid=?, house=?, frac=?, comment=?, box_index=?, amount=?");
                // Asks for the generated keys that lastInsertId(ps) reads below.
                ps = this.con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
                // With a positive id, id is placeholder 1 and amount ends up at 9. Without an id,
                // amount is placeholder 8.
                if (addressHouse.getId() > 0) {
                    ps.setInt(index++, addressHouse.getId());
                }

                ps.setInt(index++, addressHouse.getAreaId());
                ps.setInt(index++, addressHouse.getQuarterId());
                ps.setInt(index++, addressHouse.getStreetId());
                ps.setInt(index++, addressHouse.getHouse());
                ps.setString(index++, addressHouse.getFrac());
                ps.setString(index++, addressHouse.getComment());
                ps.setString(index++, addressHouse.getPostIndex());
                ps.setInt(index++, addressHouse.getAmount());
                ps.executeUpdate();
                // Only an id generated by the database is copied back into the bean.
                if (addressHouse.getId() < 1) {
                    addressHouse.setId(ServerUtils.lastInsertId(ps));
                }
                ps.close();
            }
        }
    }

    /**
     * Deletes every row of the city table, since there is no WHERE clause. The deleted row count
     * is ignored.
     */
    public void deleteCityRows() throws SQLException {
        StringBuffer query = new StringBuffer();
        query.append("DELETE FROM ");
        query.append(this.TABLE_ADDRESS_CITY);
        PreparedStatement ps = this.con.prepareStatement(query.toString());
        ps.executeUpdate();

        ps.close();
    }

    /**
     * Empties the area table completely and ignores the row count.
     */
    public void deleteAreaRows() throws SQLException {
        StringBuffer query = new StringBuffer();
        query.append("DELETE FROM ");
        query.append(this.TABLE_ADDRESS_AREA);
        PreparedStatement ps = this.con.prepareStatement(query.toString());
        ps.executeUpdate();

        ps.close();
    }

    /**
     * Empties the street table completely and ignores the row count.
     */
    public void deleteStreetRows() throws SQLException {
        StringBuffer query = new StringBuffer();
        query.append("DELETE FROM ");
        query.append(this.TABLE_ADDRESS_STREET);
        PreparedStatement ps = this.con.prepareStatement(query.toString());
        ps.executeUpdate();

        ps.close();
    }

    /**
     * Empties the quarter table completely and ignores the row count.
     */
    public void deleteQuarterRows() throws SQLException {
        StringBuffer query = new StringBuffer();
        query.append("DELETE FROM ");
        query.append(this.TABLE_ADDRESS_QUARTER);
        PreparedStatement ps = this.con.prepareStatement(query.toString());
        ps.executeUpdate();

        ps.close();
    }

    /**
     * Empties the house table completely and ignores the row count.
     */
    public void deleteHouseRows() throws SQLException {
        StringBuffer query = new StringBuffer();
        query.append("DELETE FROM ");
        query.append(this.TABLE_ADDRESS_HOUSE);
        PreparedStatement ps = this.con.prepareStatement(query.toString());
        ps.executeUpdate();

        ps.close();
    }
}
