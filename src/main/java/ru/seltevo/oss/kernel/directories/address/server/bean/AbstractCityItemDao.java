/*
 * Shared JDBC persistence for directory items that belong to a city and have only id, cityid and
 * title columns; subclasses supply the table name and a bean factory. Reads go through
 * AbstractIdDao's query helpers, with getFromRS mapping each row, and updateImpl inserts or
 * updates depending on the bean id.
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
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;

abstract class AbstractCityItemDao<B extends IdTitle & CityItem> extends AbstractIdDao<B> implements Directory<B> {

    public AbstractCityItemDao(Connection con, String tableName) {
        super(con, 0, tableName);
    }

    /**
     * Called once per row by getFromRS to obtain an empty bean of the concrete type.
     */
    protected abstract B newBean();

    @Override
    protected B getFromRS(ResultSet rs) throws SQLException, BGException {
        B result = newBean();

        result.setId(rs.getInt("id"));
        result.setCityId(rs.getInt("cityid"));
        result.setTitle(rs.getString("title"));

        return result;
    }

    @Override
    protected void updateImpl(B b) throws BGException, SQLException {
        PreparedStatement ps;

        // An id of zero or less marks a new item: it is inserted and the generated key is stored
        // back into the bean; otherwise the row with that id is rewritten.
        if (b.getId() <= 0) {
            ps = con.prepareStatement(
                    "INSERT INTO " + tableName + " (cityid, title) VALUES (?,?)",
                    Statement.RETURN_GENERATED_KEYS);
        } else {
            ps = con.prepareStatement(
                    "UPDATE " + tableName + " SET cityid=?, title=? WHERE id=?");
            ps.setInt(3, b.getId());
        }

        ps.setInt(1, b.getCityId());
        ps.setString(2, b.getTitle());

        ps.executeUpdate();
        if (b.getId() <= 0) {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }

    @Override
    public List<B> list() throws BGException {
        return super.list(null, "title");
    }

    @Override
    public B get(String title) throws BGException {
        return super.get("title=?", title);
    }

    public List<B> list(final int cityId, final String title) throws BGException {
        // Each boolean switches off the filter beside it when true: cityId 0 with a blank title
        // matches every row, while cityId 5 with title "Len" yields cityid=5 AND title LIKE
        // 'Len%', ordered by title.
        return super.list("(? OR cityid=?) AND (? OR title LIKE ?)", "title",
                cityId <= 0, cityId,
                Utils.isBlankString(title), title + "%");
    }
}
