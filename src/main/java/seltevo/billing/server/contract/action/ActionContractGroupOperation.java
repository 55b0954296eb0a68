/*
 * Applies one batch change, picked by the request parameter "type", to every contract id listed in
 * "cids". doAction parses the id list once and hands it to a single private handler. Each handler
 * reads and checks its own parameters, then walks the contracts and changes them through manager
 * classes or direct SQL on the shared connection con. Several handlers queue ContractModifiedEvent
 * or ContractTariffChangedEvent through context.publishAfterCommit, so listeners see a change only
 * once the transaction commits. Group membership is a bit mask in contract.gr that calcMids builds
 * from group numbers.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractScript;
import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.contract.bean.LimitManager;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.common.Utils;

/**
 * Групповые операции договоров
 */
public class ActionContractGroupOperation extends ActionBase
{
    /**
     * Dispatches on the exact "type" string. A blank "cids" or an unknown type does nothing and
     * raises no error. Most handlers skip null or non-positive contract ids themselves.
     */
    @Override
    public void doAction() throws SQLException, BGException
    {
        String type = getParameter("type");
        String cids = getParameter("cids");

        if (Utils.notBlankString(cids)){
            List<Integer> contracts = Utils.toIntegerList(cids);
            if ("changeStatus".equals(type)) {
                changeStatus(contracts);
            } else if("addTariffGroup".equals(type)) {
                addTariffGroup(contracts);
            } else if("deleteTariffGroup".equals(type)) {
                deleteTariffGroup(contracts);
            } else if("openTariff".equals(type)) {
                openTariff(contracts);
            } else if("closeTariff".equals(type)) {
                closeTariff(contracts);
            }  else if("changeTariff".equals(type)) {
                changeTariff(contracts);
            } else if ("addScript".equals(type)) {
                addScript(contracts);
            } else if ("deleteScript".equals(type)) {
                deleteScript(contracts);
            } else if ("addModules".equals(type)) {
                addModules(contracts);
            } else if ("deleteModules".equals(type)) {
                deleteModules(contracts);
            } else if ("addResolvedService".equals(type)) {
                addResolvedService(contracts);
            } else if ("deleteResolvedService".equals(type)) {
                deleteResolvedService(contracts);
            } else if ("breakResolvedService".equals(type)) {
                breakResolvedService(contracts);
            } else if ("addContractTemplateComment".equals(type)) {
                addContractTemplateComment(contracts);
            } else if ("addToGroup".equals(type)) {
				addToGroup(contracts);
			} else if ("deleteFromGroup".equals(type)) {
				deleteFromGroup(contracts);
			} else if ("unblockLimit".equals(type)) {
				unblockLimit(contracts); 
            }
        }
    }

    /**
     * Links every positive module id from the comma list "mids" to every positive contract id. One
     * event is queued per contract and module pair, so a contract given three modules gets three
     * ContractModifiedEvents.
     */
    private void addModules(List<Integer> contracts) throws BGException {
        String mids = getParameter("mids");
        List<Integer> modules = Utils.toIntegerList(mids);
        ContractModuleManager msm = new ContractModuleManager(con);
        for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
                for (Integer mid : modules) {
                    if (mid != null && mid > 0) {
                        msm.addContractModule(cid, mid);
                        context.publishAfterCommit(new ContractModifiedEvent(userID, cid));
                    }
                }
            }
        }
    }

    /**
     * Удалить модули у договоров.
     * @throws ru.seltevo.bgbilling.common.BGException
     */
    private void deleteModules(List<Integer> contracts) throws BGException {
        // Works like addModules, removing each listed module instead, and queues one event per
        // contract and module pair.
        String mids = getParameter("mids");
        List<Integer> modules = Utils.toIntegerList(mids);
        ContractModuleManager msm = new ContractModuleManager(con);
        for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
                for (Integer mid : modules) {
                    if (mid != null && mid > 0) {
                        msm.deleteContractModule(cid, mid);
                        context.publishAfterCommit(new ContractModifiedEvent(userID, cid));
                    }
                }
            }
        }
    }

    /**
     * Grants services "sids" over the period date1 to date2 with one shared comment. A contract
     * gets them only if it already has the module named by "mids".
     */
    private void addResolvedService(List<Integer> contracts) throws SQLException {
        String sids = getParameter("sids");
        String mids = getParameter("mids");
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");

        List<Integer> services = Utils.toIntegerList(sids);

        PreparedStatement psInsert = con.prepareStatement("INSERT INTO contract_service (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)");
        PreparedStatement psSelectS = con.prepareStatement("SELECT * from contract_service where cid=? AND sid=?");
        PreparedStatement psSelectM = con.prepareStatement("SELECT * from contract_module where cid=? AND mid=?");
        // Date and comment parameters are the same for every row, so they are bound once here.
        // Only the contract and service parameters are rebound inside the loop.
        psInsert.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
        psInsert.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));
        psInsert.setString(5, comment);

        for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
                psSelectM.setInt(1, cid);
                psInsert.setInt(1, cid);
                psSelectS.setInt(1, cid);
                // Unlike addModules, "mids" is read as one integer by Integer.valueOf. A list such
                // as "1,2" throws NumberFormatException on the first valid contract.
                psSelectM.setInt(2, Integer.valueOf(mids));
                ResultSet rs = psSelectM.executeQuery();
                // A contract without a contract_module row for that module is skipped entirely.
                if (rs.next()) {
                    for (Integer sid : services) {
                        if (sid != null && sid > 0) {
                            psSelectS.setInt(2, sid);
                            ResultSet rsService = psSelectS.executeQuery();
                            // The existence check matches on cid and sid only. A row for the same
                            // service with any period, even an expired one, blocks the insert.
                            if (!rsService.next()) {
                                psInsert.setInt(2, sid);
                                psInsert.executeUpdate();
                            }
                            rsService.close();
                        } 
                    }
                }
                // Result sets are closed each iteration because the statements are reused for the
                // next contract.
                rs.close();
            }
        }
        psInsert.close();
        psSelectS.close();
        psSelectM.close();
    }

    /**
     * Deletes every contract_service row for each contract and service pair, whatever its period.
     * No module check is made, unlike addResolvedService.
     */
    private void deleteResolvedService(List<Integer> contracts) throws SQLException {
        String sids = getParameter("sids");

        List<Integer> services = Utils.toIntegerList(sids);

        PreparedStatement psDelete = con.prepareStatement("DELETE FROM contract_service WHERE cid=? AND sid=?");
        for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
                psDelete.setInt(1, cid);
                for (Integer sid : services) {
                    if (sid != null && sid > 0) {
                        psDelete.setInt(2, sid);
                        psDelete.executeUpdate();
                    }
                }
            }
        }
        psDelete.close();
    }

    /**
     * Cuts the interval date1..date2 out of each matching service period and keeps up to two
     * remaining pieces. Each service found overlapping that interval is deleted and saved again as
     * new records.
     */
    private void breakResolvedService(List<Integer> contracts) throws SQLException, BGException
    {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String sids = getParameter("sids");
        List<Integer> services = Utils.toIntegerList(sids);

        // Both dates are required, and a reversed period is rejected before any data is read.
        if(date1 == null || date2 == null || date1.after(date2)) {
            throw new BGIllegalArgumentException();
        }
        if (services.size() == 0) {
            throw new BGMessageException("Выберите услуги!");
        }

        ContractServiceManager man = new ContractServiceManager(con);

        // All matching services are collected before any is changed. The later deletes and inserts
        // therefore cannot affect which rows are picked.
        List<ContractService> contractServiceList = new ArrayList<>(1000);
        for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
                List<ContractService> list = man.getContractServiceList(cid, services, date1, date2);
                contractServiceList.addAll(list);
            }
        }

        // date1 becomes the last day kept before the gap and date2 the first day kept after it. To
        // break days 10..20 of a service running 1..31, the pieces become 1..9 and 21..31.
        date1.add(Calendar.DAY_OF_MONTH, -1);
        date2.add(Calendar.DAY_OF_MONTH, 1);

        for (ContractService s : contractServiceList) {
            // Clones are given id 0 and saved with "new", so both pieces become new records.
            ContractService serv1 = s.clone();
            ContractService serv2 = s.clone();

            serv1.setId(0);
            serv2.setId(0);

            serv1.setDateFrom(date2.getTime());
            serv2.setDateTo(date1.getTime());

            // The original is always deleted, even when neither piece survives.
            man.deleteContractService(s.getId());
            // A piece is saved only if its period is not empty. A service running 15..18 inside a
            // break of 10..20 yields 21..18 and 15..9, so both are dropped. A null end date counts
            // as open ended and always keeps the later piece.
            if (serv1.getDateTo() == null || (!serv1.getDateFrom().after(serv1.getDateTo()))) {
                man.updateContractService("new", serv1);
            }
            if (serv2.getDateFrom() == null || (!serv2.getDateFrom().after(serv2.getDateTo()))) {
                man.updateContractService("new", serv2);
            }
        }
    }

    /**
     * Gives every positive contract the same status from date1, with an optional end date2 and
     * comment. It delegates the change to ContractStatusManager along with the acting user. A
     * missing status (default -1) or a missing date1 throws BGIllegalArgumentException before
     * anything is changed.
     */
    private void changeStatus(List<Integer> contracts) throws SQLException, BGException
    {
        int newStatus = getIntParameter("status", -1);
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");
        String comment = getParameter("comment", "");

        if(newStatus < 0 || date1 == null) {
            throw new BGIllegalArgumentException();
        }

        ContractStatusManager statusManager = new ContractStatusManager(con);
        for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
                ContractStatus status = new ContractStatus();
                status.setContractId(cid);
                status.setStatus(newStatus);
                status.setDateFrom(date1);
                status.setDateTo(date2);
                status.setComment(comment);
                statusManager.changeStatus(status, userID);
            }
        }
    }

    /**
     * Adds each tariff group in "tariff_groups" to each contract for date1..date2. date1 is
     * required, and its absence is reported only after checkPeriod has been called.
     */
    private void addTariffGroup(List<Integer> contracts) throws SQLException, BGException
    {
        String tariff_groups = getParameter("tariff_groups");
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");

        // The parameter may be absent. Boolean.TRUE.equals treats null as false, so groups are
        // then added even when already present.
        Boolean addOnlyMissing = getBooleanParameter("addOnlyMissing");

        checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        List<Integer> tariffGroups = Utils.toIntegerList(tariff_groups);
        if (date1 != null) {
            for (Integer cid : contracts) {
                for (Integer gid : tariffGroups) {
                    // A fresh manager is built for every contract and group pair on the same
                    // connection.
                    ContractTariffGroupManager manager = new ContractTariffGroupManager(con);
                    boolean dontAdd = false;
                    if (Boolean.TRUE.equals(addOnlyMissing)) {
                        dontAdd = manager.isExistsContractTariffGroup(cid, gid);
                    }
                    if (!dontAdd) {
                        ContractTariffGroup contractGroup = new ContractTariffGroup();
                        // Id 0 is given to every record this method creates.
                        contractGroup.setId(0);
                        contractGroup.setContractId(cid);
                        contractGroup.setDate1(date1);
                        contractGroup.setDate2(date2);
                        contractGroup.setTariffGroupId(gid);
                        contractGroup.setComment(comment);
                        manager.updateContractTariffGroup(contractGroup);
                    }
                }
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }

    /**
     * Removes each listed tariff group from each contract by contract and group id, with no date
     * involved. Ids are not filtered for null or non-positive values here.
     */
    private void deleteTariffGroup(List<Integer> contracts) throws SQLException, BGException
    {
        String tariff_groups = getParameter("tariff_groups");
        List<Integer> tariffGroups = Utils.toIntegerList(tariff_groups);

        for (Integer cid : contracts) {
            for (Integer gid : tariffGroups) {
                ContractTariffGroupManager manager = new ContractTariffGroupManager(con);
                manager.deleteContractTariffGroup(cid, gid);
            }
        }
    }

    /**
     * Opens each positive tariff plan from "tids" on each positive contract for date1..date2 at
     * position "pos", which defaults to 0.
     */
    private void openTariff(List<Integer> contracts) throws BGException
    {
        String tids = getParameter("tids");
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        int position = getIntParameter("pos", 0);

        checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        List<Integer> tariffs = Utils.toIntegerList(tids);
        ContractTariffManager contractTariffManager = new ContractTariffManager(con);
        // When the setup key check.double.tariff is "1", a plan is skipped for a contract whenever
        // checkDoubleTariffForContract reports a clash for that period.
        boolean checkDouble = setup.get("check.double.tariff", "0").equals("1");

        if (date1 != null) {
            for (Integer cid : contracts) {
                // This brace-less if governs the whole inner loop over tariffs.
                if (cid != null && cid > 0)
                for (Integer tpid : tariffs) {
                    if (tpid != null && tpid > 0) {
                        if (!(checkDouble && contractTariffManager.checkDoubleTariffForContract(cid, tpid, date1, date2))) {
                            ContractTariff contractTariff = new ContractTariff();
                            contractTariff.setId(-1);
                            contractTariff.setContractId(cid);
                            contractTariff.setTariffPlanId(tpid);
                            contractTariff.setPos(position);
                            contractTariff.setDate1(date1);
                            contractTariff.setDate2(date2);
                            contractTariff.setComment(comment);
                            contractTariff.setEntityMid(0);
                            contractTariff.setEntityId(0);
                            contractTariffManager.updateContractTariff(contractTariff);
                            // One ContractTariffChangedEvent is queued per tariff opened, not per
                            // contract.
                            context.publishAfterCommit(new ContractTariffChangedEvent(cid));
                        }
                    }
                }
            }
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }

    /**
     * Sets the end date to "date" on every contract tariff record whose plan is listed in "tids".
     * Only records returned by getContractTariffList for that day are considered. A "pos" above
     * zero also moves the record, and the default -1 leaves the position alone.
     */
    private void closeTariff(List<Integer> contracts) throws BGException
    {
        String tids = getParameter("tids");
        Calendar dateClose = TimeUtils.convertDateToCalendar(getDateParameter("date"));
        List<Integer> tariffs = Utils.toIntegerList(tids);

        int position = getIntParameter("pos",-1);

        if (dateClose != null) {
            for (Integer cid : contracts) {
                if (cid != null && cid > 0) {
                    ContractTariffManager contractTariffManager = new ContractTariffManager(con);
                    // The list is fetched once per contract and shared by all listed plans. A
                    // record can still be updated twice if its plan id appears twice in "tids".
                    List<ContractTariff> contractTarifs = contractTariffManager.getContractTariffList(cid, dateClose.getTime());
                    for (Integer tpid : tariffs) {
                        if (tpid != null && tpid > 0) {
                            for (ContractTariff ct : contractTarifs) {
                                if (tpid == ct.getTariffPlanId()) {
                                    ct.setDate2(dateClose);
                                    if (position > 0) {
                                        ct.setPos(position);
                                    }
                                    contractTariffManager.updateContractTariff(ct);
                                    context.publishAfterCommit(new ContractTariffChangedEvent(cid));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            throw new BGIllegalArgumentException();
        }

    }

    /**
     * Replaces plan tid1 with plan tid2. Records of tid1 returned for date1 are closed on date1,
     * and a new open-ended tid2 record starts on date2. All four values must be present and
     * positive, or BGIllegalArgumentException is thrown.
     */
    private void changeTariff(List<Integer> contracts) throws BGException
    {
        int tidClose = getIntParameter("tid1", -1);
        int tidOpen = getIntParameter("tid2", -1);
        Calendar dateClose = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar dateOpen = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        int position = getIntParameter("pos", 0);

        checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        if (dateClose != null && dateOpen != null && tidClose > 0 && tidOpen > 0) {
            for (Integer cid : contracts) {
                if (cid != null && cid > 0) {
                    ContractTariffManager contractTariffManager = new ContractTariffManager(con);
                    List<ContractTariff> contractTarifs = contractTariffManager.getContractTariffList(cid, dateClose.getTime());
                    for (ContractTariff ct : contractTarifs) {
                        // A new tid2 record is created for each matching tid1 record. Two tid1
                        // records returned for date1 therefore open tid2 twice.
                        if (tidClose == ct.getTariffPlanId()) {
                            ct.setDate2(dateClose);
                            contractTariffManager.updateContractTariff(ct);
                            ContractTariff contractTariffOpen = new ContractTariff();
                            contractTariffOpen.setId(-1);
                            contractTariffOpen.setContractId(cid);
                            contractTariffOpen.setTariffPlanId(tidOpen);
                            contractTariffOpen.setPos(position);
                            contractTariffOpen.setDate1(dateOpen);
                            contractTariffOpen.setDate2(null);
                            contractTariffOpen.setComment(comment);
                            contractTariffOpen.setEntityMid(0);
                            contractTariffOpen.setEntityId(0);

                            contractTariffManager.updateContractTariff(contractTariffOpen);
                            context.publishAfterCommit(new ContractTariffChangedEvent(cid));
                        }
                    }
                }
            }
        } else {
            throw new BGIllegalArgumentException();
        }

    }

    /**
     * Sets title_pattern_id on each contract to "templateId", then queues one CommentUpdater task
     * for that template. A missing or non-positive templateId returns without doing anything.
     */
    private void addContractTemplateComment(List<Integer> contracts) throws SQLException{
        int templateId = getIntParameter("templateId", -1);
        if (templateId <= 0){
            return;
        }
        String query = "UPDATE contract SET title_pattern_id=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        // Every id in the list is updated, with no null or positive check here.
        for (Integer cid : contracts){
            ps.setInt(1,templateId);
            ps.setInt(2,cid);
            ps.executeUpdate();
        }
        ps.close();
        new RunTaskDataManager(con).addTask(new CommentUpdater(templateId));
    }

    /**
     * Attaches script "script" to each positive contract for date1..date2. A missing script id
     * (-1) or a missing date1 throws BGIllegalArgumentException.
     */
    private void addScript(List<Integer> contracts) throws BGException
    {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");

        Boolean addOnlyMissing = getBooleanParameter("addOnlyMissing");

        int scriptId = getIntParameter("script", -1);

        checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        if (date1 != null && scriptId != -1) {
            ContractScriptManager manager = new ContractScriptManager(con);
            for (Integer cid : contracts) {
                if (cid != null && cid > 0) {
                    boolean mustAdd = true;
                    // With addOnlyMissing true, a contract that already has this script in any
                    // period is left unchanged.
                    if (Boolean.TRUE.equals(addOnlyMissing) && manager.getContractScriptByScriptId(cid, scriptId) != null) {
                        mustAdd = false;
                    }
                    if (mustAdd) {
                        ContractScript contractScript = new ContractScript();
                        contractScript.setContractId(cid);
                        contractScript.setScriptId(scriptId);
                        contractScript.setDate1(date1);
                        contractScript.setDate2(date2);
                        contractScript.setComment(comment);

                        manager.updateContractScript("new", contractScript);
                    }
                }
            }

        } else {
            throw new BGIllegalArgumentException();
        }

    }

    /**
     * Passes the script id and the whole contract list to ContractScriptManager in one call. A
     * missing script id throws BGIllegalArgumentException.
     */
    private void deleteScript(List<Integer> contracts) throws BGException
    {
        int scriptId = getIntParameter("script", -1);
        if (scriptId != -1) {
            ContractScriptManager manager = new ContractScriptManager(con);
            manager.deleteScript(scriptId, contracts);
        } else {
            throw new BGIllegalArgumentException();
        }

    }

	/**
	 * Calls setLimitManageMode with mode 0 for each positive contract that belongs to none of the
	 * groups in "mids". When the mask is 0, every contract is included. For mids "1,3" the mask is
	 * 10, so a contract with groups 4 qualifies (4 & 10 = 0) and one with groups 2 does not.
	 */
	private void unblockLimit(List<Integer> contracts) {		
		// Mode value passed to setLimitManageMode for every selected contract.
		final int MODE_ENABLED = 0;
		long gr = calcMids(Utils.toIntegerList(getParameter("mids")));
		ContractManager cm = new ContractManager(con);
		LimitManager lm = new LimitManager(con);
		for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
				Contract contract = cm.getContractById(cid);
				long contractGroups = contract.getGroups();
				if (gr == 0 || (contractGroups & gr) == 0) {
					lm.setLimitManageMode(userID, cid, MODE_ENABLED);
				}
			}
        }
	}

	/**
	 * Adds the contracts to the groups in "mids" by ORing the mask into contract.gr. Existing bits
	 * are kept, so a repeated add changes nothing. With an empty mask no rows are touched, but the
	 * statement is still prepared and closed.
	 */
	private void addToGroup(List<Integer> contracts) throws SQLException {
		PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr|? WHERE id=?");
		long gr = calcMids(Utils.toIntegerList(getParameter("mids")));
			
		if (gr > 0) {
			for (Integer cid : contracts) {
				if (cid != null && cid > 0) {
					ps.setLong(1, gr);
					ps.setInt(2, cid);
					ps.executeUpdate();
					context.publishAfterCommit(new ContractModifiedEvent(userID, cid));
				}
			}
		}
		ps.close();
	}

	private void deleteFromGroup(List<Integer> contracts) throws SQLException {
		// Clears the mask bits from contract.gr. For gr 14 and mask 10, the result is 14 & ~10 =
		// 4, and all other group bits stay set.
		PreparedStatement ps = con.prepareStatement("UPDATE contract SET gr=gr&~? WHERE id=?");
		long gr = calcMids(Utils.toIntegerList(getParameter("mids")));       
		
		if (gr > 0) {
			for (Integer cid : contracts) {
				if (cid != null && cid > 0) {
					ps.setLong(1, gr);
					ps.setInt(2, cid);
					ps.executeUpdate();
					context.publishAfterCommit(new ContractModifiedEvent(userID, cid));
				}
			}
		}
		ps.close();
	}

	/**
	 * Builds a bit mask from group numbers by setting bit n for each number n of zero or more.
	 * Nulls and negatives are ignored and duplicates set the same bit again. For [0, 2] the mask
	 * is 1 | 4 = 5.
	 */
	private long calcMids(List<Integer> groups) {
		long gr = 0;
		for (Integer mid : groups) {
            if (mid != null && mid > -1) {
				// Java uses only the low six bits of a long shift count, so group 64 sets the same
				// bit as group 0.
				gr |= (1L << mid);
			}
		}
		return gr;
	}

}
