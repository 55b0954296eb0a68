/*
 * Brings each contract's stored status in the contract table into line with the status periods in
 * contract_status for the task's operating date. executeTask first walks the periods that cover
 * that date and writes any status that differs. It then uses a temporary table of each contract's
 * latest ended period to reset contracts that have no covering period to the default status. Reads
 * go through the slave connection and writes through the master one, and every change is logged
 * and published as two status-changed events.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server.task;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractStatus;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Задача установки статуса договора в определенный день
 */
public class ContractStatusSetter extends TaskBase
{
	@Override
	public String getDescription()
	{
		return defaultDescription + "Задача установки статусов договоров.";
	}

	@Override
	protected boolean initTask()
	{
		return true;
	}

	@Override
	protected void executeTask()
	{
		Connection con = setup.getDBConnectionFromPool();
		Connection conSlave = setup.getDBSlaveConnectionFromPool();
		// The temporary table is created and queried on conSlave only, because a temporary table
		// lives in one session; the finally block drops it so that a later run on the same pooled
		// connection can create it again.
		final String TEMP_TABLE_NAME = "contract_status_last";
		// The default status is read once and is also spliced into the second query as a plain
		// integer.
		final int defaultStatus = StatusCache.getInstance().getDefaultStatus();
		try
		{
			Calendar date = getOperatingTime();
			Date sqlDate = TimeUtils.convertCalendarToSqlDate(date);

			String query = null;

		    query = "UPDATE contract SET status=?, status_date=? WHERE id=?";
		    PreparedStatement psSetStatus = con.prepareStatement(query);

		    // Ordering by cid, then by status descending, keeps all covering periods of one
		    // contract together with the highest code first; the loop below relies on this
		    // grouping.
		    query = "SELECT contract_status.cid, contract_status.status, contract_status.date1, contract.title," +
					" contract.status FROM contract_status LEFT JOIN contract ON contract_status.cid=contract.id" +
					" WHERE (contract_status.date1<=? AND (contract_status.date2 IS NULL OR contract_status.date2>=?) )" +
					" ORDER BY contract_status.cid, contract_status.status DESC";
	
			PreparedStatement psSelect = conSlave.prepareStatement(query);
			psSelect.setDate(1, sqlDate);
			psSelect.setDate(2, sqlDate);
	
			ResultSet rs = psSelect.executeQuery();
			int lastCid = -1;
			int lastStatus = 0;
			while(rs.next())
			{
				int cid = rs.getInt(1);
				int statusCode = rs.getInt(2);
				Date date1 = rs.getDate(3);
				String title = rs.getString(4);
				int currentStatus = rs.getInt(5);
				// For the second or a later row of the same contract, the comparison is against
				// the status just handled for the previous row, not against the value read from
				// contract. With covering periods of statuses 5 and 3 and a stored 0, the contract
				// is set to 5 and then to 3, so the lowest code ends up stored.
				if(cid==lastCid)
					currentStatus = lastStatus;
				lastCid = cid;
				lastStatus = statusCode;
				if(statusCode!=currentStatus)
				{
					log.info("Set contract "+title+" status "+statusCode+" from " + TimeUtils.formatDate(date1));
					psSetStatus.setInt(1, statusCode);
					psSetStatus.setDate(2, date1);
					psSetStatus.setInt(3, cid);
					psSetStatus.executeUpdate();
					ContractStatus status = new ContractStatus();
					status.setDateFrom(date1);
					status.setContractId(cid);
					status.setStatus(statusCode);
					EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
					EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
				}
			}
			psSelect.close();

			// Keeps, per contract, the latest end date of any period that ended before the
			// operating date; the GROUP BY is what lets UNIQUE(cid) hold.
			query = "CREATE TEMPORARY TABLE " + TEMP_TABLE_NAME + " (UNIQUE(cid)) SELECT cid, MAX(date2) as date2 FROM contract_status where date2 < ? GROUP BY cid";
			PreparedStatement ps = conSlave.prepareStatement(query);
			ps.setDate(1, sqlDate);
			ps.executeUpdate();

			// Selects contracts that have no period covering the operating date (the joined
			// contract_status row is null) and whose stored status is not already the default;
			// temp.date2 is null when the contract has no earlier ended period.
			query = "SELECT contract.id, temp.date2, contract.title "
					+ " FROM contract LEFT JOIN  contract_status ON contract_status.cid = contract.id AND contract_status.date1 <= ? AND (contract_status.date2 is null or contract_status.date2 >= ? )"
					+ " LEFT JOIN " + TEMP_TABLE_NAME + " as temp"
					+ " ON contract.id = temp.cid"
					+ " WHERE contract_status.id is null AND contract.status != " + defaultStatus;

			psSelect = conSlave.prepareStatement(query);
			psSelect.setDate(1, sqlDate);
			psSelect.setDate(2, sqlDate);
			rs = psSelect.executeQuery();
			while(rs.next())
			{
				int cid = rs.getInt("id");
				Date date2 = rs.getDate("temp.date2");
				// The default status starts the day after the last ended period, so a period
				// ending on the 10th gives a start on the 11th; with no such period it starts on
				// the operating date.
				if(date2 != null)
				{
					date2 = TimeUtils.convertCalendarToSqlDate(TimeUtils.getNextDay( TimeUtils.convertDateToCalendar( date2 )) );
				}
				else
					date2 = sqlDate;
				String title = rs.getString("title");
				log.info("Set contract "+title+" status ACTIVE "+" from " + TimeUtils.formatDate(date2));
				psSetStatus.setInt(1, defaultStatus);
				psSetStatus.setDate(2, date2);
				psSetStatus.setInt(3, cid);
				psSetStatus.executeUpdate();
				ContractStatus status = new ContractStatus();
				status.setDateFrom(date2);
				status.setContractId(cid);
				status.setStatus(defaultStatus);
				EventProcessor.getInstance().publish(new ContractStatusChangedEvent(status, 0));
				EventProcessor.getInstance().publish(new ContractStatusChangedTopicEvent(status, 0));
			}
			psSelect.close();
	    }
	    catch(Exception e)
	    {
			// Any failure ends the run after logging, and updates already executed are not rolled
			// back here.
			log.error(e.getMessage(), e);
	    }
	    finally
	    {
	    	// Dropping can fail if the table was never created; that error is swallowed so the
	    	// connections are still closed.
	    	try
	    	{
				ServerUtils.dropExistTable(conSlave, TEMP_TABLE_NAME);
			}
			catch(Exception e) {}
	    	ServerUtils.closeConnection(con, conSlave);
	    }
	}
}
