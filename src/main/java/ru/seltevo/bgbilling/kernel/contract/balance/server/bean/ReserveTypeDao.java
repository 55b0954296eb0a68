package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class ReserveTypeDao extends AbstractIdDao<ReserveType> implements Directory<ReserveType> {
    public ReserveTypeDao(Connection con) {
        super(con, 0, "contract_reserve_types");
    }

    @Override
    public ReserveType get(String title) throws BGException {

        // Lookup by title is not supported here and always returns null.
        return null;
    }

    @Override
    public List<ReserveType> list() throws BGException {
        return list(false);
    }

    /**
     * список типов резервирования. При used=false возвращаются все типы, при used=true - только типы, где used=true.
     *
     * @param used
     * @return
     * @throws BGException
     */
    public List<ReserveType> list(boolean used) throws BGException {
        if (used) {
            // The true value binds to the used=? placeholder, so only types marked as used are
            // returned.
            return super.list("used=?", (String) null, true);
        }
        return super.list((String) null, (String) null);
    }

    @Override
    protected ReserveType getFromRS(ResultSet rs) throws SQLException, BGException {
        return new ReserveType(rs.getInt("id"), rs.getString("title"), rs.getBoolean("used"));
    }

    @Override
    protected void updateImpl(ReserveType b) throws BGException, SQLException {
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO ").append(tableName).append(" (id, title, used) VALUES (?,?,?) ON DUPLICATE KEY UPDATE title=?, used=?");
        PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
        // Ids below 1 are sent as 0 so that the database assigns a new key, which is read back
        // into the bean. Any existing id updates its title and used flag through ON DUPLICATE KEY.
        ps.setInt(1, b.getId() < 1 ? 0 : b.getId());
        ps.setString(2, b.getTitle());
        ps.setBoolean(3, b.isUsed());
        ps.setString(4, b.getTitle());
        ps.setBoolean(5, b.isUsed());
        ps.executeUpdate();
        if (b.getId() < 1) {
            b.setId(ServerUtils.lastInsertId(ps));
        }
        ps.close();
    }
}
