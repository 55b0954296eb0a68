package ru.seltevo.bgbilling.kernel.event.events.system;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие клонирования сущностей из одного договора в другой.
 */
public class ContractWrapEvent extends LocalEvent {

    private int toContractId;

    private Date dateClose;

    private Date dateOpen;

    private boolean check;

    private String error;

    /**
     * Keyed by old id and filled by listeners through getObjectMap; the event only holds it.
     */
    private Map<Integer, Integer> objectMap = new HashMap<Integer, Integer>();

    /**
     * Outer key is the module id, inner map goes from old entity id to new entity id within that
     * module.
     */
    private Map<Integer, Map<Integer, Integer>> moduleEntityMap = new HashMap<Integer, Map<Integer, Integer>>();

    /**
     * Создает описатель события клонирования договора.
     *
     * @param userId идентификатор пользователя, клонирующего договор
     * @param cid номер клонируемого договора
     * @param cidTo номер договора, куда клонировать
     * @param dateClose Закрыть старые услуги по дату
     * @param dateOpen установить дату с которой будут новые услуги
     * @param check Only check
     */
    public ContractWrapEvent(int userId, int cid, int cidTo, Date dateClose, Date dateOpen, boolean check) {
        super(0, cid, userId);
        this.toContractId = cidTo;
        this.dateClose = dateClose;
        this.dateOpen = dateOpen;
        this.check = check;
    }

    /**
     * Получить ошибку операции.
     *
     * @return String текст ошибки или null
     */
    public String getError() {
        return error;
    }

    /**
     * Установить ошибку в результате работы
     *
     * @param error текст ошибки
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * Получить дату открытия услуг
     *
     * @return Date дата откртия услуг
     */
    public Date getDateOpen() {
        return dateOpen;
    }

    /**
     * Флаг для проверки переноса
     *
     * @return boolean только проверить
     */
    public boolean isCheck() {
        return check;
    }

    /**
     * Получить дату закрытия услуг
     *
     * @return Date дата закрытия услуг
     */
    public Date getDateClose() {
        return dateClose;
    }

    /**
     * Установить дату закрытия услуг
     *
     * @param dateClose дата закрытия
     */
    public void setDateClose(Date dateClose) {
        this.dateClose = dateClose;
    }

    /**
     * Получить куда переносят услуги
     *
     * @return int номер договора
     */
    public int getToContractId() {
        return toContractId;
    }

    public Map<Integer, Integer> getObjectMap() {
        return objectMap;
    }

    /**
     * A repeated old id for the same module replaces the earlier mapping.
     */
    public void addToEntityMap(int mid, int oldEntityId, int newEntityId) {
        Map<Integer, Integer> moduleMap = moduleEntityMap.get(mid);
        if (moduleMap == null) {
            moduleMap = new HashMap<Integer, Integer>();
            moduleEntityMap.put(mid, moduleMap);
        }
        moduleMap.put(oldEntityId, newEntityId);
    }

    /**
     * Returns 0 when either the module or the old id is unknown, so 0 must never be a valid new
     * entity id.
     */
    public int getNewEntityId(int mid, int oldEntityId) {
        Integer result = null;
        Map<Integer, Integer> moduleMap = moduleEntityMap.get(mid);
        if (moduleMap != null) {
            result = moduleMap.get(oldEntityId);
        }
        return result == null ? 0 : result;
    }

    /**
     * A null date always means wrap; otherwise wrap only when dateClose comes before the given
     * date, e.g. dateClose 10th and date 15th gives true.
     */
    public boolean checkNeedWrap(Date date) {
        // клонировать можно, если
        // не задана дата
        // дата закрытия раньше переданной даты
        if (date == null || TimeUtils.dateBefore(dateClose, date)) {
            return true;
        }
        return false;
    }

    /**
     * The table name is put into the SQL text as is, not bound as a parameter; only rows of the
     * target contract are updated.
     */
    public void relinkEntry(Connection con, String tableName, int mid, int oldEid, int newEid) throws SQLException {
        final String query = new StringBuilder()
            .append("UPDATE ").append(tableName).append(" SET eid=? WHERE cid=? AND emid=? AND eid=?")
            .toString();
        // The statement is closed here after the update, whether it succeeds or not.
        PreparedStatement psUpdate = con.prepareStatement(query);
        try {
            psUpdate.setInt(1, newEid);
            psUpdate.setInt(2, toContractId);
            psUpdate.setInt(3, mid);
            psUpdate.setInt(4, oldEid);

            psUpdate.executeUpdate();
        } finally {
            psUpdate.close();
        }
    }

    public Map<Integer, Map<Integer, Integer>> getModuleEntityMap() {
        return moduleEntityMap;
    }
}
