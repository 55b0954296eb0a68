/*
 * Reads and rewrites a contract's dated status periods in the contract_status table, keeps the
 * contract row's current status in step, and records each change in contract_status_log.
 * changeStatus is the main path: it loads the contract, trims, splits or deletes each existing
 * period that overlaps the requested one, and stores the new period. When the new period covers
 * today it also updates the contract row and commits, then it writes a log row and repeats for
 * sub-contracts. Row changes go through updateStatus or deleteStatus, which publish a modification
 * event after commit in a server context, else at once. Two range queries keep their prepared
 * statements on the instance until recycle closes them.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.KernelConst;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractSetStatusLogicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangingEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.worker.Recyclable;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Управление статусами договоров.
 */
public class ContractStatusManager implements Recyclable {

    private static final Logger logger = Logger.getLogger(ContractStatusManager.class);

    /**
     * Single connection used by every query here and handed to the lazily made ContractManager;
     * the only commit in this class is inside changeStatus, so other writes rely on the caller to
     * commit.
     */
    protected final Connection con;

    /**
     * Set only when the creating thread's ThreadContext is a ServerContext; when null,
     * modification events are published immediately instead of after commit.
     */
    private final ServerContext context;

    private final EventProcessor ep;

    /**
     * Created on first use by getContractManager and recycled together with this manager.
     */
    private ContractManager contractManager;

    /**
     * Prepared on the first getPeriodList call and reused by later calls on this instance; recycle
     * closes it and resets it to null so the next call prepares it again.
     */
    private PreparedStatement selectPeriodsPS;

    /**
     * Same lifecycle as selectPeriodsPS, for the variant of the query that returns status ids.
     */
    private PreparedStatement selectStatusPeriodsPS;

    /**
     * The thread context is captured once here, so an instance built outside a server context
     * keeps publishing events immediately even if it is later used inside one.
     */
    public ContractStatusManager(Connection con) {

        this.con = con;
        ThreadContext context = ThreadContext.get();
        if (context instanceof ServerContext) {
            this.context = (ServerContext) context;
        } else {
            this.context = null;
        }
        this.ep = EventProcessor.getInstance();
    }

    /**
     * Получение статуса договора.
     *
     * @param cid идентификатор договора
     * @param date дата
     * @return статус или <code>null</code>
     */
    public ContractStatus getStatus(int cid, Date date) throws SQLException {
        // Picks the period covering date, with both ends inclusive and a null date2 counting as
        // open. With LIMIT 1 and no ordering, overlapping rows yield whichever the database
        // returns first, and no match yields null.
        ContractStatus result = null;
        java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
        String query = "SELECT * FROM contract_status WHERE cid=? AND date1<=? AND (date2 IS NULL OR date2>=?) LIMIT 1";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setDate(2, sqlDate);
        ps.setDate(3, sqlDate);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            result = getStatusFromRs(rs);
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Получение списка статусов, не закончившихся до указанной даты.
     */
    public List<ContractStatus> getStatusList(int cid, Date date)
            throws SQLException {
        // Keeps every period whose end is on or after date or is open, ordered by start, so
        // periods that begin later are included as well as the one running on date; changeStatus
        // relies on this to see every candidate for overlap.
        List<ContractStatus> result = new ArrayList<ContractStatus>();
        String query = "SELECT * FROM contract_status WHERE cid=? AND (date2 IS NULL OR ?<=date2) ORDER BY date1";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setDate(2, TimeUtils.convertDateToSqlDate(date));
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getStatusFromRs(rs));
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Получение списка статусов, начинающихся позже указанной даты.
     */
    public List<ContractStatus> getStatusListAfterDate(int cid, Calendar date)
            throws SQLException {
        // The comparison is strict: a period starting exactly on date is not returned.
        List<ContractStatus> result = new ArrayList<ContractStatus>();
        java.sql.Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);
        String query = "SELECT * FROM contract_status WHERE cid=? AND date1>? ORDER BY date1";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setDate(2, sqlDate);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getStatusFromRs(rs));
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Получение списка статусов договора.
     *
     * @param cid идентификатор договора
     */
    public List<ContractStatus> getStatusList(int cid) throws SQLException {
        // All periods of the contract, earliest start first.
        List<ContractStatus> result = new ArrayList<ContractStatus>();
        String query = "SELECT * FROM contract_status WHERE cid=? ORDER BY date1";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getStatusFromRs(rs));
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Обновление данных в статусе договора.
     */
    private void updateStatus(ContractStatus status, Integer userId) throws BGException {
        try {
            PreparedStatement ps;
            // An id of zero or less marks a status not yet stored. It is inserted with its
            // contract id in slot 5, while a stored one is updated by id and its contract id is
            // not rewritten.
            if (status.getId() <= 0) {
                String query = "INSERT INTO contract_status (date1, date2, status, comment, cid) VALUES (?, ?, ?, ?, ?)";
                // Generated keys are requested because the new id is read back from this same
                // statement after it runs.
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(5, status.getContractId());
            } else {
                String query = "UPDATE contract_status SET date1=?, date2=?, status=?, comment=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(5, status.getId());
            }
            ps.setDate(1, TimeUtils.convertDateToSqlDate(status.getDateFrom()));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(status.getDateTo()));
            ps.setInt(3, status.getStatus());
            ps.setString(4, status.getComment());
            ps.executeUpdate();
            // Writes the generated key back into the caller's object, so after the call
            // status.getId() is positive and a second call takes the update branch.
            if (status.getId() <= 0) {
                status.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
            // Old value null and new value status mark a creation or edit; the deleteStatus
            // methods send the reverse pair.
            if (context != null) {
                context.publishAfterCommit(new ContractStatusModifiedEvent(status.getContractId(), userId, null, status));
            } else {
                ep.publish(new ContractStatusModifiedEvent(status.getContractId(), userId, null, status));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Установка статуса договора.
     */
    public void setContractStatus(ContractStatus status) throws SQLException {
        // Changes only the contract's current status fields, with status_date taken from the
        // period start; the contract_status rows are not touched.
        String query = "UPDATE contract SET status=?, status_date=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);

        ps.setInt(1, status.getStatus());
        ps.setDate(2, TimeUtils.convertDateToSqlDate(status.getDateFrom()));
        ps.setInt(3, status.getContractId());

        ps.executeUpdate();
        ps.close();
    }

    /**
     * Удаление статуса договора.
     *
     * @param id идентификатор статуса
     */
    private void deleteStatus(int id) throws BGException {
        try {
            String query = "DELETE FROM contract_status WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
            // The event carries a status holding only the id, since the row is already deleted and
            // nothing else about it is read; the user id is sent as 0.
            ContractStatus status = new ContractStatus();
            status.setId(id);
            if (context != null) {
                context.publishAfterCommit(new ContractStatusModifiedEvent(status.getContractId(), 0, status, null));
            } else {
                ep.publish(new ContractStatusModifiedEvent(status.getContractId(), 0, status, null));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Удаление статуса договора.
     */
    private void deleteStatus(ContractStatus status, int userId) throws BGException {
        // Deletes by status.getId() and publishes the whole object as the old value, so listeners
        // get the contract and dates of the removed period.
        try {
            String query = "DELETE FROM contract_status WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, status.getId());
            ps.executeUpdate();
            ps.close();
            if (context != null) {
                context.publishAfterCommit(new ContractStatusModifiedEvent(status.getContractId(), userId, status, null));
            } else {
                ep.publish(new ContractStatusModifiedEvent(status.getContractId(), userId, status, null));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Получение статуса из текущей записи ResultSet.
     */
    private ContractStatus getStatusFromRs(ResultSet rs) throws SQLException {
        // Maps the columns of the current row, so the caller must already have moved the cursor
        // with next; a null date2 becomes a null end, meaning an open period.
        ContractStatus result;
        result = new ContractStatus();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("cid"));
        result.setDateFrom(rs.getDate("date1"));
        result.setDateTo(rs.getDate("date2"));
        result.setStatus(rs.getInt("status"));
        result.setComment(rs.getString("comment"));
        return result;
    }

    /**
     * Изменение статуса.
     */
    public void changeStatus(ContractStatus newStatus, Integer userId) throws BGException {
        // Events are enabled, so the changing and changed events are sent.
        changeStatus(newStatus, userId, true);
    }

    /**
     * Settings for sub-contract propagation, fetched through Setup.getConfig with module id 0.
     * Both flags are read from the global setup, not from the moduleSetup argument, and fall back
     * to "1" for depend.subcontract.status.change and "no" for independ.subcontract.status.change,
     * as parsed by Utils.parseBoolean.
     */
    static class ContractStatusManagerConf extends Config {

        final boolean dependSubContractStatusChange;
        final boolean independSubContractStatusChange = Utils.parseBoolean(Setup.getSetup().get("independ.subcontract.status.change", "no"));

        public ContractStatusManagerConf( int mid, ParameterMap moduleSetup, Setup serverSetup ) {
            super( mid, moduleSetup, serverSetup );

            dependSubContractStatusChange = Utils.parseBoolean(Setup.getSetup().get("depend.subcontract.status.change", "1"));
        }
    }

    /**
     * Builds one ContractManager on the shared connection on first use and returns the same
     * instance afterwards.
     */
    private ContractManager getContractManager() {
        if (contractManager == null) {
            contractManager = new ContractManager(con);
        }
        return contractManager;
    }

    /**
     * Изменение статуса.
     */
    public void changeStatus(ContractStatus newStatus, Integer userId, boolean processEvent) throws BGException {

        try {
            // A null userId is stored and logged as 0.
            userId = userId != null ? userId : 0;
            boolean useEventSetStatusLogic = Setup.getSetup().getBoolean("use.event.set.status.logic", false);
            // Both working values are clones, so the caller's object is not modified here.
            // originalStatus keeps the request as given for the log and the sub-contract calls,
            // while newStatus is the copy the loop compares against.
            ContractStatus originalStatus = newStatus.clone();
            newStatus = newStatus.clone();

            Contract contract = getContractManager().getContractById(originalStatus.getContractId());
            // For an unknown contract the method returns without touching any row or writing a log
            // entry.
            if (contract == null) {
                return;
            }

            // день, предшествующий выбранному
            Calendar prevDay = new GregorianCalendar();
            // prevDay is the last day an earlier period may keep. For a start of Mar 1 it is the
            // last day of February, because Calendar.add rolls the month.
            prevDay.setTime(originalStatus.getDateFrom());
            prevDay.add(Calendar.DAY_OF_MONTH, -1);

            // день, следующий за выбранным
            Calendar nextDay = null;
            // nextDay stays null for an open-ended request. Each branch below that reads it first
            // checks newStatus.getDateTo() != null, and newStatus has the same dates as
            // originalStatus.
            if (originalStatus.getDateTo() != null) {
                nextDay = new GregorianCalendar();
                nextDay.setTime(originalStatus.getDateTo());
                nextDay.add(Calendar.DAY_OF_YEAR, 1);
            }

            // Candidates are all periods not ended before the new start, in start order; each one
            // falls into exactly one of the cases below.
            List<ContractStatus> statusList = getStatusList(
                    originalStatus.getContractId(), originalStatus.getDateFrom());
            for (ContractStatus status : statusList) {
                // An invalid request period (no start, or end before start) stops the loop and
                // leaves existing statuses untouched. The isStatusPeriodValid check before
                // updateStatus below then skips the insert for the same reason.
                if (!isStatusPeriodValid(newStatus)) {
                    /* период newStatus недопустим */
                    break;
                }
                // With use.event.set.status.logic on, a listener sees each existing period first.
                // If it marks the event processed, the built-in handling for that period is
                // skipped entirely.
                if (useEventSetStatusLogic) {
                    ContractSetStatusLogicEvent contractSetStatusLogicEvent =
                            new ContractSetStatusLogicEvent (userId, status, newStatus, originalStatus);
                    contractSetStatusLogicEvent =
                            EventProcessor.getInstance().request(contractSetStatusLogicEvent);
                    if (contractSetStatusLogicEvent.isProcessed()) {
                        continue;
                    }
                }
                // Branches are tested in order. Disjoint: existing Jan 1–Jan 31 against new Feb
                // 10–Feb 20 is kept as is. Because the candidate query already drops periods
                // ending before the new start, this mostly catches periods starting after the new
                // end. Covered: a new Jan 1 with no end against existing Feb 1–Mar 31 deletes the
                // existing row.
                if ((newStatus.getDateFrom() != null && status.getDateTo() != null
                        && !TimeUtils.dateBeforeOrEq(newStatus.getDateFrom(), status.getDateTo()))
                        || (newStatus.getDateTo() != null && status.getDateFrom() != null
                        && !TimeUtils.dateBeforeOrEq(status.getDateFrom(), newStatus.getDateTo()))) {
                    /* status с newStatus не пересекаются.
                     * тогда делать ничего (оставлять status) */
                } else if (TimeUtils.dateBeforeOrEq(newStatus.getDateFrom(), status.getDateFrom())
                        && (newStatus.getDateTo() == null || status.getDateTo() != null
                        && TimeUtils.dateBeforeOrEq(status.getDateTo(), newStatus.getDateTo()))) {
                    /* status полностью перекрывается с newStatus.
                     * тогда удалять status */
                    deleteStatus(status, userId);
                } else if (newStatus.getDateTo() != null
                        && TimeUtils.periodInRange(newStatus.getDateFrom(), newStatus.getDateTo(),
                        status.getDateFrom(), status.getDateTo())) {
                    /* status полностью перекрывает newStatus.
                     * тогда нужно прервать status и оставить старый начиная со следующего дня */
                    ContractStatus nextStatus = status.clone();
                    // Split: existing Jan 1–Jan 31 with new Jan 10–Jan 20 gives a clone starting
                    // Jan 21 passed to updateStatus, if still valid. The existing status is then
                    // cut to end Jan 9 through doByPeriod.
                    nextStatus.setDateFrom(nextDay.getTime());
                    if (isStatusPeriodValid(nextStatus)) {
                        updateStatus(nextStatus, userId);
                    }
                    status.setDateTo(prevDay.getTime());
                    doByPeriod(status, userId);
                } else if (newStatus.getDateTo() != null
                        && TimeUtils.dateInRange(status.getDateFrom(),
                        newStatus.getDateFrom(), newStatus.getDateTo())) {
                    /* начало status попадает в период newStatus */
                    status.setDateFrom(nextDay.getTime());
                    // Only the start lies inside the new period: existing Jan 15 with no end
                    // against new Jan 10–Jan 20 now starts Jan 21. doByPeriod deletes it instead
                    // if the move leaves the end before the start.
                    doByPeriod(status, userId);
                } else {
                    // Remaining case: the existing period starts before the new one. It is left
                    // alone when it has an end date outside the new period, otherwise it is cut to
                    // end the day before the new start. Example: existing Jan 1 with no end
                    // against new Mar 1 with no end becomes Jan 1 to the last day of February.
                    if (status.getDateTo() != null && !TimeUtils.dateInRange(status.getDateTo(),
                            newStatus.getDateFrom(), newStatus.getDateTo())) {
                        continue;
                    }
                    /* конец status попадает в период newStatus */
                    status.setDateTo(prevDay.getTime());
                    doByPeriod(status, userId);
                }
            }
            // The stored period is a fresh object carrying only contract, dates, status and
            // comment from newStatus; no id is copied from it.
            ContractStatus statusEvent = new ContractStatus();
            statusEvent.setContractId(newStatus.getContractId());
            statusEvent.setDateFrom(newStatus.getDateFrom());
            statusEvent.setDateTo(newStatus.getDateTo());
            statusEvent.setStatus(newStatus.getStatus());
            statusEvent.setComment(newStatus.getComment());
            // With events on, listeners are asked with the period about to be stored and the
            // request as given, before the validity check and the insert below.
            if (processEvent) {
                ContractStatusChangingEvent contractStatusChangingEvent =
                        new ContractStatusChangingEvent(userId, statusEvent, originalStatus);
                contractStatusChangingEvent = EventProcessor.getInstance().request(contractStatusChangingEvent);
            }
            if (isStatusPeriodValid(statusEvent)) {
                updateStatus(statusEvent, userId);
            }
            Date date = new Date();
            // The contract row is updated and the connection committed only when today falls
            // inside the new period, both ends inclusive. A past or future period is stored in
            // contract_status but leaves the contract's current status unchanged and sends no
            // changed events.
            if (TimeUtils.dateBeforeOrEq(statusEvent.getDateFrom(), date)
                    && (statusEvent.getDateTo() == null
                    || TimeUtils.dateBeforeOrEq(date, statusEvent.getDateTo()))) {
                setContractStatus(statusEvent);
                // Commits everything done on the connection so far, including the trimming and the
                // row just stored, before the changed events go out. The log insert and the
                // sub-contract changes that follow come after this commit.
                ServerUtils.commitConnection(con);
                if (processEvent) {
                    EventProcessor.getInstance().publish(new ContractStatusChangedEvent(statusEvent, userId));
                    EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(statusEvent, userId));
                }
            }

            // The log records the request as given by the caller, dated at the time of the call;
            // differences from what was stored are appended to its comment below.
            ContractStatusLog log = new ContractStatusLog();
            log.setDate(new Date());
            log.setCid(originalStatus.getContractId());
            log.setComment(originalStatus.getComment());
            log.setUserId(userId);
            log.setStatus(originalStatus.getStatus());
            log.setDate1(originalStatus.getDateFrom());
            log.setDate2(originalStatus.getDateTo());

            // Any difference between the request and statusEvent appends a note with the final
            // range and status title. The fields compared are the status code, the start and the
            // end, and an open end on one side against a set end on the other counts as a
            // difference. A missing start always counts.
            if (originalStatus.getStatus() != statusEvent.getStatus()
                    || statusEvent.getDateFrom() == null
                    || originalStatus.getDateFrom().getTime() != statusEvent.getDateFrom().getTime()
                    || (originalStatus.getDateTo() == null && statusEvent.getDateTo() != null)
                    || (originalStatus.getDateTo() != null && statusEvent.getDateTo() == null)
                    || (originalStatus.getDateTo() != null && statusEvent.getDateTo() != null
                    && originalStatus.getDateTo().getTime() != statusEvent.getDateTo().getTime())) {
                log.setComment(log.getComment() + "; статус изменился (последний промежуток: "
                        + TimeUtils.formatDate(statusEvent.getDateFrom()) + "-"
                        + TimeUtils.formatDate(statusEvent.getDateTo()) + ":"
                        + StatusCache.getInstance().getStatusTitle(statusEvent.getStatus()) + ")");
                // An invalid period means updateStatus above inserted nothing, and the log records
                // that.
                if (!isStatusPeriodValid(statusEvent)) {
                    log.setComment(log.getComment() + "(т.е. выродился)");
                }
            }

            // The request's comment is compared with equals, and the stored comment is appended
            // when the two differ.
            if (!originalStatus.getComment().equals(statusEvent.getComment())) {
                log.setComment(log.getComment() + "; комментарий изменился: \"" + statusEvent.getComment() + "\"");
            }

            saveLog(log);

            // For a super-contract the request is repeated for each dependent sub-contract and,
            // when enabled, for each sub-contract with independent balance. Each recursive call
            // clones its argument, so changing originalStatus's contract id between calls leaves
            // earlier calls unaffected. They use the two-argument changeStatus, so they send
            // events whatever processEvent was here.
            if (contract.isSuper()) {
                ContractStatusManagerConf conf = Setup.getSetup().getConfig( 0, ContractStatusManagerConf.class );
                if (conf.dependSubContractStatusChange) {
                    for( int subId : Utils.toIntegerList( contract.getDependSubList() )) {
                        originalStatus.setContractId(subId);
                        changeStatus(originalStatus, userId);
                    }
                }
                if (conf.independSubContractStatusChange) {
                    // contractManager is non-null here because getContractManager was called
                    // above, when the contract was read.
                    for( Contract contr : contractManager.getSubContracts(  contract.getId(), KernelConst.SUB_MODE_INDEPEND_BALANCE)) {
                        originalStatus.setContractId(contr.getId());
                        changeStatus(originalStatus, userId);
                    }
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * A period needs a start and, if it has an end, an end not before the start. Jan 5–Jan 5 is
     * valid, Jan 5–Jan 4 is not, and a null end means open-ended.
     */
    public static boolean isStatusPeriodValid(ContractStatus status) {
        return status.getDateFrom() != null &&
                (status.getDateTo() == null || TimeUtils.dateBeforeOrEq(status.getDateFrom(), status.getDateTo()));
    }

    /**
     * Обработка статуса согласно его периода.
     *
     * @param status обрабатываемый статус
     * @param userId идентификатор пользователя
     */
    private void doByPeriod(ContractStatus status, Integer userId) throws BGException {
        // A period that still has a valid range after trimming is written back, while one that has
        // shrunk to nothing is removed from the table.
        if (isStatusPeriodValid(status)) {
            updateStatus(status, userId);
        } else {
            deleteStatus(status, userId);
        }
    }

    /**
     * Сохранение записи лога в БД
     *
     * @param log - лог
     */
    private void saveLog(ContractStatusLog log) throws SQLException {
        // Uses the INSERT ... SET form. The parameter index below runs 1 to 7 in the same order as
        // the column list, so a new column must be added in both places.
        String query = "INSERT INTO contract_status_log SET "
                + " date=?, "
                + " status=?, "
                + "comment=?, "
                + "uid=?, "
                + "date1 = ?, "
                + "date2 = ?, "
                + "cid = ? ";
        PreparedStatement ps = con.prepareStatement(query);
        int idx = 1;
        // date keeps the time of day, while date1 and date2 keep only the day of the logged
        // period.
        ps.setTimestamp(idx++, TimeUtils.convertDateToTimestamp(log.getDate()));
        ps.setInt(idx++, log.getStatus());
        ps.setString(idx++, log.getComment());
        ps.setInt(idx++, log.getUserId());
        ps.setDate(idx++, TimeUtils.convertDateToSqlDate(log.getDate1()));
        ps.setDate(idx++, TimeUtils.convertDateToSqlDate(log.getDate2()));
        ps.setInt(idx++, log.getCid());

        ps.executeUpdate();
        ps.close();
    }

    /**
     * получение записей лога для отдельного договора
     *
     * @param cid - id договора
     */
    public List<ContractStatusLog> getLogList(int cid) throws SQLException {
        List<ContractStatusLog> result = new ArrayList<ContractStatusLog>();
        // Entries come back in the order of their date column, oldest first.
        String query = "SELECT * FROM contract_status_log WHERE cid=? ORDER BY date";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            result.add(getLogFromRs(rs));
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * создание записи лога из текущей записи ResultSet
     */
    private ContractStatusLog getLogFromRs(ResultSet rs) throws SQLException {
        // Reads back the columns saveLog writes plus the generated id; date comes back as a
        // timestamp, the period ends as dates.
        ContractStatusLog result;
        result = new ContractStatusLog();
        result.setId(rs.getInt("id"));
        result.setUserId(rs.getInt("uid"));
        result.setDate(rs.getTimestamp("date"));
        result.setStatus(rs.getInt("status"));
        result.setComment(rs.getString("comment"));
        result.setCid(rs.getInt("cid"));
        result.setDate1(rs.getDate("date1"));
        result.setDate2(rs.getDate("date2"));
        return result;
    }

    /**
     * Получение списка статусов договора заданного переданными statuses в указанные периоды
     *
     * @param cid    идентификатор договора
     * @param statuses список статусов
     * @param startMonth период учитываемой обработки
     * @param endMonth период учитываемой обработки
     */
    public List<ContractStatus> getStatusList(int cid, Set<Integer> statuses,  Date startMonth, Date endMonth)
            throws SQLException {
        // Each result has only its id and dates set; contract id, status code and comment are left
        // unset.
        ArrayList<ContractStatus> result = new ArrayList<>();
        // The IN list has six placeholders, so statuses is expected to hold at most six codes.
        if(selectStatusPeriodsPS == null) {
            String query = "SELECT status.id, status.date1, status.date2 FROM contract_status AS status" +
                    " WHERE status.cid=? AND status.status IN (?,?,?,?,?,?)" +
                    " AND (? IS NULL OR status.date1 IS NULL OR status.date1<=?)" +
                    " AND (status.date2 IS NULL OR status.date2>=?)" +
                    " ORDER BY status.date1";
            selectStatusPeriodsPS = con.prepareStatement(query);
        }

        // Slot 1 is the contract and slots 2–7 the status codes in the set's iteration order.
        // Unfilled slots get SQL NULL, which matches no status, so {1, 3} leaves slots 4–7 null.
        int i = 1;
        selectStatusPeriodsPS.setInt(i++, cid);
        for (Integer status : statuses) {
            selectStatusPeriodsPS.setInt(i++, status);
        }

        for(; i < 8; i++) {
            selectStatusPeriodsPS.setNull(i, Types.INTEGER);
        }

        // endMonth fills both slots 8 and 9, so a null endMonth removes the upper bound.
        // startMonth in slot 10 bounds the end date; a null startMonth makes that comparison
        // unknown, leaving only open-ended periods.
        java.sql.Date endMonthSql = TimeUtils.convertDateToSqlDate(endMonth);
        selectStatusPeriodsPS.setDate(8, endMonthSql);
        selectStatusPeriodsPS.setDate(9, endMonthSql);
        selectStatusPeriodsPS.setDate(10, TimeUtils.convertDateToSqlDate(startMonth));

        // Only the result set is closed; the statement stays open for reuse until recycle.
        ResultSet rs = selectStatusPeriodsPS.executeQuery();

        while(rs.next()) {
            Date date1 = rs.getDate(2);
            Date date2 = rs.getDate(3);

            ContractStatus status = new ContractStatus();
            status.setId(rs.getInt(1));
            status.setDateFrom(date1);
            status.setDateTo(date2);

            result.add(status);
        }
        rs.close();

        return result;
    }

    /**
     * Получение списка периодов в которые был заданный набор статусов
     *
     * @param cid идентификатор договора
     * @param statuses список статусов
     * @param startMonth период учитываемой обработки
     * @param endMonth период учитываемой обработки
     * @return список периодов
     */
    public List<Period> getPeriodList(int cid, Set<Integer> statuses,  Date startMonth, Date endMonth)
            throws SQLException {

        // Same filter as the status-list query above, but each row becomes a Period clipped to the
        // requested window.
        ArrayList<Period> result = new ArrayList<>();
        if(selectPeriodsPS == null) {
            String query = "SELECT status.date1, status.date2 FROM contract_status AS status" +
                " WHERE status.cid=? AND status.status IN (?,?,?,?,?,?)" +
                " AND (? IS NULL OR status.date1 IS NULL OR status.date1<=?)" +
                " AND (status.date2 IS NULL OR status.date2>=?)" +
                " ORDER BY status.date1";
            selectPeriodsPS = con.prepareStatement(query);
        }

        int i = 1;
        selectPeriodsPS.setInt(i++, cid);
        for (Integer status : statuses) {
            selectPeriodsPS.setInt(i++, status);
        }

        for(; i < 8; i++) {
            selectPeriodsPS.setNull(i, Types.INTEGER);
        }

        java.sql.Date endMonthSql = TimeUtils.convertDateToSqlDate(endMonth);
        selectPeriodsPS.setDate(8, endMonthSql);
        selectPeriodsPS.setDate(9, endMonthSql);
        selectPeriodsPS.setDate(10, TimeUtils.convertDateToSqlDate(startMonth));

        ResultSet rs = selectPeriodsPS.executeQuery();

        // Clipping example: a row from Jan 5 with no end, asked for Feb 1–Feb 28, yields Feb 1–Feb
        // 28. A null bound leaves that side as stored, or null when the row's side is null too.
        while(rs.next()) {
            Date date1 = rs.getDate(1);
            if(date1 == null || (startMonth != null && TimeUtils.dateBefore(date1, startMonth))) {
                date1 = startMonth;
            }

            Date date2 = rs.getDate(2);
            if(date2 == null || (endMonth != null && TimeUtils.dateBefore(endMonth, date2))) {
                date2 = endMonth;
            }

            result.add(new Period(date1, date2));
        }
        rs.close();

        result.trimToSize();

        return result;
    }

    /**
     * Обертка для ContractStatusManager, чтобы можно было вызывать некоторые закрытые методы из скриптов.
     */
    public static class ContractStatusManager4Script extends ContractStatusManager {

        /**
         * Обертка для вызова конструктора ContractStatusManager.
         * @param con соединение с БД
         */
        public ContractStatusManager4Script(Connection con) {
            // Being nested inside ContractStatusManager lets this subclass call the outer class's
            // private methods through super. Each public method below forwards unchanged to the
            // private method with the same signature.
            super(con);
        }

        /** Удаление статуса договора.
         *
         * @param id идентификатор статуса
         */
        public void deleteStatus(int id) throws BGException {
            // The event sent by the id-only delete carries only the status id.
            super.deleteStatus(id);
        }

        /** Обновление данных в статусе договора.
         */
        public void updateStatus(ContractStatus status, Integer userId) throws BGException {
            // Keeps the same choice between insert and update by id, and the write-back of the
            // generated id into status.
            super.updateStatus(status, userId);
        }

        /** Обработка статуса согласно его периода.
         *
         * @param status обрабатываемый статус
         * @param userId идентификатор пользователя
         */
        public void doByPeriod(ContractStatus status, Integer userId) throws BGException {
            super.doByPeriod(status, userId);
        }

        /**
         * Сохранение записи лога в БД
         * @param log - лог
         */
        public void saveLog(ContractStatusLog log) throws SQLException {
            super.saveLog(log);
        }
    }

    @Override
    public void recycle() {
        // Closes both cached statements and sets them to null, so the next range query prepares a
        // fresh one. The contract manager is recycled but kept in its field for later calls. An
        // SQLException is logged rather than passed to the caller.
        try {
            if(selectPeriodsPS != null) {
                selectPeriodsPS.close();
                selectPeriodsPS = null;
            }
            if(selectStatusPeriodsPS != null) {
                selectStatusPeriodsPS.close();
                selectStatusPeriodsPS = null;
            }
            if(contractManager != null) {
                contractManager.recycle();
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
