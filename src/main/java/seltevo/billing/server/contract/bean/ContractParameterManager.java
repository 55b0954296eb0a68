/*
 * Reads, writes and deletes per-contract parameter values stored in MySQL tables named after each
 * value type, most of them paired with a "_log" table that records changes. Most setters count the
 * existing (cid, pid) rows and then either INSERT or run an UPDATE guarded by a NULL-safe
 * inequality, so an affected-row count above zero means the value really changed. Only then do
 * they consult a static cache of per-parameter history flags and append a log row. The generic
 * paths (delete by pid, history, bulk read) first map a pid to its numeric type id through a
 * lazily loaded per-instance map, then turn that id into a table name with getTableName. Every
 * method works on the single Connection given to the constructor, which the class never commits,
 * rolls back or closes.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ListParamValue;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ContractParameterManager {
    /**
     * Shared by all instances: maps pid to whether changes of that parameter get a log row.
     * checkParameterHistoryLogging fills it lazily, and resetParametersHistoryMap replaces it
     * wholesale. Because the field is volatile, other threads see the reassigned map, while new
     * entries go into whichever map is current at the time.
     */
    private static volatile Map<Integer, Boolean> PARAMETERS_HISTORY = new HashMap<>();

    /**
     * Parameter definition table. Bit 1 of its flags column is read as "keep history" by
     * checkParameterHistoryLogging, and getAllParams joins a table of the same name to get
     * parameter titles.
     */
    public static final String CONTRACT_PARAMETERS_PREF = "contract_parameters_pref";

    /**
     * Table names per value type. getTableName builds the same names from a numeric type id
     * ("contract_parameter_type_" + id), so the suffix is the type id that getParamTypeId returns.
     * The setters and delete methods write history to a companion table with the suffix "_log".
     */
    public final static String CONTRACT_PARAMETER_TYPE_STRING = "contract_parameter_type_1";

    public final static String CONTRACT_PARAMETER_TYPE_ADDRESS = "contract_parameter_type_2";

    public final static String CONTRACT_PARAMETER_TYPE_EMAIL = "contract_parameter_type_3";

    public final static String CONTRACT_PARAMETER_TYPE_SERVICING_PERSON = "contract_parameter_type_4";

    public final static String CONTRACT_PARAMETER_TYPE_BOOLEAN = "contract_parameter_type_5";

    public final static String CONTRACT_PARAMETER_TYPE_DATE = "contract_parameter_type_6";

    public final static String CONTRACT_PARAMETER_TYPE_LIST = "contract_parameter_type_7";

    public final static String CONTRACT_PARAMETER_TYPE_INTEGER = "contract_parameter_type_8";

    /**
     * The phone type has no numeric suffix; getTableName returns this name for type id 9. Its
     * individual numbers live in the _item table below, keyed by cid, pid and position n.
     */
    public final static String CONTRACT_PARAMETER_TYPE_PHONE = "contract_parameter_type_phone";

    public final static String CONTRACT_PARAMETER_TYPE_PHONE_ITEM = "contract_parameter_type_phone_item";


    /**
     * Per-instance cache of pid to type id. It is loaded on the first getParamTypeId call and
     * never reloaded, so a parameter defined after that call stays unknown to this instance.
     */
    private Map<Integer, Integer> parameterIdTypeMap = null;

    protected Connection con = null;

    /**
     * Конструктор класса
     *
     * @param con
     */
    public ContractParameterManager(Connection con) {
        // The connection is stored as given. No method here commits, rolls back or closes it, so
        // transaction boundaries and closing belong to whoever created the manager.
        this.con = con;
    }

    public static void resetParametersHistoryMap() {
        // Assigning a fresh empty map, rather than clearing the old one, makes the next
        // checkParameterHistoryLogging call for any pid re-read the whole preference table.
        PARAMETERS_HISTORY = new HashMap<>();
    }

    private boolean checkParameterHistoryLogging(int pid) {
        boolean result = false;

        // A cached entry answers without a query. A miss loads the flags of every defined
        // parameter in one pass, so later lookups for other pids become cache hits as well.
        if (PARAMETERS_HISTORY.containsKey(pid)) {
            result = PARAMETERS_HISTORY.get(pid);
        } else {
            try {
                Map<Integer, Boolean> historyMap = new HashMap<Integer, Boolean>();
                Statement st = con.createStatement();
                // The pid being asked about is found inside the same loop that collects all rows,
                // so the answer costs no second query.
                ResultSet rs = st.executeQuery("SELECT id, flags FROM " + CONTRACT_PARAMETERS_PREF);
                while (rs.next()) {
                    int id = rs.getInt(1);
                    // Only the lowest bit of flags counts: flags 5 (binary 101) gives true, flags
                    // 4 (binary 100) gives false.
                    boolean has = (rs.getInt(2) & 1) > 0;
                    if (id == pid) {
                        result = has;
                    }
                    historyMap.put(id, has);
                }
                rs.close();
                st.close();
                // A pid absent from the preference table never gets an entry. Every later call for
                // it repeats the full query and answers false.
                PARAMETERS_HISTORY.putAll(historyMap);
                return result;
            } catch (Exception ex) {
                // On a database error nothing is cached and the method returns false, so the
                // calling setter skips the log row.
                ex.printStackTrace();
            }
        }
        return result;
    }
    
    /***************************************************************************
     * CONTRACT_PARAMETER_TYPE_DATE.
     * Дата
     **************************************************************************/
    
    /**
     * Возвращает значение параметра изменяемого контракта.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @return - дата параметра или <code>null</code>, если параметр не
     *         установлен
     */
    public Calendar getDateParam(int cid, int pid) {
        Calendar result = null;
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // Values are looked up by the (cid, pid) pair, the key every type table in this class
            // is read and written by.
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_DATE +
                    " WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            rs = ps.executeQuery();
            // Only the first matching row is read, and with no row the result stays null. Any
            // exception is printed and also yields null.
            if (rs.next())
                result = TimeUtils.convertDateToCalendar(rs.getDate(1));
            ps.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Возвращает параметры-даты контракта
     * @param cid
     * @param pids  список pid, которые нужно получить. Если null, то запрос на получение всех.
     * @return
     * @throws BGException
     */
    public Map<Integer, Date> getDateParamMap(int cid, Set<Integer> pids)
            throws BGException {
        Map<Integer, Date> result = new HashMap<Integer, Date>();
        try {
            // The contract's whole date table is read and filtered in Java. With pids null every
            // row is kept, an empty set keeps none, and {3, 7} keeps only those two pids if they
            // exist.
            String query = "SELECT pid, val FROM " + CONTRACT_PARAMETER_TYPE_DATE +
                    " WHERE cid=" + cid;

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                int pid = rs.getInt(1);
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                result.put(pid, rs.getDate(2));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Задает значение параметра изменяемого контракта.
     *
     * @param cid
     *            - id контракта
     * @param pid
     *            - идентификатор параметра
     * @param value
     *            - добавляемое значение параметра нового контракта
     */
    public void updateDateParam(int cid, int pid, Date value, int userId) {

        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            int index = 1;

            int foundRows = 0;
            // The count decides the statement: 0 rows for (cid, pid) leads to an INSERT of a new
            // row, any other count to an UPDATE of the existing one.
            ps = con.prepareStatement("SELECT count(*) FROM " +
                    CONTRACT_PARAMETER_TYPE_DATE + " WHERE cid=? AND pid=?");
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            rs = ps.executeQuery();
            while (rs.next()) {
                foundRows = rs.getInt(1);
            }
            rs.close();
            ps.close();

            index = 1;
            if (foundRows == 0) {
                ps = con.prepareStatement("INSERT INTO " +
                        CONTRACT_PARAMETER_TYPE_DATE +
                        " SET cid=?, pid=?, val=?");
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(value));
                changeRows = ps.executeUpdate();
                ps.close();
            } else {
                // The UPDATE matches only when the stored date differs under MySQL's NULL-safe
                // <=>. Saving the same date again affects 0 rows and writes no log, while
                // replacing a stored NULL with a date counts as a change.
                ps = con.prepareStatement("UPDATE " +
                        CONTRACT_PARAMETER_TYPE_DATE +
                        " SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)");
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(value));
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(value));
                changeRows = ps.executeUpdate();
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // changeRows stays 0 both when nothing changed and when a statement failed, because the
        // exception is only printed; in either case no log row is written. A change is logged only
        // if the parameter's history flag is set.
        if (changeRows > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateDateParamLog(cid, pid, value, userId);
            }
        }
    }

    /**
     * Записывает в лог текущее значение параметра.
     *
     * @param cid   - id контракта
     * @param pid   - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     * @param userId
     */
    private void updateDateParamLog(int cid, int pid, Date value, int userId) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            // The log table name is the type table plus "_log". dt_change comes from the database
            // clock via now(), not from the JVM.
            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_DATE +
                    "_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(value));
            ps.setInt(index++, userId);
            ps.executeUpdate();

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * deleteParameter picks the table from the pid's registered type, not from this method's name.
     * A real deletion is logged as a null value, and the manager is returned for chaining.
     */
    public ContractParameterManager deleteDateParam(int cid, int pid, int userId) throws BGException {
        if (deleteParameter(cid, pid) > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateDateParamLog(cid, pid, null, userId);
            }
        }
        
        return this;
    }

    /***************************************************************************
     * CONTRACT_PARAMETER_TYPE_BOOLEAN
     * Флаг
     **************************************************************************/
    
    /**
     * Возвращает значение параметра изменяемого контракта.
     *
     * @param cid - id изменяемого контракта
     * @param pid - идентификатор параметра
     * @return - флаг параметра или <code>null</code>, если параметр не
     *         установлен
     */
    public Boolean getFlagParam(int cid, int pid) {
        Boolean result = null;
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_BOOLEAN +
                    " WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            rs = ps.executeQuery();
            // As with dates, only the first row is read; no row or a failure both return null.
            if (rs.next())
                result = new Boolean(rs.getBoolean(1));
            ps.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param cid
     * @param pids список pid, которые нужно получить. Если null, то запрос на получение всех.
     * @return
     */
    public Map<Integer, Boolean> getFlagParamMap(int cid, Set<Integer> pids)
            throws BGException {
        Map<Integer, Boolean> result = new HashMap<Integer, Boolean>();
        try {
            String query = "SELECT pid, val FROM " + CONTRACT_PARAMETER_TYPE_BOOLEAN +
                    " WHERE cid=" + cid;

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                int pid = rs.getInt(1);
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                result.put(pid, rs.getBoolean(2));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Задает значение параметра изменяемого контракта.
     *
     * @param cid   - id изменяемого контракта
     * @param pid   - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     * @deprecated  необходимо использовать setFlagParam(int, int, boolean, int)
     */
    @Deprecated
    public void setFlagParam(int cid, int pid, boolean value) {
        // This deprecated form always logs with userId 0, which getParameterHistory displays as
        // "Сервер".
        updateFlagParam(cid, pid, value, 0);
    }

    /**
     * Задает значение параметра изменяемого контракта.
     *
     * @param cid - id изменяемого контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     */
    public void setFlagParam(int cid, int pid, boolean value, int userId) {
        updateFlagParam(cid, pid, value, userId);
    }

    /**
     * Задает значение параметра изменяемого контракта.
     *
     * @param cid - id изменяемого контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     */
    public void updateFlagParam(int cid, int pid, boolean value, int userId) {
        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            int index = 1;
            int foundRows = 0;
            ps = con.prepareStatement("SELECT count(*) FROM " +
                    CONTRACT_PARAMETER_TYPE_BOOLEAN +
                    " WHERE cid=? AND pid=?");
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            rs = ps.executeQuery();
            while (rs.next()) {
                foundRows = rs.getInt(1);
            }
            rs.close();
            ps.close();

            index = 1;
            if (foundRows == 0) {
                ps = con.prepareStatement("INSERT INTO " +
                        CONTRACT_PARAMETER_TYPE_BOOLEAN +
                        " SET cid=?, pid=?, val=?");
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setBoolean(index++, value);
                changeRows = ps.executeUpdate();
                ps.close();
            } else {
                // Same guarded UPDATE as for dates: writing the flag it already has affects 0
                // rows, so no log entry is made.
                ps = con.prepareStatement("UPDATE " +
                        CONTRACT_PARAMETER_TYPE_BOOLEAN +
                        " SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)");
                ps.setBoolean(index++, value);

                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setBoolean(index++, value);
                changeRows = ps.executeUpdate();
                ps.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (changeRows > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateFlagParamLog(cid, pid, value, userId);
            }
        }
    }

    /**
     * Записывает в лог текущее значение параметра.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     * @param userId
     */
    private void updateFlagParamLog(int cid, int pid, Boolean value, int userId) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;
            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_BOOLEAN +
                    "_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            // A null value reaches this method only from deleteFlagParam and is bound as SQL NULL,
            // marking the deletion in the log.
            if (value != null) {
                ps.setBoolean(index++, value);
            } else {
                ps.setObject(index++, null);
            }
            ps.setInt(index++, userId);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The delete is logged with a null flag only when a row was actually removed and history is
     * enabled for the pid.
     */
    public ContractParameterManager deleteFlagParam(int cid, int pid, int userId) throws BGException {
        if (deleteParameter(cid, pid) > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateFlagParamLog(cid, pid, null, userId);
            }
        }
        return this;
    }

    /***************************************************************************
     * CONTRACT_PARAMETER_TYPE_STRING
     * Строка
     **************************************************************************/
    
    /**
     * Возвращает значение параметра изменяемого контракта.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @return - текстовое значение параметра <code>null</code>, если параметр
     *           не установлен
     */
    public String getStringParam(int cid, int pid) {
        String result = null;
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_STRING + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            rs = ps.executeQuery();
            if (rs.next())
                result = rs.getString(1);
            ps.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param cid
     * @param pids список pid, которые нужно получить. Если null, то запрос на получение всех.
     * @return
     */
    public Map<Integer, String> getStringParamMap(int cid, Set<Integer> pids)
            throws BGException {
        Map<Integer, String> result = new HashMap<Integer, String>();
        try {
            // Same client-side pid filter as getDateParamMap: null means all pids, and an empty
            // set means none.
            String query = "SELECT pid, val FROM " + CONTRACT_PARAMETER_TYPE_STRING +
                    " WHERE cid=" + cid;

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                int pid = rs.getInt(1);
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                result.put(pid, rs.getString(2));
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /***************************************************************************
     * CONTRACT_PARAMETER_TYPE_PHONE
     * Набор телефонов
     **************************************************************************/
    
    public PhoneParamValue getPhoneParam(int cid, int pid) {
        PhoneParamValue value = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer query = new StringBuffer();

        try {
            query.append("SELECT * FROM ");
            query.append(CONTRACT_PARAMETER_TYPE_PHONE);
            query.append(" WHERE cid=? AND pid=?");
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            rs = ps.executeQuery();
            // The header row supplies the combined phone string. If several rows matched, each
            // replaces the previous object, so the last one wins.
            while (rs.next()) {
                value = new PhoneParamValue();
                value.setPhones(rs.getString("value"));
            }
            rs.close();
            ps.close();

            // Items are read only when a header row exists, so a contract with item rows but no
            // header returns null.
            if (value != null) {
                query = new StringBuffer();
                query.append("SELECT * FROM ");
                query.append(CONTRACT_PARAMETER_TYPE_PHONE_ITEM);
                // Items are attached in ascending n, the 1-based position that updatePhoneParam
                // writes.
                query.append(" WHERE cid=? AND pid=? ORDER BY n");
                ps = con.prepareStatement(query.toString());
                ps.setInt(1, cid);
                ps.setInt(2, pid);
                rs = ps.executeQuery();
                while (rs.next()) {
                    PhoneParamItem item = new PhoneParamItem();
                    item.setPhone(rs.getString("phone"));
                    item.setFormat(rs.getString("format"));
                    item.setComment(rs.getString("comment"));
                    value.addPhoneItem(item);
                }
                rs.close();
                ps.close();
            }


        } catch(Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Возвращает все телефонные параметры данного контракта, ключ - pid параметра, значение - класс телефонов
     * @param cid
     * @param pids набор pid, если не null, то соответствующие только этим pid, иначе все.
     * @return
     * @throws BGException
     */
    public Map<Integer, PhoneParamValue> getPhoneParamMap(int cid, Set<Integer> pids)
            throws BGException {
        Map<Integer, PhoneParamValue> result = new HashMap<Integer, PhoneParamValue>();
        try {
            //Получение значений параметров
            String query = "SELECT * FROM " + CONTRACT_PARAMETER_TYPE_PHONE +
                    " WHERE cid=" + cid;

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                int pid = rs.getInt("pid");
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                PhoneParamValue value = new PhoneParamValue();
                value.setPhones(rs.getString("value"));
                result.put(pid, value);
            }
            rs.close();
            st.close();

            // Returning early skips the item query when no header passed the pid filter.
            if (result.isEmpty()) {
                return result;
            }

            //Получение списка телефонов
            query = "SELECT * FROM " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM +
                    " WHERE cid=" + cid +
                    " ORDER BY n";

            // The item query covers every pid of the contract. The pid filter is applied again
            // here, and items whose pid has no header object are dropped by the null check below.
            st = con.createStatement();
            rs = st.executeQuery(query);
            while (rs.next()) {
                int pid = rs.getInt("pid");
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                PhoneParamItem item = new PhoneParamItem();
                item.setPhone(rs.getString("phone"));
                item.setFormat(rs.getString("format"));
                item.setComment(rs.getString("comment"));
                PhoneParamValue value = result.get(pid);
                if (value != null) {
                    value.addPhoneItem(item);
                }
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    
    /**
     * Задает значение параметра изменяемого контракта и пишет в лог
     *
     * @param cid   - id контракта
     * @param pid   - идентификатор параметра
     * @param value - добавляемое значение параметра изменяемого контракта
     */
    public void updateStringParam(int cid, int pid, String value, int userId)
            throws BGException {

        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            int index = 1;

            int foundRows = 0;
            ps = con.prepareStatement("SELECT count(*) FROM " +
                    CONTRACT_PARAMETER_TYPE_STRING +
                    " WHERE cid=? AND pid=?");
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            rs = ps.executeQuery();
            while (rs.next()) {
                foundRows = rs.getInt(1);
            }
            rs.close();
            ps.close();

            index = 1;
            if (foundRows == 0) {
                ps = con.prepareStatement("INSERT INTO " +
                        CONTRACT_PARAMETER_TYPE_STRING +
                        " SET cid=?, pid=?, val=?");
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setString(index++, value);
                changeRows = ps.executeUpdate();
                ps.close();
            } else {
                // BINARY makes the comparison byte-wise, so changing only letter case ("abc" to
                // "ABC") counts as a change even under a case-insensitive collation. The NULL-safe
                // <=> also treats NULL to text, or text to NULL, as a change.
                ps = con.prepareStatement("UPDATE " +
                        CONTRACT_PARAMETER_TYPE_STRING +
                        " SET val=? WHERE cid=? AND pid=? AND NOT(BINARY val<=> BINARY ?)");
                ps.setString(index++, value);
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setString(index++, value);
                changeRows = ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            // Unlike the date and flag setters, SQL errors propagate here as BGException, so no
            // log write is attempted after a failure.
            throw new BGException(e);
        }
        if (changeRows > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateStringParamLog(cid, pid, value, userId);
            }
        }
    }

    /**
     * Записывает в лог текущее значение параметра.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     * @param userId
     */
    private void updateStringParamLog(int cid, int pid, String value, int userId) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;
            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_STRING +
                    "_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            ps.setString(index++, value);
            ps.setInt(index++, userId);
            ps.executeUpdate();

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param cid   - id контракта
     * @param pid   - идентификатор параметра
     * @param value - добавляемое значение параметра изменяемого контракта
     * @deprecated необходимо использовать updateStringParam(int, int, String, int)
     */
    @Deprecated
    public void setStringParam(int cid, int pid, String value, int userId) {
        try {
            // The BGException from updateStringParam is printed and swallowed, so the caller gets
            // no exception on failure.
            updateStringParam(cid, pid, value, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param cid
     * @param pid
     * @param value
     * @deprecated  необходимо использовать updateStringParam(int, int, String, int)
     */
    @Deprecated
    public void updateTextParam(int cid, int pid, String value, int userId) {
        // Same behaviour as setStringParam: delegates to updateStringParam and prints any failure.
        try {
            updateStringParam(cid, pid, value, userId);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A removed string value is logged as SQL NULL.
     */
    public ContractParameterManager deleteStringParam(int cid, int pid, int userId) throws BGException {
        if (deleteParameter(cid, pid) > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateStringParamLog(cid, pid, null, userId);
            }
        }
        return this;
    }

    /***************************************************************************
     * CONTRACT_PARAMETER_TYPE_INTEGER
     * Ссылка на договор
     **************************************************************************/

    /**
     * Задает значение параметра изменяемого контракта.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра изменяемого контракта
     */
    public void setContractRefParam(int cid, int pid, int value, int userId) {

        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            int index = 1;

            int foundRows = 0;
            ps = con.prepareStatement("SELECT count(*) FROM " +
                    CONTRACT_PARAMETER_TYPE_INTEGER +
                    " WHERE cid=? AND pid=?");
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            rs = ps.executeQuery();
            while (rs.next()) {
                foundRows = rs.getInt(1);
            }
            rs.close();
            ps.close();

            index = 1;
            if (foundRows == 0) {
                ps = con.prepareStatement("INSERT INTO " +
                        CONTRACT_PARAMETER_TYPE_INTEGER +
                        " SET cid=?, pid=?, val=?");
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setInt(index++, value);
                changeRows = ps.executeUpdate();
                ps.close();
            } else {
                // Same guarded UPDATE: an equal reference id affects 0 rows and skips the log.
                ps = con.prepareStatement("UPDATE " +
                        CONTRACT_PARAMETER_TYPE_INTEGER +
                        " SET val=? WHERE cid=? AND pid=? AND NOT(val<=>?)");
                ps.setInt(index++, value);
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setInt(index++, value);
                changeRows = ps.executeUpdate();
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (changeRows > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateIntegerParamLog(cid, pid, value, userId);
            }
        }
    }

    /**
     * Возвращает значение параметра изменяемого контракта.
     *
     * @param cid - id  контракта
     * @param pid - идентификатор параметра
     * @return - id договора из параметра или <code>null</code>, если параметр не установлен
     */
    public Integer getContractRefParam(int cid, int pid) {
        Integer result = null;
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_INTEGER +
                    " WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            rs = ps.executeQuery();
            // getInt returns 0 for a SQL NULL, so a row holding NULL reads as 0 rather than null;
            // null means no row or an error.
            if (rs.next())
                result = rs.getInt(1);
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Возвращает значения параметров контракта
     * @param cid
     * @param pids список pid, которые нужно получить. Если null, то запрос на получение всех.
     * @return
     * @throws SQLException
     */
    public Map<Integer, Integer> getContractRefParamMap(int cid, Set<Integer> pids) throws SQLException {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT pid, val FROM ");
        query.append(CONTRACT_PARAMETER_TYPE_INTEGER);
        query.append(" WHERE cid=?");

        // Unlike the other map getters, this one binds cid as a parameter and lets SQLException
        // escape directly instead of wrapping it in BGException.
        PreparedStatement ps = con.prepareStatement(query.toString());
        ps.setInt(1, cid);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            int pid = rs.getInt(1);
            if (pids != null && !pids.contains(pid)) {
                continue;
            }
            result.put(pid, rs.getInt(2));
        }

        rs.close();
        ps.close();

        return result;
    }

    /**
     * Записывает в лог текущее значение параметра.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     * @param userId
     */
    private void updateIntegerParamLog(int cid, int pid, Integer value, int userId) {
        try {
            int index = 1;

            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_INTEGER +
                    "_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            // setObject with a null Integer writes SQL NULL, which deleteContractRefParam relies
            // on to mark a removal.
            ps.setObject(index++, value);
            ps.setInt(index++, userId);
            ps.executeUpdate();

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Удаляет параметр у контракта и пишет в лог
     */
    public void deleteContractRefParam(int cid, int pid, int userId) throws BGException {
        // There is no return value here. A removal is logged as NULL under the same conditions as
        // for the other types.
        if (deleteParameter(cid, pid) > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateIntegerParamLog(cid, pid, null, userId);
            }
        }
    }

    /***************************************************************************
     * CONTRACT_PARAMETER_TYPE_LIST
     * Лист
     **************************************************************************/
    
    /**
     * Возвращает значение параметра изменяемого контракта.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @return - идентификатор значения списка или <code>null</code>,
     *           если параметр не установлен
     */
    public Integer getListParam(int cid, int pid) {
        Integer result = null;
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            query = "SELECT val FROM " + CONTRACT_PARAMETER_TYPE_LIST +
                    " WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            rs = ps.executeQuery();
            // Only the first row is read, and a NULL val reads as 0 through getInt.
            if (rs.next())
                result = new Integer(rs.getInt(1));

            rs.close();
            ps.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    
    public boolean isListValueUsed(int id) throws SQLException {
        boolean result = false;

        // Counts rows across every contract whose stored list id equals id. Any count above 0
        // gives true.
        PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + CONTRACT_PARAMETER_TYPE_LIST + " WHERE val=?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = rs.getInt(1) > 0;
        }
        rs.close();
        ps.close();

        return result;
    }

    public String getListParamValue(int cid, int pid)  {
        String result = null;

        try {
            StringBuilder query = new StringBuilder(100);
            // A val below 1 selects the free-text custom_value, otherwise the title joined from
            // _values. For example val 0 returns custom_value, and val 12 returns the title of
            // _values row 12, or null if that row does not exist (LEFT JOIN).
            query
                    .append("SELECT if ( cp.val < 1, cp.custom_value, vls.title ) FROM ")
                    .append(CONTRACT_PARAMETER_TYPE_LIST)
                    .append(" as cp LEFT JOIN ")
                    .append(CONTRACT_PARAMETER_TYPE_LIST)
                    .append("_values as vls ON vls.id=cp.val");
            query
                    .append(" WHERE cid=? AND cp.pid=?");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ResultSet rs = ps.executeQuery();
            // Only the first row counts; no row or an error leaves null.
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @param cid
     * @param pids список pid, которые нужно получить. Если null, то запрос на получение всех.
     * @return
     */
    public Map<Integer, ListParamValue> getListParamValueMap(int cid, Set<Integer> pids)
            throws BGException {
        Map<Integer, ListParamValue> result = new HashMap<Integer, ListParamValue>();
        try {
            String query = "SELECT cp.pid, cp.val, vls.title, cp.custom_value FROM " +
                    CONTRACT_PARAMETER_TYPE_LIST + " as cp LEFT JOIN " +
                    CONTRACT_PARAMETER_TYPE_LIST + "_values as vls ON vls.id=cp.val WHERE cid=" + cid;

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                int pid = rs.getInt(1);
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                // Each value carries the raw id, the joined title (null when no _values row
                // matches) and the custom text, so the caller can apply the same choice that
                // getListParamValue makes in SQL.
                ListParamValue listParamValue = new ListParamValue();
                listParamValue.setId(rs.getInt(2));
                listParamValue.setValue(rs.getString(3));
                listParamValue.setCustomValue(rs.getString(4));
                result.put(pid, listParamValue);
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Задает значение параметра изменяемого контракта.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     */
    public void updateListParam(int cid, int pid, ListParamValue value, int userId) {
        int changeRows = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            int index = 1;

            int foundRows = 0;
            ps = con.prepareStatement("SELECT count(*) FROM " +
                    CONTRACT_PARAMETER_TYPE_LIST +
                    " WHERE cid=? AND pid=?");
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            rs = ps.executeQuery();
            while (rs.next()) {
                foundRows = rs.getInt(1);
            }
            rs.close();
            ps.close();

            index = 1;
            // value must not be null, since getId and getCustomValue are read in both branches.
            if (foundRows == 0) {
                StringBuilder sb = new StringBuilder();
                sb
                        .append("INSERT INTO ")
                        .append(CONTRACT_PARAMETER_TYPE_LIST)
                        .append(" SET cid=?, pid=?, val=?, custom_value=?");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setInt(index++, value.getId());
                ps.setString(index++, value.getCustomValue());
                changeRows = ps.executeUpdate();
                ps.close();
            } else {
                StringBuilder sb = new StringBuilder();
                // The row is left untouched only when both the list id and the custom text match
                // NULL-safely. A change in either one updates the row and counts as a change.
                sb
                        .append("UPDATE ")
                        .append(CONTRACT_PARAMETER_TYPE_LIST)
                        .append(" SET val=?, custom_value=?")
                        .append(" WHERE cid=? AND pid=? AND NOT(val<=>? AND custom_value<=>?)");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(index++, value.getId());
                ps.setString(index++, value.getCustomValue());
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                ps.setInt(index++, value.getId());
                ps.setString(index++, value.getCustomValue());
                changeRows = ps.executeUpdate();
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (changeRows > 0) {
            if (checkParameterHistoryLogging(pid)) {
                // The log receives the id and the custom text; updateListParamLog turns them into
                // a title.
                updateListParamLog(cid, pid, value.getId(), value.getCustomValue(), userId);
            }
        }
    }

    /**
     * Записывает в лог текущее значение параметра.
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра нового контракта
     * @param customValue - произвольное значение
     * @param userId
     */
    public void updateListParamLog(int cid, int pid, Integer value, String customValue, int userId) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;
            // title starts as "". With a null value, which comes from a deletion, no lookup runs,
            // so the log gets a NULL val and an empty title.
            String title = "";
            if (value != null) {
                query = "SELECT title FROM " + CONTRACT_PARAMETER_TYPE_LIST + "_values WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, value);
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    title = rs.getString(1);
                ps.close();
            }
            // Id 0 logs the free text instead of any looked-up title. For example value 0 with
            // customValue "other" logs "other", while value 12 logs the title of _values row 12,
            // or "" if there is none.
            if (value != null && value == 0) {
                title = customValue;
            }
            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_LIST +
                    "_log SET cid=?, pid=?, val=?, title=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            ps.setObject(index++, value);
            ps.setString(index++, title);
            ps.setInt   (index++, userId);
            ps.executeUpdate();

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A deletion is logged with a NULL val and an empty title.
     */
    public ContractParameterManager deleteListParam(int cid, int pid, int userId) throws BGException {
        if (deleteParameter(cid, pid) > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateListParamLog(cid, pid, null, null, userId);
            }
        }
        return this;
    }

    /***************************************************************************
     * Остальные методы, параметры, константы
     **************************************************************************/

    /**
     * Устанавливает признак принадлежности к группе.
     *
     * @param cid   - id контракта
     * @param group - необходимая группа
     */
    public void setGroup(int cid, int group) {
        try {

            // Sets bit number group in the contract's gr mask and leaves the other bits alone. For
            // example group 3 ORs in 8, and repeating the call changes nothing.
            String query = "UPDATE contract SET gr=gr|(1<<?) WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setLong(1, group);
            ps.setInt(2, cid);

            ps.executeUpdate();

            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Снимает признак принадлежности к группе.
     *
     * @param cid   - id контракта
     * @param group - необходимая группа
     */
    public void unsetGroup(int cid, int group) {
        try {

            // Clears bit number group: gr 13 (binary 1101) with group 2 becomes 9 (binary 1001). A
            // bit that is already clear stays clear.
            String query = "UPDATE contract SET gr=gr&~(1<<?) WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setLong(1, group);
            ps.setInt(2, cid);

            ps.executeUpdate();

            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Возвращает email из параметра контракта
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @return - строка с email или <code>null</code>, если параметр не установлен
     */
    public String getEmailFromParam(int cid, int pid) {
        // The dedicated email table is tried first.
        ContractEmailParamValue mailParam = getEmailParam(cid, pid);

        if (mailParam != null) {
            return mailParam.getEmail();
        }

        // With no email row, the same pid is looked up in the string table, so a parameter stored
        // as plain text still yields an address; null only if neither table has it.
        return getStringParam(cid, pid);
    }

    /**
     * Возвращает значение параметра
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @return - значение параметра или <code>null</code>, если параметр не установлен
     */
    public ContractEmailParamValue getEmailParam(int cid, int pid) {
        ContractEmailParamValue result = null;

        String query = null;
        PreparedStatement ps = null;
        try {
            // Only the first row is used. Its id is the key that deleteParam's _mail cleanup
            // matches against eid.
            query = "SELECT id, email FROM " + CONTRACT_PARAMETER_TYPE_EMAIL + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new ContractEmailParamValue();
                result.setEmailId(rs.getInt("id"));
                result.setEmail(rs.getString("email"));
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param cid
     * @param pids список pid, которые нужно получить. Если null, то запрос на получение всех.
     * @return
     * @throws BGException
     */
    public Map<Integer, ContractEmailParamValue> getEmailParamMap(int cid, Set<Integer> pids)
            throws BGException {
        Map<Integer, ContractEmailParamValue> result = new HashMap<Integer, ContractEmailParamValue>();
        try {
            String query = "SELECT id, email, pid FROM " + CONTRACT_PARAMETER_TYPE_EMAIL +
                    " WHERE cid=" + cid;

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                int pid = rs.getInt("pid");
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                ContractEmailParamValue value = new ContractEmailParamValue();
                value.setEmailId(rs.getInt("id"));
                value.setEmail(rs.getString("email"));
                result.put(pid, value);
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Задает значение параметра
     *
     * @param cid   - id контракта
     * @param pid   - идентификатор параметра
     * @param value - значение параметра
     */
    public void updateEmailParam(int cid, int pid, ContractEmailParamValue value, int userId) {
        // A null value is ignored entirely: nothing is written and nothing is logged.
        if (value != null) {
            try {
                int foundRows = 0;
                int changeRows = 0;
                String query = null;
                PreparedStatement ps = null;

                query = "SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_EMAIL + " WHERE cid=? AND pid=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setInt(2, pid);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    foundRows = rs.getInt(1);
                }
                rs.close();
                ps.close();

                // Any existing row leads to the guarded UPDATE. Otherwise a new row is inserted.
                if (foundRows > 0) {
                    // The NULL-safe <=> lets a stored NULL email be overwritten by this UPDATE.
                    query = "UPDATE " + CONTRACT_PARAMETER_TYPE_EMAIL + " SET email=? WHERE cid=? AND pid=? AND NOT(email<=>?)";
                    ps = con.prepareStatement(query);
                    ps.setString(1, value.getEmail());
                    ps.setInt(2, cid);
                    ps.setInt(3, pid);
                    ps.setString(4, value.getEmail());
                    changeRows = ps.executeUpdate();
                    ps.close();
                } else {
                    query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_EMAIL + " SET cid=?, pid=?, email=?";
                    // RETURN_GENERATED_KEYS lets ServerUtils.lastInsertId read the new row's id,
                    // which is written back into the caller's value. The UPDATE path leaves
                    // emailId as it was passed.
                    ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                    ps.setInt(1, cid);
                    ps.setInt(2, pid);
                    ps.setString(3, value.getEmail());
                    changeRows = ps.executeUpdate();
                    value.setEmailId(ServerUtils.lastInsertId(ps));
                    ps.close();
                }
                // Both branches feed the same check. A successful INSERT reports one row and so is
                // always logged when history is on.
                if (changeRows > 0) {
                    if (checkParameterHistoryLogging(pid)) {
                        updateEmailParamLog(cid, pid, value, userId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Запись в лог текущего состояния параметра.
     *
     * @param cid
     * @param pid
     * @param value
     * @param userId
     */
    public void updateEmailParamLog(int cid, int pid, ContractEmailParamValue value, int userId) {
        try {
            int index = 1;

            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_EMAIL +
                    "_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            // Only the email text is logged. A null value fails at getEmail, ends in the catch
            // block and writes no row.
            ps.setString(index++, value.getEmail());
            ps.setInt(index++, userId);
            ps.executeUpdate();

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /***************************************************************************
     * CONTRACT_PARAMETER_TYPE_ADDRESS
     * адреа
     **************************************************************************/
    
    /**
     * Возвращает значение параметра
     *
     * @param cid - id контракта
     * @param pid - идентификатор параметра
     * @return - значение параметра или <code>null</code>, если параметр не установлен
     */
    public ContractAddressParamValue getAddressParam(int cid, int pid) {
        ContractAddressParamValue result = null;

        String query = null;
        PreparedStatement ps = null;
        try {
            query = "SELECT * FROM " + CONTRACT_PARAMETER_TYPE_ADDRESS + " WHERE cid=? AND pid=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new ContractAddressParamValue();
                // getInt gives 0 for NULL hid, pod or floor columns, so an unset house id reads as
                // 0.
                result.setHouseId(rs.getInt("hid"));
                result.setPod(rs.getInt("pod"));
                result.setFlat(rs.getString("flat"));
                result.setRoom(rs.getString("room"));
                result.setFloor(rs.getInt("floor"));
                result.setAddress(rs.getString("address"));
                result.setComment(rs.getString("comment"));
                result.setFormatKey(rs.getString("format_key"));
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Возвращает адресные парааметры контракта
     * @param cid
     * @param pids список pid, параметры которых нужно получить. Если null, то запрос на получение всех.
     * @return
     * @throws BGException
     */
    public Map<Integer, ContractAddressParamValue> getAddressParamMap(int cid, Set<Integer> pids)
            throws BGException {
        Map<Integer, ContractAddressParamValue> result = new HashMap<Integer, ContractAddressParamValue>();
        try {
            String query = "SELECT * FROM " + CONTRACT_PARAMETER_TYPE_ADDRESS + " WHERE cid=" + cid;
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                int pid = rs.getInt("pid");
                if (pids != null && !pids.contains(pid)) {
                    continue;
                }
                ContractAddressParamValue value = new ContractAddressParamValue();
                value.setHouseId(rs.getInt("hid"));
                value.setPod(rs.getInt("pod"));
                value.setFlat(rs.getString("flat"));
                value.setRoom(rs.getString("room"));
                value.setFloor(rs.getInt("floor"));
                value.setAddress(rs.getString("address"));
                value.setComment(rs.getString("comment"));
                value.setFormatKey(rs.getString("format_key"));
                result.put(pid, value);
            }
            rs.close();
            st.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    public Map<Integer, Integer> getAddressCustomParam() {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        // Counts, per pid and across all contracts, the address rows whose hid is 0, the same rows
        // that searchCustomAddress lists; the result maps pid to that count.
        String sql = "SELECT pid, count(*) FROM " + CONTRACT_PARAMETER_TYPE_ADDRESS + " where hid='0' group by pid";
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                map.put(rs.getInt("pid"), rs.getInt(2));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    /**
     * Задает значение параметра
     *
     * @param cid   - id контракта
     * @param pid   - идентификатор параметра
     * @param value - значение параметра
     */
    public void updateAddressParam(int cid, int pid, ContractAddressParamValue value, int userId) throws BGException {
        try {
            boolean foundRows = false;
            int changeRows = 0;

            PreparedStatement ps = null;
            StringBuilder query = new StringBuilder();

            query.append("SELECT ").append("count(*)").append(" FROM ");
            query.append(CONTRACT_PARAMETER_TYPE_ADDRESS);
            query.append(" WHERE ").append("cid=? AND pid=?");
            ps  = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                foundRows = rs.getInt(1) > 0;
            }
            rs.close();
            ps.close();

            int index = 1;
            // With an existing row the full address is rewritten only if some field differs.
            // Otherwise a new row is inserted.
            if (foundRows) {
                query = new StringBuilder();
                query.append("UPDATE ");
                query.append(CONTRACT_PARAMETER_TYPE_ADDRESS);
                query.append(" SET ");
                query.append("hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=?, format_key=?");
                query.append(" WHERE ");
                // The address fields are bound twice: once for SET and once for the change test,
                // in the same order. Changing the field order in setAddressPs would break both.
                // The NULL-safe <=> keeps a NULL column from hiding a change in the test.
                query.append("cid=? AND pid=? AND NOT(hid<=>? AND pod<=>? AND flat<=>? AND room<=>? AND floor<=>? AND address<=>? AND comment<=>? AND format_key<=>?)");
                ps = con.prepareStatement(query.toString());
                index = setAddressPs(value, ps, index);
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);

                // The second binding starts at index 11 (eight fields, then cid at 9 and pid at
                // 10), filling placeholders 11 to 18 of the NOT(...) test.
                index = setAddressPs(value, ps, index);

                changeRows = ps.executeUpdate();
                ps.close();
            } else {
                query = new StringBuilder();

                query.append("INSERT INTO ");
                query.append(CONTRACT_PARAMETER_TYPE_ADDRESS);
                query.append(" SET ");
                // The column order matches setAddressPs followed by cid and pid, which is why the
                // INSERT lists hid first and the ids last.
                query.append("hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=?, format_key=?, cid=?, pid=?");

                ps = con.prepareStatement(query.toString());
                index = setAddressPs(value, ps, index);
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);

                changeRows = ps.executeUpdate();
                ps.close();
            }

            if (changeRows > 0) {
                if (checkParameterHistoryLogging(pid)) {
                    updateAddressParamLog(cid, pid, value, userId);
                }
            }

        } catch (Exception ex) {
            // Every failure, including a null value reaching setAddressPs, surfaces as
            // BGException.
            throw new BGException(ex);
        }
    }

    /**
     * Запись в лог текущего состояния параметра.
     *
     * @param cid
     * @param pid
     * @param value
     * @param userId
     */
    private void updateAddressParamLog( int cid, int pid, ContractAddressParamValue value, int userId) {
        try {
            int index = 1;
            String query = null;
            PreparedStatement ps = null;
            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_ADDRESS +
                    "_log SET cid=?, pid=?, val=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.setInt(index++, pid);
            // Only the text address is logged. A null value, which comes from deleteAddressParam,
            // writes SQL NULL.
            if (value != null) {
                ps.setString(index++, value.getAddress());
            } else {
                ps.setObject(index++, null);
            }
            ps.setInt(index++, userId);
            ps.executeUpdate();

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the eight address fields from index onward and returns the next free index. For
     * example index 1 fills 1 to 8 and returns 9. updateAddressParam depends on this order
     * matching its SQL.
     */
    private int setAddressPs(ContractAddressParamValue value, PreparedStatement ps, int index) throws SQLException {
        ps.setInt(index++, value.getHouseId());
        ps.setInt(index++, value.getPod());
        ps.setString(index++, value.getFlat());
        ps.setString(index++, value.getRoom());
        ps.setInt(index++, value.getFloor());
        ps.setString(index++, value.getAddress());
        ps.setString(index++, value.getComment());
        ps.setString(index++, value.getFormatKey());
        return index;
    }

    public void deleteAddressParam(int cid, int pid, int userId) throws BGException{
        // A removed address is logged as NULL when history is on for the pid.
        if (deleteParameter(cid, pid) > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updateAddressParamLog(cid, pid, null, userId);
            }
        }
    }

    /***************************************************************************
     * CONTRACT_PARAMETER_TYPE_PHONE
     * Телефоны
     **************************************************************************/

    /**
     * Если набор телефонов изменился, чистит таблицу телефонов у контракта с pid и записывает новый набор
     * @param cid
     * @param pid
     * @param value
     */
    public void updatePhoneParam(int cid, int pid, PhoneParamValue  value, int userId) {
        // A null value is ignored: no comparison, no write and no log.
        if (value != null) {
            ResultSet rs = null;
            PreparedStatement ps = null;
            boolean flagIsChange = false;
            try {
                int index = 1;
                //Количество телефонов в базе
                int rowCountBD = 0;

                //Получение количества телефонов в базе
                ps  = con.prepareStatement("SELECT count(*) FROM " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " WHERE cid=? AND pid=?");
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                rs = ps.executeQuery();
                while (rs.next()) {
                    rowCountBD = rs.getInt(1);
                }
                rs.close();
                ps.close();

                index = 1;

                ps  = con.prepareStatement(  "SELECT " +
                                        "phone, comment, format " +
                                "FROM " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM +
                " WHERE cid=? AND pid=?");
                ps.setInt(index++, cid);
                ps.setInt(index++, pid);
                rs = ps.executeQuery();

                //Сравнение телефонов из таблицы с переданными
                if(rowCountBD == value.size()){
                    int n = 0;
                    while (rs.next()) {
                        PhoneParamItem item = value.getPhoneItem(n);
                        String bdFild       = rs.getString("comment")+rs.getString("phone");
                        String clientFild   = item != null ? item.getComment() + item.getPhone() : "";
                        String bdFormat     = rs.getString("format");
                        String clientFormat = item != null ? item.getFormat() : "";
                        if(!bdFild.equals(clientFild) || !clientFormat.equals(bdFormat)){
                            flagIsChange = true;
                        }
                        n++;
                    }
                }else{
                    flagIsChange = true;
                }

                rs.close();
                ps.close();

                String query = null;
                // A change rewrites everything: both the item and header rows for this pid and cid
                // are deleted, then the header and every item are inserted again. When the set
                // matches, nothing is written.
                if (flagIsChange) {
                    index = 1;

                    query = "DELETE FROM " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " WHERE pid=? AND cid=? ";
                    ps = con.prepareStatement(query);
                    ps.setInt(index++, pid);
                    ps.setInt(index++, cid);
                    ps.executeUpdate();
                    ps.close();

                    index = 1;

                    query = "DELETE FROM " + CONTRACT_PARAMETER_TYPE_PHONE + " WHERE pid=? AND cid=? ";
                    ps = con.prepareStatement(query);
                    ps.setInt(index++, pid);
                    ps.setInt(index++, cid);
                    ps.executeUpdate();
                    ps.close();

                    index = 1;
                    query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_PHONE + " SET pid=?, cid=?, value=?";
                    ps = con.prepareStatement(query);
                    ps.setInt(index++, pid);
                    ps.setInt(index++, cid);
                    // A null phone string is stored as "" rather than NULL.
                    ps.setString(index++, value.getPhones() == null ? "" : value.getPhones());
                    ps.executeUpdate();
                    ps.close();

                    index = 1;
                    query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_PHONE_ITEM + " SET pid=?, cid=?, n=?, " +
                            "phone=?, format=?, comment=?";
                    ps = con.prepareStatement(query);
                    ps.setInt(index++, pid);
                    ps.setInt(index++, cid);
                    // Parameters 1 and 2 are bound once and stay bound across executions, since
                    // JDBC keeps values until cleared, so each pass rebinds from index 3. n is
                    // stored 1-based: the first item gets n 1.
                    for(int n = 0; n < value.size(); n++){
                        index = 3;
                        PhoneParamItem item = value.getPhoneItem(n);

                        ps.setInt(index++, n+1);
                        ps.setString(index++, item.getPhone());
                        ps.setString(index++, item.getFormat());
                        ps.setString(index++, item.getComment());
                        ps.executeUpdate();
                    }
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Unlike the other setters, this log row is written on any detected change without
            // consulting the parameter's history flag.
            if (flagIsChange) {
                updatePhoneParamLog(cid, pid, value, userId);
            }
        }
    }

    public String getPhoneParamStringValue(int cid, int pid) {
        // Returns "" when there is no row, but null when the row exists and its value column is
        // NULL.
        String result = "";

        try {
            StringBuilder query = new StringBuilder(50);
            query.append("SELECT value FROM ").append(CONTRACT_PARAMETER_TYPE_PHONE).append(" WHERE cid=? AND pid=?");
            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Записывает в лог текущее значение параметра.
     *
     * @param cid - id изменяемого контракта
     * @param pid - идентификатор параметра
     * @param value - добавляемое значение параметра
     */
    private void updatePhoneParamLog(int cid, int pid, PhoneParamValue value, int userId) {
        try {
            int index = 1;

            String query = null;
            PreparedStatement ps = null;

            query = "INSERT INTO " + CONTRACT_PARAMETER_TYPE_PHONE +
                    "_log SET pid=?, cid=?, val=?, data=?, dt_change=now(), user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, pid);
            ps.setInt(index++, cid);
            // With a null value, which comes from deletePhoneParam, both the phone string and the
            // data column are logged as NULL.
            if(value != null) {
                ps.setString(index++, value.getPhones());
                ps.setString(index++, value.getData());
            }else{
                ps.setString(index++, null);
                ps.setString(index++, null);
            }
            ps.setInt(index++, userId);
            ps.executeUpdate();

            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deletePhoneParam(int cid, int pid, int userId) throws BGException{
        // For type 9, deleteParameter reports the item-table count, so this logs only when item
        // rows were removed.
        if (deleteParameter(cid, pid) > 0) {
            if (checkParameterHistoryLogging(pid)) {
                updatePhoneParamLog(cid, pid, null, userId);
            }
        }
    }



    /***************************************************************************
     * Общие методы
     **************************************************************************/

    /**
     * Удаляет у контракта все параметры указанного типа вместе с их логом
     *
     * @param parameterTypeId - тип параметра
     * @param contractId - id изменяемого контракта
     */
    public void deleteParamForContract(int parameterTypeId, int contractId) {
        // Type ids map to tables through getTableName. For example type 5 clears this contract's
        // rows in contract_parameter_type_5 and then in contract_parameter_type_5_log.
        deleteParamForContract(getTableName(parameterTypeId), contractId);
        if (parameterTypeId == 9) //телефоны
            deleteParamForContract(CONTRACT_PARAMETER_TYPE_PHONE_ITEM,contractId);
        // The log is cleared after the values. Each step catches its own errors, so a failure in
        // one does not stop the next.
        deleteParamLogForContract(parameterTypeId, contractId);
    }

    /**
     * Удаляет из лога у контракта все параметры указанного типа
     *
     * @param parameterTypeId - тип параметра
     * @param contractId - id изменяемого контракта
     */
    public void deleteParamLogForContract(int parameterTypeId, int contractId) {
        deleteParamForContract(getTableName(parameterTypeId)+"_log", contractId);
    }

    /**
     * Удаляет из всех таблиц все параметры с указанным pid
     * @param parameterId
     * @throws BGException
     */
    public void deleteParam(int parameterId) throws BGException {
        try {
            int pt = getParamTypeId(parameterId);
            // Type 10 returns at once with nothing deleted. An unknown pid makes getParamTypeId
            // throw, and that is rewrapped below.
            if (pt == 10) {
                return;
            }

            // For type 3, the _mail rows whose eid matches an email row of this pid are removed
            // first, because the join needs those email rows to still exist.
            if (pt == 3) {
                PreparedStatement ps = con.prepareStatement("DELETE m.* FROM contract_parameter_type_3_mail m LEFT JOIN contract_parameter_type_3 t ON t.id=m.eid WHERE t.pid=" + parameterId);
                ps.executeUpdate();
                ps.close();
            }

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM ").append(getTableName(pt));
            query.append(" WHERE pid=?");
            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, parameterId);
            ps.executeUpdate();
            ps.close();

            // For type 9, the per-number rows of this pid are cleared in the _item table across
            // all contracts after the header rows.
            if (pt == 9) {
                //пара клятых телефонов на контракте
                ps = con.prepareStatement("DELETE FROM " + getTableName(9) + "_item WHERE pid=" + parameterId);
                ps.executeUpdate();
                ps.close();
            }

        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }
    
    /**
     * Удаляет из всех таблиц логи сохранения всех договоров с указанным pid
     * @param parameterId
     * @throws BGException
     */
    public void deleteParamLog(int parameterId) throws BGException {
        try {
            // Type 10 again deletes nothing. Here only SQLException is wrapped, and a BGException
            // for an unknown pid passes through unchanged.
            int pt = getParamTypeId(parameterId);
            if (pt == 10) {
                return;
            }

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM ").append(getTableName(pt));
            query.append("_log WHERE pid=?");
            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, parameterId);
            ps.executeUpdate();
            ps.close();

        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }
    


    private void deleteParamForContract(String tableName, int cid) {
        try {

            int index = 1;
            String query = null;
            PreparedStatement ps = null;

            // Errors are printed and not thrown, so the caller's following steps still run.
            query = "DELETE FROM " + tableName + " WHERE cid=?";
            ps = con.prepareStatement(query);
            ps.setInt(index++, cid);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int deleteParameter(int contractId, int parameterId) throws BGException {
        int updateRows = 0;
        // The type is resolved outside the try, so an unknown pid throws before any delete runs.
        int parameterTypeId = getParamTypeId(parameterId);
        try {
            PreparedStatement ps = null;
            ps = con.prepareStatement("DELETE FROM "+getTableName(parameterTypeId)+" WHERE cid=? AND pid=?");
            ps.setInt(1, contractId);
            ps.setInt(2, parameterId);
            updateRows = ps.executeUpdate();
            ps.close();
            //пара клятых телефонов на контракте
            if(parameterTypeId == 9) {
                ps = con.prepareStatement("DELETE FROM " + getTableName(9) + "_item WHERE cid=? AND pid=?");
                ps.setInt(1, contractId);
                ps.setInt(2, parameterId);
                // For type 9 updateRows is overwritten with the item-table count. The callers' ">
                // 0" check therefore reflects item rows, not the header row.
                updateRows = ps.executeUpdate();
                ps.close();
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        return updateRows;
    }
    
    public List<ParameterHistoryEntry> getParameterHistory(int cid, int pid) throws BGException {
        List<ParameterHistoryEntry> result = new ArrayList<ParameterHistoryEntry>();
        try {
            int parameterTypeId = getParamTypeId(pid);
            // getValueSelect supplies column 1. Columns 2 to 4 are dt_change, the user name from
            // the LEFT JOIN (null when no user row matches) and the raw user_id. Rows come oldest
            // first.
            String query = "SELECT " + getValueSelect(parameterTypeId) + ", log.dt_change, user.name, user_id " +
                    " FROM " + getTableName(parameterTypeId)+"_log AS log " +
                    " LEFT JOIN user ON log.user_id=user.id " +
                    " WHERE log.cid=? AND log.pid=? " +
                    " ORDER BY log.dt_change";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, pid);
            ResultSet rs = ps.executeQuery();
            
            while (rs.next()) {
                ParameterHistoryEntry entry = new ParameterHistoryEntry();
                entry.setValue(rs.getString(1));
                entry.setDate(TimeUtils.convertTimestampToDate(rs.getTimestamp(2)));
                int userId = rs.getInt(4);
                // -1 and 0 get fixed labels. Any other id shows the user name, or "??? [userId=N]"
                // when no user row exists; for example user_id 42 with no user row gives "???
                // [userId=42]".
                if(userId == -1){
                    entry.setUser("Пользователь");
                }else if (userId == 0) {
                    entry.setUser("Сервер");
                }else {
                    if (rs.getString(3) != null) {
                        entry.setUser(rs.getString(3));
                    } else {
                        entry.setUser("??? [userId=" + userId + "]");
                    }
                }
                result.add(entry);
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        return result;        
    }
    
    public void clearParameterHistory(int cid, int pid, int parameterTypeId) throws SQLException {
        // The caller supplies the type id directly, so no pid lookup happens. A wrong id clears
        // another type's log table.
        String sql = "DELETE FROM " + getTableName(parameterTypeId) + "_log WHERE cid=? AND pid=?";
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setInt(1, cid);
        ps.setInt(2, pid);
        ps.executeUpdate();
        ps.close();
    }

    public String getTableName(int parameterTypeId) {
        // Any int yields a name with no check that the type exists. For example 5 gives
        // "contract_parameter_type_5", and 9 is redirected to the phone table.
        String tableName = "contract_parameter_type_" + parameterTypeId;
        if (parameterTypeId == 9)
            tableName = CONTRACT_PARAMETER_TYPE_PHONE;
        return tableName;
    }

    public List<String> getEmailParameterByContractId(int contractId)
            throws SQLException {
        List<String> list = new ArrayList<String>();
        StringBuffer query = new StringBuffer();

        query.append("SELECT ");
        query.append(" email ");
        query.append(" FROM ");
        query.append(CONTRACT_PARAMETER_TYPE_EMAIL);
        query.append(" WHERE ");
        query.append("cid=?");

        PreparedStatement ps = con.prepareStatement(query.toString());
        ps.setInt(1, contractId);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            // Blank addresses are skipped, so the list holds only non-blank emails of the contract
            // in result order.
            if (!Utils.isBlankString(rs.getString(1))) {
                list.add(rs.getString(1));
            }
        }
        rs.close();
        ps.close();
        return list;
    }

    public List<IdTitle> getAllParams(int cid, String tableName, String pids) {
        List<IdTitle> result = new ArrayList<IdTitle>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuilder query = new StringBuilder();
            // The table name is wrapped in backticks with inner backticks doubled, so a`b becomes
            // `a``b` and is read as one identifier.
            query
                    .append("SELECT param.pid, pref.title")
                    .append(" FROM ")
                    .append('`').append(tableName.replace("`", "``")).append('`')
                    .append(" AS param LEFT JOIN contract_parameters_pref AS pref ON param.pid=pref.id ")
                    .append(" WHERE param.cid=?");
            List<Integer> pidList = new ArrayList<Integer>();
            if(pids != null){
                // Example: pids " 3, ,7" gives [3, 7] and "IN (?,?)", bound at indexes 2 and 3
                // after cid at 1. With pids null, no pid condition is added.
                for (String part : pids.split(",")) {
                    String p = part.trim();
                    if (!p.isEmpty()) {
                        // A non-numeric part throws NumberFormatException before any query runs.
                        // It is caught below, and the method returns an empty list.
                        pidList.add(Integer.parseInt(p));
                    }
                }
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < pidList.size(); i++) {
                    if (i > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                }
                query
                        .append(" AND param.pid IN (").append(placeholders).append(")");
            }
            ps = con.prepareStatement(query.toString());
            int index = 1;
            ps.setInt(index++, cid);
            for (Integer p : pidList) {
                ps.setInt(index++, p);
            }
            rs = ps.executeQuery();
            while(rs.next()) {
                result.add(new IdTitle(rs.getInt("pid"), rs.getString("pref.title")));
            }
            rs.close();
            ps.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Копирует все параметры договоров по условию
     * @param where например: "cid=3115 AND pid=35"
     * @param valuesPairs значения в таблицах, которые необходимо заменить.
     */
    public void copyContractParams(String where, Map<String, ColumnValue> valuesPairs) {
        // Tables are copied in this fixed order inside one try, so an exception in one table stops
        // the remaining ones and is only printed.
        TableCopier copier = new TableCopier(con);
        try {
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_STRING, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_ADDRESS, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_EMAIL, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_SERVICING_PERSON, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_BOOLEAN, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_DATE, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_LIST, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_INTEGER, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_PHONE, where, valuesPairs);
            copier.copyRecord(CONTRACT_PARAMETER_TYPE_PHONE_ITEM, where, valuesPairs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void searchCustomAddress(SearchResult<ContractAddressParamValue> searchResult, int parameterId) throws BGException {
        // A null searchResult does nothing. Found rows are appended to the list already held by
        // searchResult.
        if (searchResult != null) {
            Page page = searchResult.getPage();
            List<ContractAddressParamValue> result = searchResult.getList();
            try {
                StringBuilder query = new StringBuilder();
                // SQL_CALC_FOUND_ROWS together with page.sqlLimit() lets ServerUtils.foundRows,
                // run right after on the same connection, report the total number of matches
                // regardless of the limit.
                query
                        .append("SELECT SQL_CALC_FOUND_ROWS cid, address, comment, pid FROM ").append(CONTRACT_PARAMETER_TYPE_ADDRESS)
                        .append(" WHERE pid= ").append(parameterId).append(" AND hid=0")
                        .append(page.sqlLimit());
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(query.toString());
                while (rs.next()) {
                    ContractAddressParamValue value = new ContractAddressParamValue();
                    value.setContractId(rs.getInt("cid"));
                    value.setParameterId(rs.getInt("pid"));
                    value.setAddress(rs.getString("address"));
                    value.setComment(rs.getString("comment"));
                    result.add(value);

                }
                rs.close();
                st.close();

                page.setRecordCount(ServerUtils.foundRows(con));
            } catch (Exception e) {
                throw new BGException(e);
            }
        }
    }
    
    private String getValueSelect(int parameterType) {
        String title = "log.val as value";
        // Type 7 shows the id together with the logged title. For example val 12 with title "Gold"
        // becomes "[id=12] Gold", a null title becomes "[id=12] ", and a NULL val makes MySQL's
        // CONCAT return NULL.
        if (parameterType == 7) {
            title = "concat( '[id=', CAST(log.val AS CHAR), '] ', IF(ISNULL(log.title),'',log.title) ) as value";
        }
        return title;
    }
    
    public HashMap<Integer, String> getValuesForPids(List<Integer> pids, int cid) {
        Map<Integer, String> dataType1 = null;
        Map<Integer, String> dataType2 = null;
        Map<Integer, String> dataType3 = null;
        Map<Integer, Hashtable<String, Integer>> dataType4 = null;
        Map<String, String> directory = null;
        Map<Integer, String> dataType5 = null;
        Map<Integer, Date> dataType6 = null;
        Map<Integer, String> dataType7 = null;
        Map<Integer, String> dataType8 = null;
        Map<Integer, String> dataType9 = null;

        // LinkedHashMap keeps the order of the pids list, so the output follows the caller's
        // order. Pids without a value are left out.
        HashMap<Integer, String> values = new LinkedHashMap<Integer, String>();
        try {
            for (Integer pid : pids) {
                String value = null;
                // Each type's table is read at most once per call, the first time a pid of that
                // type appears, and all of the contract's rows are loaded then. Later pids of the
                // same type read from the in-memory map.
                switch (getParamTypeId(pid)) {
                    case 1:
                        if (dataType1 == null) {
                            dataType1 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement("SELECT pid, val FROM " + CONTRACT_PARAMETER_TYPE_STRING + " WHERE cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                dataType1.put(new Integer(rs.getInt(1)), rs.getString(2));
                            }
                            rs.close();
                            ps.close();
                        }
                        value = dataType1.get(pid);
                        break;
                    case 2:
                        if (dataType2 == null) {
                            dataType2 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement("SELECT pid, address FROM " + CONTRACT_PARAMETER_TYPE_ADDRESS + " WHERE cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                dataType2.put(new Integer(rs.getInt(1)), rs.getString(2));
                            }
                            rs.close();
                            ps.close();
                        }
                        value = dataType2.get(pid);
                        break;
                    case 3:
                        if (dataType3 == null) {
                            dataType3 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement("SELECT pid, email FROM " + CONTRACT_PARAMETER_TYPE_EMAIL + " WHERE cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                dataType3.put(new Integer(rs.getInt(1)), rs.getString(2));
                            }
                            ps.close();
                        }
                        value = dataType3.get(pid);
                        if (value != null && !value.isEmpty()) {
                            // Line breaks inside a stored email are turned into "; ", so several
                            // addresses show on one line.
                            value = value.replaceAll("\n", "; ");
                        }
                        break;
                    case 4:
                        if (dataType4 == null) {
                            dataType4 = new HashMap<Integer, Hashtable<String, Integer>>();

                            PreparedStatement ps = con.prepareStatement("SELECT pid, val1, val2 FROM " + CONTRACT_PARAMETER_TYPE_SERVICING_PERSON + " WHERE cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                // Counts how often each val2 occurs per pid. For example rows for
                                // pid 4 with val2 "2", "2" and "5" give {"2": 2, "5": 1}, shown
                                // below as "<title of 2>: 2; <title of 5>: 1". The order follows
                                // Hashtable iteration.
                                Integer pd = new Integer(rs.getInt(1));
                                String val2 = rs.getString(3);
                                Hashtable<String, Integer> val = dataType4.get(pd);
                                if (val == null) {
                                    val = new Hashtable<String, Integer>();
                                    val.put(val2, new Integer(1));
                                    dataType4.put(pd, val);
                                } else {
                                    Integer integ = val.get(val2);
                                    val.put(val2, new Integer(integ == null ? 1 : integ.intValue()+1));
                                }
                            }
                            ps.close();
                        }
                        // The directory of titles is loaded once per call and shared by every
                        // type-4 pid.
                        if (directory == null) {
                            directory = new HashMap<String, String>();
                            PreparedStatement ps = con.prepareStatement("SELECT id, title FROM " + CONTRACT_PARAMETER_TYPE_SERVICING_PERSON + "_directory");
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                directory.put(rs.getString(1), rs.getString(2));
                            }
                            rs.close();
                            ps.close();
                        }
                        Hashtable<String, Integer> val = dataType4.get(pid);
                        if (val != null) {
                            StringBuilder buf = new StringBuilder();
                            for (Map.Entry<String, Integer> ent : val.entrySet()) {
                                String title = directory.get(ent.getKey());
                                Integer integ = ent.getValue();
                                if (title != null && integ != null) {
                                    if (buf.length() > 0) buf.append("; ");
                                    buf.append(title);
                                    buf.append(": ");
                                    buf.append(integ.intValue());
                                }
                            }
                            // Entries without a directory title are skipped. If none has a title
                            // the value is "", which is still added because it is not null.
                            value = buf.toString();
                        }
                        break;
                    case 5:
                        if (dataType5 == null) {
                            dataType5 = new HashMap<Integer, String>();

                            PreparedStatement ps = con.prepareStatement("SELECT pid, val FROM " + CONTRACT_PARAMETER_TYPE_BOOLEAN + " WHERE cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                dataType5.put(new Integer(rs.getInt(1)), rs.getString(2));
                            }
                            rs.close();
                            ps.close();
                        }
                        value= dataType5.get(pid);
                        break;
                    case 6:
                        if (dataType6 == null) {
                            dataType6 = new HashMap<Integer, Date>();
                            PreparedStatement ps = con.prepareStatement("SELECT pid, val FROM " + CONTRACT_PARAMETER_TYPE_DATE + " WHERE cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                // NULL dates are skipped, so such a pid gets no entry and produces
                                // no value.
                                if(rs.getDate(2) != null) {
                                    dataType6.put(new Integer(rs.getInt(1)), rs.getDate(2));
                                }
                            }
                            ps.close();
                        }
                        if(dataType6.containsKey(pid)){
                            // Dates are shown as day.month.year with two-digit day and month.
                            value = TimeUtils.format(dataType6.get(pid),"dd.MM.yyyy");
                        }
                        break;
                    case 7:
                        if (dataType7== null) {
                            dataType7 = new HashMap<Integer, String>();

                            PreparedStatement ps = con.prepareStatement("SELECT t1.pid, t2.title, t1.custom_value FROM " + CONTRACT_PARAMETER_TYPE_LIST + " AS t1 " +
                                    "LEFT JOIN " + CONTRACT_PARAMETER_TYPE_LIST +"_values AS t2 ON t1.val=t2.id WHERE t1.cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                String v = rs.getString("t2.title");
                                // The list title is preferred. A blank or unmatched title falls
                                // back to the row's custom_value.
                                if(Utils.notBlankString(v)) {
                                    dataType7.put(new Integer(rs.getInt("t1.pid")), v);
                                }else{
                                    dataType7.put(new Integer(rs.getInt("t1.pid")), rs.getString("t1.custom_value"));
                                }
                            }
                            ps.close();
                        }
                        value = dataType7.get(pid);
                        break;
                    case 8:
                        if (dataType8== null) {
                            dataType8 = new HashMap<Integer, String>();

                            PreparedStatement ps = con.prepareStatement("SELECT t1.pid, contract.title FROM " + CONTRACT_PARAMETER_TYPE_INTEGER + " AS t1 " +
                                    "LEFT JOIN contract ON contract.id=t1.val WHERE t1.cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                // A contract reference is shown as the referenced contract's
                                // title. A missing or blank title gives no entry.
                                if(Utils.notBlankString(rs.getString(2))) {
                                    dataType8.put(new Integer(rs.getInt(1)), rs.getString(2));
                                }
                            }
                            ps.close();
                        }
                        value = dataType8.get(pid);
                            break;
                    case 9:
                        if (dataType9 == null) {
                            dataType9 = new HashMap<Integer, String>();
                            PreparedStatement ps = con.prepareStatement("SELECT pid, value FROM " + CONTRACT_PARAMETER_TYPE_PHONE + " WHERE cid=?");
                            ps.setInt(1, cid);
                            ResultSet rs = ps.executeQuery();
                            while (rs.next()) {
                                dataType9.put(new Integer(rs.getInt(1)), rs.getString(2));
                            }
                            rs.close();
                            ps.close();
                        }
                        value = dataType9.get(pid);
                        break;

                    // Any other type id, for example 10, produces no value for its pid.
                    default:
                        break;
                }
                if (value != null) {
                    values.put(pid, value);
                }
            }
            return values;
        } catch (Exception e) {
            // An exception, including an unknown pid in getParamTypeId, is printed, and the values
            // collected up to that point are returned.
            e.printStackTrace();
        }
        return values;
    }
    
    public int getParamTypeId(int parameterId) throws BGException {
        if (parameterIdTypeMap == null) {
            // The first call loads the whole pid-to-type map through ContractParameterPrefManager
            // on the same connection.
            parameterIdTypeMap = new ContractParameterPrefManager(con).getParamTypeMap();
        }

        Integer result = parameterIdTypeMap.get(parameterId);
        // An unknown pid throws instead of returning a default, which stops callers such as
        // deleteParameter before they touch any table.
        if(result == null) {
            throw new BGException("Type parameterId not found!");
        }
        return result;
    }

    /**
     * Метод для получения всех возможных значений для List параметров, вид "id - title".
     * @param parameterId код(pid) параметра
     * @throws BGException
     */
    public List<IdTitle> getParameterListValues(int parameterId) throws BGException{
        List<IdTitle> list = new ArrayList<IdTitle>();
        try {
            // All entries defined for the pid, sorted alphabetically by title.
            String query = "SELECT id, title FROM " + CONTRACT_PARAMETER_TYPE_LIST + "_values WHERE pid=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, parameterId);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                IdTitle idTitle = new IdTitle(rs.getInt(1), rs.getString(2));
                list.add(idTitle);
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return list;
    }

    /**
     * Метод для возврата значений полученного List параметра.
     * @throws BGException
     */
    public ListParamValue getContractListParamValue(int contractId, int parameterId) throws BGException{
        ListParamValue listParamValue = null;
        try {
            String query = "SELECT val, custom_value FROM " + CONTRACT_PARAMETER_TYPE_LIST + " WHERE pid=? AND cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, parameterId);
            ps.setInt(2, contractId);
            ResultSet rs = ps.executeQuery();
            // If several rows match, the last one wins. value holds the val column as text (the
            // list id), and setId is not called here, unlike in getListParamValueMap. With no row
            // the result is null.
            while(rs.next()) {
                listParamValue = new ListParamValue();
                listParamValue.setValue(rs.getString(1));
                listParamValue.setCustomValue(rs.getString(2));

            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return listParamValue;
    }
}
