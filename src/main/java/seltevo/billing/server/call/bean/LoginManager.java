/*
 * Manages the login records of one module instance in tables whose names end in the module id:
 * user_login_N, user_alias_N, radius_pair_N, and the optional radius_pair_set_N and
 * radius_pair_ip_N. All of them are reached through one shared JDBC connection. A static factory
 * picks a subclass by module name, and the subclass supplies row mapping, login creation and
 * update, and the module-specific data transfer hooks. A move reassigns a login row to another
 * contract, while a wrap from a date closes the old row and copies the login, its aliases and
 * attribute pairs under a new id before calling the subclass hooks and writing memos to both
 * contracts. Other methods check login and alias overlaps within date ranges, replace aliases and
 * attribute pairs, log password changes and build XML lists, and many of them print exceptions and
 * return a default instead of throwing.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;

/**
 * Base for per-module login managers; one instance is bound to one connection and one module id
 * for its whole life.
 */
public abstract class LoginManager {

    /**
     * Shared connection used by every query here; no method in this class closes it, so the caller
     * owns its lifecycle and commit mode.
     */
    protected Connection con;
    /**
     * Always "user_login_" + mid after construction; several methods build the same name inline
     * from mid instead of reading this field.
     */
    protected String tableName;
    /**
     * Module instance id that suffixes every table name and is stored in the mid column of
     * log_login_pswd.
     */
    protected int mid;

    // Получить LoginManager нужного типа. Пока тип зашит жесткими ссылками.
    public static LoginManager getLoginManager(String module, Connection con, int mid) {
        // Only "dialup" and "voiceip" map to a class, so any other name leaves clazz null and the
        // method returns null. A null module name throws inside the try and likewise ends as a
        // printed trace and a null result.
        LoginManager result = null;
        Class clazz = null;
        try {
            if (module.equals("dialup")) {
                clazz = Class.forName(
                        "seltevo.billing.server.dialup.bean.DialUpLoginManager");
            } else if (module.equals("voiceip")) {
                clazz = Class.forName(
                        "seltevo.billing.server.voiceip.bean.VoiceIpLoginManager");
            }
            if (clazz != null) {
                // Passes (con, mid) to the first entry of getConstructors, whose order Java does
                // not specify, so a subclass with a single public (Connection, int) constructor is
                // what makes the choice fixed.
                result =
                        (LoginManager) clazz.getConstructors()[0].newInstance(con, mid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For example, mid 3 gives tableName "user_login_3", and every related table uses the same
     * "_3" suffix.
     */
    public LoginManager(Connection con, int mid) {
        this.con = con;
        this.mid = mid;
        this.tableName = "user_login_" + mid;
    }

    /**
     * Deletes the login row, then its aliases, password log entries and attribute pairs. Each step
     * is a separate statement, so an exception stops the remaining deletes and is only printed.
     * Whether the earlier deletes persist depends on the connection's commit mode.
     */
    public void deleteLogin(int id) {
        try {
            String query = null;
            PreparedStatement ps = null;

            // 1. Удаляем логин
            query = "DELETE FROM user_login_" + this.mid + " WHERE id=?";
            ps = this.con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // 2. Удаляем алиасы
            query = "DELETE FROM user_alias_" + this.mid + " WHERE login_id =?";
            ps = this.con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            query = "DELETE FROM log_login_pswd WHERE mid=? AND lid=?";
            ps = this.con.prepareStatement(query);
            ps.setInt(1, this.mid);
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();

            query = "DELETE FROM radius_pair_" + this.mid + " WHERE id=?";
            ps = this.con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            // Set and IP attribute tables may not exist for a module, so their deletes are skipped
            // rather than failing the whole method.
            if (ServerUtils.tableExists(this.con, "radius_pair_set_" + this.mid)) {
                query = "DELETE FROM radius_pair_set_" + this.mid + " WHERE id=?";
                ps = this.con.prepareStatement(query);
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();
            }

            if (ServerUtils.tableExists(this.con, "radius_pair_ip_" + this.mid)) {
                query = "DELETE FROM radius_pair_ip_" + this.mid + " WHERE id=?";
                ps = this.con.prepareStatement(query);
                ps.setInt(1, id);
                ps.executeUpdate();
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the first matching row through the subclass's getLoginFromResultSet. Returns null both
     * when no row has this id and when a query error occurs, which is only printed.
     */
    public Login getLoginById(int id) {
        Login result = null;
        try {
            String query = "SELECT * FROM " + this.tableName + " WHERE id=?";
            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = getLoginFromResultSet(rs);
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * @deprecated теперь используется {@link #getLoginById(int)}.
     */
    @Deprecated
    public Login getLoginByID(int id) {
        // Pure delegation; both names return the same result.
        return getLoginById(id);
    }

    // Перемещает логин между контрактами.
    public void moveLogin(Login login, int cidFrom, int cidTo, int objectTo, int userId) throws BGException, SQLException {

        // 1, проверка логина - 
        if (login.getDate1() == null) {
            // A login without a start date cannot be moved. An open-ended login gets the current
            // moment as date2 on this object only: the UPDATE below writes cid and object_id, not
            // date2, so this bound is seen by moveLoginData and by later use of the object.
            throw new BGException(
                    "Невозможно перенести логин. Нет даты начала действия.");
        } else if (login.getDate2() == null) {
            login.setDate2(new Date());
        }

        // 2, переносим логин и его связи в новый контракт
        try {
            // 2.1 перенос данных логина
            moveLoginData(login, cidFrom, cidTo);

            // 2.2 Меняем contractId        
            String query =
                    "UPDATE user_login_" + this.mid + " SET cid=?, object_id=? WHERE id=?";
            // Runs after the subclass has moved its data. Any failure in either step is printed
            // and rethrown as BGException with the cause's message, so the memos below are not
            // written.
            PreparedStatement psMoveLogin = con.prepareStatement(query);
            psMoveLogin.setInt(1, cidTo);
            psMoveLogin.setInt(2, objectTo);
            psMoveLogin.setInt(3, login.getId());
            psMoveLogin.executeUpdate();
            psMoveLogin.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw new BGException(
                    "Ошибка переноса: " + e.getMessage());
        }

        // 3, оставляем комментарий в обоих контрактах
        ContractUtils cu = new ContractUtils(this.con);
        // Builds one memo text, with both contract titles, that is shared by the source and target
        // contracts.
        ContractMemoManager memoManager = new ContractMemoManager(this.con);
        ContractMemo memo = new ContractMemo();
        StringBuilder memoText = new StringBuilder(300);
        memoText.append("Логин ");
        memoText.append(login.getLogin());
        memoText.append(" перенесен из договора ");
        memoText.append(cu.getContractTitle(cidFrom, true));
        memoText.append(" в договор ");
        memoText.append(cu.getContractTitle(cidTo, true));

        memo.setSubject("Перенесен логин");
        memo.setComment(memoText.toString());
        memo.setUserId(userId);

        // из cidFrom
        memo.setContractId(cidFrom);
        // Saved first under the source contract. The same object is then reused for the target,
        // with its id reset so a second memo is created instead of the first being overwritten.
        memoManager.updateMemo(memo);

        // и в cidTo
        memo.setId(0); // id=0 означает добавлене комментария (все правильно)
        memo.setContractId(cidTo);
        memoManager.updateMemo(memo);
    }
    
    /**
     * Закрывает запись логина и переносит его действие в новый контракт и
     * объект.
     *
     * @param login             сам логин (уже должен быть привязан к договору)
     * @param cidTo             id контракта, на который переносим логин
     * @param objectTo          id объекта, на который переносим логин
     * @param dateClose         дата, к которой закрываем логин
     * @param dateOpen          дата, с которой начинает действовать логин в
     *                          привязке к cid
     * @param userId            id пользователя, выполняющего действие
     * @throws BGException
     * @throws SQLException
     */
    public void wrapLogin(Login login, int cidTo, int objectTo, Date dateClose, Date dateOpen, int userId) throws BGException, SQLException {
        // Decision order: a missing start date throws. A login already ending on or before
        // dateClose is left untouched with no memo. A dateOpen on or before date1 becomes a plain
        // move. Example: a login from day 1 with no end, dateClose day 9 and dateOpen day 10
        // passes all checks, so a copy starting day 10 is made and the original is closed at day
        // 9.
        if(login.getDate1() == null) {
            throw new BGException(
                "Невозможно перенести логин. Нет даты начала действия.");
        }
        // Returns silently: nothing is copied, closed or noted in a memo.
        if(login.getDate2() != null && TimeUtils.dateBeforeOrEq(login.getDate2(), dateClose)) {
            return;
        }
        // The login never ran before the new date, so the whole record is moved via moveLogin and
        // dateClose is ignored.
        if(TimeUtils.dateBeforeOrEq(dateOpen, login.getDate1())) {
            moveLogin(login, login.getCid(), cidTo, objectTo, userId);
            return;
        }

        // перетащить связи
        TableCopier tableCopier = new TableCopier(con);
        Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();

        // копируем логин 
        // с новым cid на новыф дату
        // с новым objectId
        valueMap.put("cid", new ColumnValue(true, cidTo));
        valueMap.put("date1", new ColumnValue(true, dateOpen));
        valueMap.put("object_id", new ColumnValue(true, objectTo));
        // Copies the original login row with cid, date1 and object_id taken from valueMap. The
        // where clause is built by string concatenation from the numeric id.
        int newLoginId = tableCopier.copyRecord("user_login_" + mid, "id="  + login.getId(), valueMap);

        // закрываем старую связь
        tableCopier.updateColumn("user_login_" + mid, "date2", TimeUtils.formatSQLDate(dateClose), "id="  + login.getId());
        login.setDate2(dateClose);
        
        String aliasTable = "user_alias_" + mid;
        // Reads the copied row back so wrapLoginData receives a full Login for the new id; this is
        // null if the read fails.
        Login loginTo = getLoginById(newLoginId);

        // копируем алиасы
        valueMap.clear();
        valueMap.put("login_id", new ColumnValue(true, newLoginId));
        
        tableCopier.copyRecord(aliasTable, "login_id="  + login.getId(), valueMap);

        // копируем связи с параметрами
        String radiusAttributesTable = "radius_pair_" + this.mid;
        // Attribute pair rows are keyed by an id column equal to the login id, so the override
        // rewrites id rather than login_id. The copy is skipped when the table is absent.
        if (ServerUtils.tableExists(this.con, radiusAttributesTable)) {
            valueMap.clear();
            valueMap.put("id", new ColumnValue(true, newLoginId));
            tableCopier.copyRecord(radiusAttributesTable, "id="  + login.getId(), valueMap);
        }
        
        // копируем связи с параметрами из других таблиц
        String attributeSetTable = "radius_pair_set_" + this.mid;
        if (ServerUtils.tableExists(this.con,attributeSetTable)) {
            valueMap.clear();
            valueMap.put("id", new ColumnValue(true, newLoginId));
            tableCopier.copyRecord(attributeSetTable, "id="  + login.getId(), valueMap);
        }
        
        // копируем части, зависящие от модуля
        doSpecificWrapActions(newLoginId, dateOpen, dateClose, login, tableCopier);

        // 3, оставляем комментарий в обоих контрактах
        ContractUtils cu = new ContractUtils(con);
        ContractMemoManager memoManager = new ContractMemoManager(con);
        ContractMemo memo = new ContractMemo();
        StringBuilder memoText = new StringBuilder(300);
        memoText.append("Логин ");
        memoText.append(login.getLogin());
        memoText.append(" перенесен из договора ");
        // login.getCid() still names the source contract because only the database rows were
        // changed, not the object's cid.
        memoText.append(cu.getContractTitle(login.getCid(), true));
        memoText.append(" в договор ");
        memoText.append(cu.getContractTitle(cidTo, true));
        memoText.append(" с даты ");
        memoText.append(TimeUtils.formatDate(dateOpen));

        memo.setSubject("Перенесен логин с даты");
        memo.setComment(memoText.toString());
        memo.setUserId(userId);

        // из cidFrom
        memo.setContractId(login.getCid());
        memoManager.updateMemo(memo);

        // и в cidTo
        memo.setId(0); // id=0 означает добавлене комментария (все правильно)
        memo.setContractId(cidTo);
        memoManager.updateMemo(memo);

        // скопировать данные, если нужно
        wrapLoginData(login, loginTo);
    }

    // методы нужно переопределить для действий, зависящих от рода данных

    /**
     * Переносит данные для конкретного логина, инфу по сессиям и т.п
     *
     * @param loginFrom исходный логин
     * @param cidFrom   исходный контракт
     * @param cidTo     целевой контракт
     * @throws SQLException в случае проблем с рассчетом
     */
    protected abstract void moveLoginData(Login loginFrom, int cidFrom, int cidTo) throws SQLException;

    /**
     * Переносит данные для логина за период с login.date1
     * до login.date2 из исходного логина в ноывый
     *
     * @throws SQLException в случае проблем с рассчетом
     */
    protected abstract void wrapLoginData(Login loginFrom, Login loginTo) throws SQLException;

    /**
     * Выполняет специфические операции для переноса логина с даты.
     *
     * @param loginTo      id нового логина
     * @param dateFrom     дата открытия нового логина
     * @param dateTo       дата закрытия старого логина
     * @param loginFrom    логин, из которого производится перенос
     * @param tableCopier  делает всю работу
     *
     * @throws SQLException
     */
    protected abstract void doSpecificWrapActions(int loginTo, Date dateFrom, Date dateTo, Login loginFrom, TableCopier tableCopier) throws SQLException;

    // пересчет после переноса логина между договорами
    public abstract void recalcAfterMove(MonthForRecalc minMonthForRecalc, int param, int cid) throws SQLException;

    /**
     * The base class always reports no active sessions; it is public and not final, so a subclass
     * can override it.
     */
    public boolean hasActiveSessions(int loginId) {
        return false;
    }

    // сбор списка алиасов в строку
    public String getLoginAliases(int lid) {
        // Builds the aliases as "[ a, b ]". isLast keeps a comma off the final entry. A login with
        // no aliases yields "[  ]", and a missing alias table yields an empty string.
        StringBuffer aliases = new StringBuffer();
        PreparedStatement ps = null;
        String tableName = "user_alias_" + this.mid;
        try {
            if (ServerUtils.tableExists(this.con, tableName)) {
                aliases.append("[ ");
                String query =
                        "SELECT login_alias FROM " + tableName + " WHERE login_id=?";
                ps = this.con.prepareStatement(query);
                ps.setInt(1, lid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    aliases.append(
                            rs.isLast() ? rs.getString(1) : rs.getString(1) + ", ");
                }
                aliases.append(" ]");
                ps.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aliases.toString();
    }

    public List<Login> getContractLogins(int cid) {
        // Returns every login of the contract regardless of dates, sorted by login. On error the
        // trace is printed and the rows read so far, possibly none, are returned.
        List<Login> result = new ArrayList<Login>();

        String query = null;
        try {
            query =
                    "SELECT * FROM " + this.tableName + " WHERE cid=?" + " ORDER BY login";
            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setInt(1, cid);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getLoginFromResultSet(rs));
            }

            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void loginsList(Element logins, int cid) {
        // Passing null bounds disables the date filter, so every login of the contract is listed.
        loginsList(logins, cid, null, null);
    }

    public void loginsList(Element logins, int cid, Date dateFrom, Date dateTo) {
        Document doc = logins.getOwnerDocument();

        for (Login login : getContractLogins(cid)) {
            // Filtering applies only when both bounds are given. A single null bound lists all
            // logins, just as the two-argument overload does.
            if (dateFrom != null && dateTo != null) {
                if (!TimeUtils.checkDateIntervalsIntersection(login.getDate1(), login.getDate2(), dateFrom, dateTo)) {
                    continue;
                }
            }
            String id = String.valueOf(login.getId());
            // The title is the login number followed directly by the alias string. For example,
            // login 1234 with alias "a" gives "1234[ a ]".
            String title = login.getLogin() + getLoginAliases(login.getId());

            Element item = doc.createElement("item");
            logins.appendChild(item);
            item.setAttribute("id", id);
            item.setAttribute("title", title);
            item.setAttribute("date1", TimeUtils.formatDate(login.getDate1()));
            item.setAttribute("date2", TimeUtils.formatDate(login.getDate2()));
        }
    }

    public String getLoginTitle(int lid) {
        // Returns an empty string for an unknown id or when the lookup fails.
        String title = "";
        Login login = getLoginById(lid);
        if (login != null) {
            title = String.valueOf(login.getLogin());
        }

        return title;
    }

    public void updatePassword(int lid, String pswd, int userId) {
        try {
            String query =
                    "UPDATE user_login_" + this.mid + " SET pswd=? WHERE id=?";
            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setString(1, pswd);
            ps.setInt(2, lid);
            // The password change is logged only when a row was actually updated; an id that
            // matches no row writes no log entry.
            if (ps.executeUpdate() > 0) {
                ps.close();
                logPswdChange(lid, userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void logPswdChange(int lid, int userId) {
        try {
            // The insert uses positional VALUES, so log_login_pswd columns must be in the order
            // time, user id, module id, login id. now() supplies the time on the database side.
            String query = "INSERT INTO log_login_pswd VALUES ( now(), ?, ?, ? )";
            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setInt(1, userId);
            ps.setInt(2, this.mid);
            ps.setInt(3, lid);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Устанавливает список параметров для данного логина. Старые параметры
     * удаляются
     *
     * @param lid           id логина
     * @param attributes    список параметров
     * @throws SQLException
     */
    public final void updateAttributes(int lid, List<String[]> attributes) throws SQLException {
        // удаление старых параметров
        String query = "DELETE FROM radius_pair_" + this.mid + " WHERE id=?";
        // Removes all existing pairs first, so the given list fully replaces them, and an empty
        // list leaves the login with no pairs.
        PreparedStatement ps = this.con.prepareStatement(query);
        ps.setInt(1, lid);
        ps.executeUpdate();
        ps.close();

        // вставка новых значений
        query = "INSERT INTO radius_pair_" + this.mid
                + " ( id, pair_name, pair_value, pair_realm ) "
                + "VALUES ( ?, ?, ?, ? )";
        // The login id is bound once and reused for every row; only name, value and realm change
        // per iteration.
        ps = this.con.prepareStatement(query);
        ps.setInt(1, lid);
        assert attributes != null;
        for (String[] attr : attributes) {
            // Each entry must be {name, value, realm}, and each part is trimmed before storing.
            // The asserts run only when assertions are enabled; otherwise a null list fails at the
            // loop after the old pairs are already deleted.
            assert attr.length == 3;
            String name = attr[0].trim();
            String value = attr[1].trim();
            String realm = attr[2].trim();

            ps.setString(2, name);
            ps.setString(3, value);
            ps.setString(4, realm);
            ps.executeUpdate();
        }
        ps.close();
    }

    /**
     * Создает список параметров из БД для данного логина.
     *
     * @return список пар атрибут-значение
     */
    public final Map<String, List<String[]>> loadAVPPairs(Login login) {
        // Groups pairs by realm, trimmed and lowercased, with a blank realm becoming "default".
        // For example, realms " ISP " and "" produce the keys "isp" and "default". Each entry is
        // {name, value}. On error the pairs collected so far are returned.
        Map<String, List<String[]>> avp = new HashMap<String, List<String[]>>();
        ResultSet rs = null;
        try {
            // получение списка параметров из БД
            StringBuilder query_sb = new StringBuilder();
            query_sb.append("SELECT pair_name, pair_value, pair_realm FROM radius_pair_");
            query_sb.append(this.mid);
            query_sb.append(" WHERE id=?");

            PreparedStatement ps = this.con.prepareStatement(query_sb.toString());
            ps.setInt(1, login.getId());

            rs = ps.executeQuery();
            while (rs.next()) {
                String pair_realm = rs.getString(3).trim().toLowerCase();
                if (pair_realm.length() == 0) {
                    pair_realm = "default";
                }
                List<String[]> pairs = avp.get(pair_realm);
                if (pairs == null) {
                    pairs = new ArrayList<String[]>();
                    avp.put(pair_realm, pairs);
                }
                pairs.add(new String[] { rs.getString(1), rs.getString(2)});
            }
            rs.close();
            ps.close();

            return avp;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return avp;
    }

    public abstract Login addLogin(Login login, Preferences moduleSetup);

    public abstract void updateLogin(Login login);

    // возвращает сообщение об отсутствии свободных логинов или null
    public String checkLoginAvailable(Preferences moduleSetup) {
        // Finds the highest login below top.nocard.login (default 10000) and takes the next number
        // as the candidate; an empty table gives MAX NULL, read as 0. Example with limit 10000: a
        // maximum of 500 gives candidate 501 and null is returned, while a maximum of 9999 gives
        // 10000 and the "no free logins" message. On error null is returned.
        String result = null;
        String query = null;
        PreparedStatement ps = null;
        try {

            int login = 0;
            int topNocardLogin = moduleSetup.getInt("top.nocard.login", 10000);
            query =
                    "SELECT MAX(login) FROM user_login_" + this.mid + " WHERE login<" + topNocardLogin;
            ps = this.con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                login = rs.getInt(1);
            }
            ps.close();

            if (login <= 0) {
                login = 0;
            } else {
                login++;
            }

            if (login >= topNocardLogin) {
                result =
                        "Нет свободных логинов в пределах top.nocard.login=" + topNocardLogin;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String checkLogin(Login login)
    {
        // Dates are converted once and bound twice each: date2 is checked against the stored
        // date1, and date1 against the stored date2.
        java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate(login.getDate1());
        java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate(login.getDate2());
        
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Looks for another row with the same login number whose period overlaps this one,
            // treating a null bound on either side as open. Example: a new login from day 5 with
            // no end conflicts with an existing day 1 to day 7 row, but not with a day 1 to day 3
            // row. Excluding this login's own id lets an update pass its own row.
            query = "SELECT id FROM "+tableName+" WHERE login=? AND id!=? "
                    + " AND (date1 IS NULL OR ? IS NULL OR date1<=?) AND (date2 IS NULL OR ? IS NULL OR date2>=?) "
                    + " LIMIT 1";

            ps = con.prepareStatement(query);
            ps.setInt(1, login.getLogin());
            ps.setInt(2, login.getId());
            ps.setDate(3, sqlDate2);
            ps.setDate(4, sqlDate2);
            ps.setDate(5, sqlDate1);
            ps.setDate(6, sqlDate1);
            
            rs = ps.executeQuery();

            // Returns a conflict message with the owning contract's title when it can be found,
            // null when the number is free, and "Ошибка " plus the message on any exception.
            if (rs.next()) {
                StringBuilder error = new StringBuilder(200);
                error.append("Конфликт логина ");
                
                Login conflictLogin = getLoginById(rs.getInt(1));
                if (conflictLogin != null) {
                    Contract contract = new ContractManager(con).getContractById(conflictLogin.getCid());
                    if (contract != null) {
                        error.append(", договор ");
                        error.append(contract.getTitle());
                    }
                }
                
                return error.toString();
            }

            ps.close();

            return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "Ошибка "+e.getMessage();
        }
    }
    
    public String checkConflictAliases(Login login, Set<String> aliases) {
        // Uses the same overlap rule as checkLogin, applied through a join to the owning login's
        // dates. Aliases are compared case-insensitively via LCASE, so "Abc" conflicts with "abc".
        java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate(login.getDate1());
        java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate(login.getDate2());
        
        String query = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            // отдельный запрос с учетом даты
            query = "SELECT alias.login_id FROM user_alias_" + mid + " AS alias "
                    + " INNER JOIN user_login_"+mid+" AS login ON alias.login_id=login.id "
                    + " WHERE LCASE(alias.login_alias)=LCASE(?) AND alias.login_id!=? "
                    + " AND (login.date1 IS NULL OR ? IS NULL OR login.date1<=?) AND (login.date2 IS NULL OR ? IS NULL OR login.date2>=?) "
                    + " LIMIT 1";
            
            ps = con.prepareStatement(query);
            // Parameters 2 to 6 stay fixed for the whole loop; only the alias in parameter 1
            // changes per query.
            ps.setInt(2, login.getId());
            ps.setDate(3, sqlDate2);
            ps.setDate(4, sqlDate2);
            ps.setDate(5, sqlDate1);
            ps.setDate(6, sqlDate1);

            // Stops at the first conflicting alias and returns its message, so later aliases are
            // not checked. Only SQLException is caught and turned into an "Ошибка " message.
            for (String token : aliases) {
                ps.setString(1, token);
                rs = ps.executeQuery();

                if (rs.next()) {
                    StringBuilder error = new StringBuilder(200);
                    error.append("Конфликт алиаса \"");
                    error.append(token);
                    error.append("\" ");
                    
                    Login conflictLogin = getLoginById(rs.getInt(1));
                    if (conflictLogin != null) {
                        Contract contract = new ContractManager(con).getContractById(conflictLogin.getCid());
                        if (contract != null) {
                            error.append(", договор ");
                            error.append(contract.getTitle());
                        }
                    }

                    return error.toString();
                }

                aliases.add(token);
                rs.close();
            }

            ps.close();

            return null;
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            return "Ошибка "+e.getMessage();
        }        
    }

    public abstract String checkAliases(Login login, Set<String> aliases);

    /**
     * Replaces all aliases of the login: existing ones are deleted, then each set element is
     * inserted. An error midway is only printed, leaving the remaining aliases unwritten.
     */
    public void updateAliases(int lid, Set<String> aliases) {
        try {
            String query = null;
            PreparedStatement ps = null;

            // удаляем все алиасы
            query = "DELETE FROM user_alias_" + this.mid + " WHERE login_id=?";
            ps = this.con.prepareStatement(query);
            ps.setInt(1, lid);
            ps.executeUpdate();
            ps.close();

            // Positional insert, so user_alias_N must have exactly two columns in the order login
            // id, alias.
            query =
                    "INSERT INTO user_alias_" + this.mid + " VALUES ( ?, ? )";
            ps = this.con.prepareStatement(query);
            ps.setInt(1, lid);
            for (String al : aliases) {
                ps.setString(2, al);
                ps.executeUpdate();
            }
            ps.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Создает {@link Login} из строки {@link ResultSet}.
     */
    protected abstract Login getLoginFromResultSet(ResultSet rs) throws SQLException;
}
