/*
 * Stores the items of payment and charge registers in month tables named from the base name
 * payment_register_item and the register date, so every method first derives its table from
 * register.getDate(). The write path creates the month table when needed and adds the unique_id
 * and ptid columns to older tables before inserting or updating. The read paths return nothing
 * when the month table does not exist. Rows are selected and deleted by register id (rid), while
 * unique_id is used to find an item already loaded under the same id in that month. All methods
 * work on the connection given to the constructor and never commit it themselves.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class RegisterItemManager {
    /**
     * Connection supplied by the caller; it is never closed here.
     */
    private Connection con;

    public RegisterItemManager(Connection con) {
        this.con = con;
    }

    public void createTable(String tableName) throws SQLException {
        String query = new StringBuilder("CREATE TABLE ").append(tableName).append(" (").append("id int AUTO_INCREMENT PRIMARY KEY,").append("unique_id varchar(60) NOT NULL,").append("rid int default 0,")
                .append("cid int default 0,").append("dt date,").append("summa decimal(10,2) default 0,").append("pid int default 0,").append("ptid int default 0,").append("comment varchar(200) default '',")
                .append("KEY rid(rid),").append("KEY unique_id(unique_id) )").toString();

        // The table name and the complete CREATE statement are passed to the setup helper
        // together; this runs on every call to updateRegisterItem.
        Setup.getSetup().checkAndCreatePeriodicTableName(con, tableName, query);
    }

    /**
     * Inserts the item when its id is 0 or less and stores the generated id back into it;
     * otherwise updates the row by id. Errors are rethrown as unchecked exceptions, so callers
     * can tell that a write failed.
     */
    public void updateRegisterItem(Register register, RegisterItem item) {
        try {
            String query = null;
            PreparedStatement ps = null;
            // The table follows the register date, not the item's own dt, so all items of one
            // register end up in the same month table.
            String tableName = ServerUtils.getMonthTableName("payment_register_item", register.getDate());
            createTable(tableName);
            // Both column checks run before the statement is built so that older tables accept all
            // eight item fields.
            addUniqueIdColumnIfMissing(tableName);
            addPtidColumnIfMissing(tableName);


            if (item.getId() <= 0) {
                query = new StringBuilder("INSERT INTO ").append(tableName).append(" ( rid, cid, summa, pid, ptid, comment, dt, unique_id ) ").append("VALUES ( ?, ?, ?, ?, ?, ?, ? , ? )").toString();

                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                query = new StringBuilder("UPDATE ").append(tableName).append(" SET rid=?, cid=?, summa=?, pid=?, ptid=?, comment=?, dt=?, ").append("unique_id=? WHERE id=?").toString();

                ps = con.prepareStatement(query);
                // The row id takes position 9; positions 1 to 8 are the same in both statements
                // and are filled below.
                ps.setInt(9, item.getId());
            }

            ps.setInt(1, item.getRegisterId());
            ps.setInt(2, item.getContractId());
            ps.setBigDecimal(3, item.getSumma());
            ps.setInt(4, item.getBalanceItemId());
            ps.setInt(5, item.getBalanceItemTypeId());
            ps.setString(6, item.getBalanceItemComment());
            ps.setDate(7, TimeUtils.convertDateToSqlDate(item.getDate()));
            ps.setString(8, item.getUniqueId());
            ps.executeUpdate();

            // Only an insert reads back the generated key; the item keeps that id, so saving it
            // again takes the UPDATE branch.
            if (item.getId() <= 0) {
                item.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Removes every item row of the register from its month table; a missing table means nothing
     * to do, and any error is only printed, so the caller sees no failure.
     */
    public void deleteRegisterItems(Register register) {
        try {
            String tableName = ServerUtils.getMonthTableName("payment_register_item", register.getDate());
            if (!ServerUtils.tableExists(con, tableName)) {
                return;
            }

            String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE rid=?").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, register.getId());
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the month table is missing; a read failure is rethrown as an
     * unchecked exception.
     */
    public List<RegisterItem> getRegisterItems(Register register) {
        List<RegisterItem> result = new ArrayList<RegisterItem>();

        try {
            String tableName = ServerUtils.getMonthTableName("payment_register_item", register.getDate());
            if (!ServerUtils.tableExists(con, tableName)) {
                return result;
            }

            // Only ptid is backfilled before reading; unique_id is not added here, which is why
            // loadItemFromRS reads that column in its own try block.
            addPtidColumnIfMissing(tableName);

            RegisterItem item;

            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE rid=?").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, register.getId());
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                item = new RegisterItem();
                loadItemFromRS(item, rs, register.getRegisterType());
                result.add(item);
            }
            rs.close();
            ps.close();

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns null when the id is blank, the month table is missing, no row matches or any error
     * occurs; otherwise returns a message naming the first match's register title and date, plus
     * the contract title when there is one. The search covers only the month table of the given
     * register, including that register's own items.
     */
    public String checkItemsWithUniqueId(Register register, String id) {
        try {
            if (Utils.isBlankString(id)) {
                return null;
            }

            String tableName = ServerUtils.getMonthTableName("payment_register_item", register.getDate());
            if (!ServerUtils.tableExists(con, tableName)) {
                return null;
            }

            // LEFT JOINs keep a matching item even when its register or contract row is gone, in
            // which case those titles come back null.
            String query = new StringBuilder("SELECT item.id, register.date, register.title, contract.title FROM ").append(tableName).append(" AS item ").append("LEFT JOIN payment_register ")
                    .append(" AS register ON item.rid=register.id ").append("LEFT JOIN contract ON item.cid=contract.id ").append("WHERE unique_id=?").toString();

            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                rs.close();
                ps.close();
                return null;
            }

            // Column 3 is the register title and column 2 the register date, as ordered in the
            // SELECT above.
            String error = new StringBuilder("запись с аналогичным id есть в реестре ").append(rs.getString(3)).append(" от ").append(TimeUtils.formatDate(rs.getDate(2))).toString();

            String contract = rs.getString(4);
            rs.close();
            ps.close();
            // A blank or missing contract title leaves the message without a contract part.
            if (Utils.notBlankString(contract)) {
                error = new StringBuilder(error).append(" договор ").append(contract).toString();
            }

            return error;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Copies one row into the item by column name; pid and ptid become the balance item id and its
     * type.
     */
    private void loadItemFromRS(RegisterItem item, ResultSet rs, int type) throws SQLException {
        item.setId(rs.getInt("id"));
        item.setBalanceItemId(rs.getInt("pid"));
        item.setBalanceItemTypeId(rs.getInt("ptid"));
        item.setRegisterId(rs.getInt("rid"));
        item.setSumma(rs.getBigDecimal("summa"));
        item.setContractId(rs.getInt("cid"));
        item.setBalanceItemComment(rs.getString("comment"));
        item.setDate(rs.getDate("dt"));
        // If reading unique_id fails, for example because the column is absent, the item is still
        // loaded and its unique id is left unset.
        try {
            item.setUniqueId(rs.getString("unique_id"));
        } catch (Exception e) {
        }
    }

    /**
     * исправляем косяк с отсутствием поля в таблицах реестров
     */
    @Deprecated
    private void addUniqueIdColumnIfMissing(String tableName) throws SQLException {
        // The column check runs on every call to updateRegisterItem, so the two ALTER statements
        // take effect only once for each table.
        if (!ServerUtils.columnExist(con, tableName, "unique_id")) {
            Statement st = con.createStatement();

            String query = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD unique_id varchar(20) NOT NULL").toString();
            st.executeUpdate(query);

            query = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD KEY unique_id(unique_id)").toString();
            st.executeUpdate(query);
        }
    }

    /**
     * Adds the ptid column to an old month table, then for each distinct rid in it copies the pt
     * value of that payment_register row into the items; a register with no row or with pt 0 or
     * less is skipped and its items keep the value set when the column was created.
     */
    @Deprecated
    private void addPtidColumnIfMissing(String tableName) throws SQLException {
        if (!ServerUtils.columnExist(con, tableName, "ptid")) {
            Statement st = con.createStatement();

            // добавляем недостающее поле
            String query = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD ptid int NOT NULL").toString();
            st.executeUpdate(query);

            // выбираем тип реестра, от которого пошли
            query = new StringBuilder("SELECT DISTINCT rid FROM ").append(tableName).toString();
            ResultSet rs = st.executeQuery(query);

            // One prepared lookup is reused for each distinct rid in the loop.
            query = "SELECT pt FROM payment_register WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);

            while (rs.next()) {
                int rid = rs.getInt(1);

                ps.setInt(1, rid);
                ResultSet ptrs = ps.executeQuery();
                if (ptrs.next()) {
                    int pt = ptrs.getInt(1);
                    if (pt <= 0) {
                        continue;
                    }

                    // проставляем в итемах
                    query = new StringBuilder("UPDATE ").append(tableName).append(" SET ptid=? WHERE rid=?").toString();

                    // A separate update statement is prepared and closed for each register that
                    // has a positive pt.
                    PreparedStatement itemUpdatePs = con.prepareStatement(query);
                    itemUpdatePs.setInt(1, pt);
                    itemUpdatePs.setInt(2, rid);
                    itemUpdatePs.executeUpdate();
                    itemUpdatePs.close();
                }
                ptrs.close();
            }
            rs.close();
            ps.close();
            st.close();
        }
    }
}
