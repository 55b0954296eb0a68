/*
 * Reads and writes rows of contract_tree_link, each tying a contract to a tariff tree with a
 * title, a position and an optional validity range date1..date2, where a null bound is open. The
 * list and lookup methods turn rows into PersonalTariff objects through getFromRs, and
 * getParentTreeTariffIds follows a link through the tree tables to the tariff plans above it.
 * Every public method catches its own exceptions and prints the stack trace, so callers get an
 * empty list, empty set, null or no change instead of an error.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * PersonalTariff manager
 */
public class PersonalTariffManager {

    /**
     * Every statement targets this single table; tree rows and tariff plans are reached only
     * through the joins in getParentTreeTariffIds.
     */
    private static final String  TABLE_NAME              = "contract_tree_link";

    private Connection           con;

    public PersonalTariffManager(Connection con) {

        this.con = con;
    }

    /**
     * Возвращает список персональных тарифов для указанного договора
     * 
     * @param cid ID договора договора
     * @return список персональных тарификаторов
     */
    public List<PersonalTariff> getPersonalTariffList(int cid) {

        List<PersonalTariff> result = new ArrayList<PersonalTariff>();
        try {
            // Returns every link of the contract regardless of dates, ordered by pos and then by
            // start date.
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE cid=? ORDER BY pos, date1";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getFromRs(rs));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            // On failure the rows already read stay in the list, so a partial result can be
            // returned.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Возвращает список персональных тарифов для указанного договора
     * 
     * @param cid ID договора договора
     * @param time время на которое необходимо получить список
     * @return список персональных тарификаторов
     */
    @Deprecated
    public List<PersonalTariff> getPersonalTariffList(int cid, Calendar time) {

        return getPersonalTariffList(cid, TimeUtils.convertCalendarToDate(time));
    }

    /**
     * Возвращает список персональных тарифов для указанного договора
     * 
     * @param cid ID договора договора
     * @param time время на которое необходимо получить список
     * @return список персональных тарификаторов
     */
    public List<PersonalTariff> getPersonalTariffList(int cid, Date time) {

        List<PersonalTariff> result = new ArrayList<PersonalTariff>();

        try {
            // Selects links active at one moment, date1 <= time <= date2 with both ends inclusive;
            // for a row 01..31, a time on the 31st still matches.
            String query = "SELECT * FROM " + TABLE_NAME
                    + " WHERE cid=? " + " AND (date1 IS NULL OR date1<=?) "
                    + " AND (date2 IS NULL OR date2>=?) ORDER BY pos, date1";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setDate(2, TimeUtils.convertDateToSqlDate(time));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(time));

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getFromRs(rs));
            }

            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Возвращает список персональных тарифов для указанного договора за указанный период
     * 
     * @param cid ID договора
     * @param date1 начало периода
     * @param date2 окончание периода
     * @return
     */
    public List<PersonalTariff> getPersonalTariffList(int cid, Date date1, Date date2) {

        List<PersonalTariff> result = new ArrayList<PersonalTariff>();

        try {
            // This is an overlap test, not containment: a row matches when it starts no later than
            // the period end and ends no earlier than the period start. For a period 10..20, rows
            // 15..null and 01..12 both match, while 21..25 does not.
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE cid=? "
                    + " AND (date1 IS NULL OR date1<=?) "
                    + " AND (date2 IS NULL OR date2>=?) ORDER BY pos, date1";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            // конец периода
            ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
            // начало периода
            ps.setDate(3, TimeUtils.convertDateToSqlDate(date1));

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getFromRs(rs));
            }

            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Создать / обновить тарификатор
     * 
     * @param tariff
     */
    public void updatePersonalTariff(PersonalTariff tariff) {

        try {
            String query = null;
            PreparedStatement ps = null;
            // An id of zero or below means a new link; the tariff tree is created first because
            // its id is written into the inserted row.
            if (tariff.getId() <= 0) {
                tariff.setTreeId(new TariffTreeBuilder(con).createTree());
                query = "INSERT INTO " + TABLE_NAME + " SET date1=?, date2=?, title=?, pos=?, cid=?, tree_id=?";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                // Parameter 5 is cid in the insert but the row id in the update, so an update
                // never changes cid or tree_id.
                ps.setInt(5, tariff.getContractId());
                ps.setInt(6, tariff.getTreeId());
            } else {
                query = "UPDATE " + TABLE_NAME + " SET date1=?, date2=?, title=?, pos=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(5, tariff.getId());
            }
            // Parameters 1 to 4 are bound the same way for both statements.
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(tariff.getDate1()));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(tariff.getDate2()));
            ps.setString(3, tariff.getTitle());
            ps.setInt(4, tariff.getPos());
            ps.executeUpdate();
            // The id still holds its original value here, so only an insert reaches this branch
            // and copies the generated key back into the object.
            if (tariff.getId() <= 0) {
                tariff.setId(ServerUtils.lastInsertId(ps));
            }
        } catch (Exception e) {
            // If the insert fails, the id keeps its original value of zero or below.
            e.printStackTrace();
        }
    }

    /**
     * Удаление тарификатора
     * 
     * @param id
     */
    public void deletePersonalTariff(int id) {

        try {
            // Removes only the link row; the tariff tree named by tree_id is left as is.
            String query = "DELETE FROM " + TABLE_NAME + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Возвращает тарификатор по его номеру
     * 
     * @param id номер тарификатора
     * @return PersonalTariff
     */
    public PersonalTariff getPersonalTariff(int id) {

        PersonalTariff result = null;
        try {
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                // Stays null when no row has this id or the query fails.
                result = getFromRs(rs);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Возвращает тарификатор по информации из ResultSet
     * 
     * @param rs
     * @return
     * @throws SQLException
     */
    private PersonalTariff getFromRs(ResultSet rs) throws SQLException {

        PersonalTariff result = new PersonalTariff();

        // Both dates come back as Calendars, the same type updatePersonalTariff binds.
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
        result.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
        result.setTreeId(rs.getInt("tree_id"));
        result.setPos(rs.getInt("pos"));

        return result;
    }

    public Set<Integer> getParentTreeTariffIds(int contractId, Date date) {

        Set<Integer> result = new HashSet<>();

        try {
            // Goes from the link's tree to its parent_tree and returns the ids of the tariff plans
            // built on that parent tree. The IS NOT NULL check drops links with no such plan. A
            // null date passes every link through '? IS NULL'; otherwise only links active on that
            // date, with inclusive bounds, count.
            PreparedStatement ps = con
                    .prepareStatement(
                    "SELECT tariff_plan.id " +
                    "FROM contract_tree_link " +
                    "LEFT JOIN module_tariff_tree ON module_tariff_tree.tree_id=contract_tree_link.tree_id " +
                    "LEFT JOIN tariff_plan ON tariff_plan.tree_id=module_tariff_tree.parent_tree " +
                    "WHERE contract_tree_link.cid=?" +
                    " AND tariff_plan.id IS NOT NULL AND (? IS NULL OR (( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? )))");

            // One converted value binds all three date placeholders.
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);

            ps.setInt(1, contractId);
            ps.setDate(2, sqlDate);
            ps.setDate(3, sqlDate);
            ps.setDate(4, sqlDate);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                // A set, so several links reaching the same plan give its id once.
                result.add(rs.getInt(1));
            }

            ps.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
