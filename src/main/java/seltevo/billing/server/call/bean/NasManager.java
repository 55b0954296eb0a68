/*
 * Reads NAS records from the per-module table nas_<mid> and assembles each one's configuration
 * from nas_config_<mid>. getNasById and getNasList map rows into NAS beans through getNasFromRs.
 * setNasConfig then fills a bean's Preferences and raw config text, so it must run after the
 * bean's config ids are loaded. Every query uses the connection and module id given at
 * construction, and SQL failures are logged rather than thrown.
 */
package seltevo.billing.server.call.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Класс реализует операции с оборудованием, связанным с Биллингом (NAS).
 */
public class NasManager {
    private Connection con;
    private int mid;
    private static Logger log = Logger.getLogger(NasManager.class);

    public NasManager(Connection con, int mid) {
        this.con = con;
        this.mid = mid;
    }

    /**
     * Получение информации по nas с id = id
     */
    public NAS getNasById(int id) {
        NAS result = null;
        try {
            // The module id is part of the table name, so mid 3 reads nas_3.
            String query = new StringBuilder("SELECT * FROM nas_").append(mid)
                    .append(" WHERE id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = getNasFromRs(rs);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Null both when no row has the id and when the query fails.
        return result;
    }

    /**
     * Получение списка всех NAS
     *
     * @param date - дата, на которую действуют NAS. Выборка по date1 - <= date <= date2.
     * 			Если date == null, то возвращается весь список.
     */
    public List<NAS> getNasList(Calendar date) {
        List<NAS> result = new ArrayList<NAS>();
        try {
            PreparedStatement ps = null;
            StringBuffer query = new StringBuffer("SELECT * FROM nas_");
            query.append(mid);

            if (date != null) {
                // A record matches when its start date is absent or not after the given day, and
                // its end date is absent or not before it. The ? IS NULL branches let a null bound
                // date match every row.
                query.append(" WHERE (( date1 IS NULL) OR ( ? IS NULL ) OR (date1 <= ? ) ) ");
                query.append("AND ( (date2 IS NULL) OR ( ? IS NULL ) OR (date2 >= ? ) ) ");

                ps = con.prepareStatement(query.toString());

                Date dt = TimeUtils.convertCalendarToSqlDate(date);
                // The same date fills all four placeholders.
                ps.setDate(1, dt);
                ps.setDate(2, dt);
                ps.setDate(3, dt);
                ps.setDate(4, dt);
            } else {
                ps = con.prepareStatement(query.toString());
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                NAS nas = getNasFromRs(rs);
                result.add(nas);
            }
            rs.close();
            ps.close();

            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // On failure the list holds whatever rows were read before the error, possibly none.
        return result;
    }

    /**
     * Получение полей NAS из ResultSet
     */
    private NAS getNasFromRs(ResultSet rs) throws SQLException {
        // Only stored columns are copied; config and configString stay unset until setNasConfig
        // runs.
        NAS nas = new NAS();
        nas.setId(rs.getInt("id"));
        nas.setIpAddr(rs.getLong("ipaddr"));
        nas.setIdentifier(rs.getString("identifier"));
        nas.setVendor(rs.getInt("vendor"));
        nas.setSecret(rs.getString("secret"));
        nas.setConfigId(rs.getInt("config_id"));
        nas.setCommonConfigIds(rs.getString("common_config_id"));
        nas.setScript(rs.getString("script"));
        return nas;
    }

    /**
     * Получение настроек оборудования на основе базовой настройки и типа оборудования.
     */
    public void setNasConfig(NAS nas) {
        // Both ids must be non-negative; otherwise the bean is left untouched and an error is
        // logged.
        if (mid >= 0 && nas.getConfigId() >= 0) {
            try {
                StringBuilder setupString = new StringBuilder(150);
                String query = new StringBuilder(
                        "SELECT config FROM nas_config_").append(mid)
                        .append(" WHERE id=?").toString();
                // One prepared statement serves every lookup, with its single id parameter rebound
                // each time.
                PreparedStatement ps = con.prepareStatement(query);

                // Добавление базовых настроек
                for (Integer id : Utils.toIntegerList(nas.getCommonConfigIds())) {
                    ps.setInt(1, id);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next() && rs.getString(1) != null) {
                        // Each fragment is preceded by CRLF, the same separator Preferences is
                        // built with, so fragments never run together. As a result the built text
                        // starts with CRLF.
                        setupString.append("\r\n");
                        setupString.append(rs.getString(1));
                    }
                    rs.close();
                }

                // Добавление настроек оборудования
                ps.setInt(1, nas.getConfigId());
                ResultSet rs = ps.executeQuery();
                if (rs.next() && rs.getString(1) != null) {
                    setupString.append("\r\n");
                    setupString.append(rs.getString(1));
                }
                rs.close();
                ps.close();

                Preferences result = new Preferences(setupString.toString(),
                        "\r\n");

                // Both fields come from the same text. If an exception occurred earlier, neither
                // is changed.
                nas.setConfig(result);
                nas.setConfigString(setupString.toString());
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        } else {
            log.error("Error in NAS.loadConfig() mid < 0 or configId < 0");
        }
    }
}
