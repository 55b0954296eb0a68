/*
 * JDBC persistence for countries in address_country, which holds only id and title; it serves both
 * the generic Directory lookups and a title-prefix list. updateImpl tells new rows from existing
 * ones by the bean id.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractIdDao;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

public class CountryDao extends AbstractIdDao<Country> implements Directory<Country> {

    public CountryDao(Connection con) {
        super(con, 0, "address_country");
    }

    @Override
    protected Country getFromRS(ResultSet rs) throws SQLException, BGException {
        Country result = new Country();

        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));

        return result;
    }

    @Override
    protected void updateImpl(Country b) throws BGException, SQLException {
        PreparedStatement ps;

        // With a single data column, the id moves to the second parameter of UPDATE; an id of zero
        // or less inserts instead, and the generated key is written back to the bean.
        if (b.getId() <= 0) {
            ps = con.prepareStatement(
                    "INSERT INTO " + tableName + " (title) VALUES (?)",
                    Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(
                    "UPDATE " + tableName + " SET title=? WHERE id=?");
            ps.setInt(2, b.getId());
        }

        ps.setString(1, b.getTitle());

        ps.executeUpdate();
        if (b.getId() <= 0) {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    @Override
    public List<Country> list() throws BGException {
        return super.list(null, "title");
    }
    
    public List<Country> list(final String title) throws BGException {
        // When title is blank the leading true makes every country match; otherwise "Ab" becomes
        // title LIKE 'Ab%'. Results are ordered by title.
        return super.list("(? OR title LIKE ?)", "title",
                Utils.isBlankString(title), title + "%");
    }

    @Override
    public Country get(String title) throws BGException {
        return super.get("title=?", title);
    }
}
