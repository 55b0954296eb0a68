/*
 * Deletes old contracts under two sets of rules valid today: contracts closed for longer than a
 * rule's number of months, and contracts old enough whose balance is at or below a threshold with
 * no account movement in recent months. initTask reads the limits, a notification address and a
 * folder from the task setup. executeTask opens the master and slave connections held in fields,
 * which both selection helpers use, so the helpers only work when called from executeTask. The
 * collected ids are mailed as a list of titles when an address is set and are then passed to
 * ContractRemover.
 */
package ru.seltevo.bgbilling.kernel.contract.task;

import seltevo.billing.server.contract.ContractRemover;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class ContractCleaner extends TaskBase
{
	/**
	 * Caps on the ids each helper collects, overridden by max_closed and max_balance; the check
	 * runs after an id is added, so with the default 10 a loop stops once 11 ids are held.
	 */
	private int _max_by_close = 10;
	private int _max_by_balance = 10;

	/**
	 * No mail is sent while this stays null; the folder is handed to ContractRemover.
	 */
	private String _email;
	private String _folder = "/";

	/**
	 * Set by executeTask and read by the helper methods; both are null before the first run.
	 */
	private Connection con;
	private Connection conSlave;

	@Override
	public String getDescription()
	{
		return defaultDescription + "Задача удаления старых договоров.";
	}

	@Override
	protected boolean initTask()
	{
		_max_by_close = taskSetup.getInt("max_closed", _max_by_close);
		_max_by_balance = taskSetup.getInt("max_balance", _max_by_balance);
		_email = taskSetup.get("email", _email);
		_folder = taskSetup.get("folder", _folder);

		return true;
	}

	@Override
	public void executeTask()
	{
		con = setup.getDBConnectionFromPool();
		conSlave = setup.getDBSlaveConnectionFromPool();
		try
		{

			String query = null;
			// Both rule queries keep only rules whose date range contains today, with a null bound
			// treated as open.
			query = "SELECT time,gr FROM contract_delete_time WHERE ( ISNULL(date2) OR date2 >= CURDATE() ) AND ( ISNULL(date1) OR date1 <= CURDATE()  )";
			PreparedStatement psSelectRulesTime = conSlave.prepareStatement(query);

			query = "select time,gr,money FROM contract_delete_money WHERE ( ISNULL(date2) OR date2 >= CURDATE() ) AND ( ISNULL(date1) OR date1 <= CURDATE()  )";
			PreparedStatement psSelectRulesMoney = conSlave.prepareStatement(query);

			Vector<Integer> cids = new Vector<>();
			ResultSet rsRule = null;

			rsRule = psSelectRulesTime.executeQuery();
			Vector<Integer> cids1 = deleteByClose(rsRule);
			cids.addAll(cids1);

			rsRule = psSelectRulesMoney.executeQuery();
			Vector<Integer> cids2 = deleteByBalance(rsRule);
			cids.addAll(cids2);

			ContractUtils cu = new ContractUtils(con);
			StringBuffer msg = new StringBuffer();
			for(int k=0; k<cids.size(); k++)
			{
				Integer cid = cids.get(k);
				msg.append("\n");
				msg.append(cu.getContractTitle(cid.intValue(), true));
			}

			// The mail is sent before removal, while the titles can still be read; with no ids the
			// message is empty and no mail is sent.
			if(_email!=null && msg.length()>0)
			{
				MailMsg mail = new MailMsg(setup);
				mail.sendMessage(_email, "These contracts were deleted!", msg.toString());
			}

			log.info("Removing " + cids);
			ContractRemover remover = new ContractRemover(setup, con, _folder);
			remover.removeContracts(cids, true);
		}
		catch(Exception e1)
		{
			log.error(e1.getMessage(), e1);
		}
		finally
		{
			ServerUtils.closeConnection(con, conSlave);
		}
	}


	private Vector<Integer> deleteByClose(ResultSet rsRules)
	{
		Vector<Integer> cids = new Vector<>();
		int count = 0;
		try
		{
			// gr is used as a bit mask: a contract matches when it shares any group bit with the
			// rule, has scid 0, and was closed more than the rule's number of months ago.
			String query = "SELECT id FROM contract WHERE !(date2 is NULL) && date2 < date_sub(curdate(), interval ? month) AND gr&?>0 AND scid=0 ORDER BY title";
			PreparedStatement ps = conSlave.prepareStatement(query);

			while(rsRules.next())
			{
				long gr = rsRules.getLong("gr");
				int months = rsRules.getInt("time");

				ps.setInt(1, months);
				ps.setLong(2, gr);
				ResultSet rsCids = ps.executeQuery();
				while(rsCids.next())
				{
					cids.add(new Integer(rsCids.getInt(1)));
					count++;
					// count spans all rules, and break leaves only the inner loop, so once the cap
					// is passed each further rule still adds its first match before stopping.
					if(count>_max_by_close)
						break;
				}
			}
			return cids;
		}
		catch (Exception ex)
		{
			// On an error the ids gathered so far are still returned, and executeTask goes on with
			// that partial list.
			ex.printStackTrace();
		}
		return cids;
	}


	private Vector<Integer> deleteByBalance(ResultSet rsRules)
	{
		Vector<Integer> cids = new Vector<>();
		String query = null;
		PreparedStatement ps = null;
		BalanceUtils cu = new BalanceUtils(conSlave);
		int count = 0;
		try
		{
			while(rsRules.next())
			{
				long gr = rsRules.getLong("gr");
				float money = rsRules.getFloat("money");
				int months = rsRules.getInt("time");

				// A rule with gr of 0 or less is not limited by a group mask and applies to every
				// contract with scid 0.
				if(gr > 0)
				{
					query = "SELECT id FROM contract WHERE (( date1 IS NULL ) OR DATE_ADD( date1, INTERVAL ? MONTH )<=NOW()) AND gr&?>0 AND scid=0";
					ps = conSlave.prepareStatement(query);
					ps.setInt(1, months);
					ps.setLong(2, gr);

				}
				else
				{
					query = "SELECT id FROM contract WHERE (( date1 IS NULL ) OR DATE_ADD( date1, INTERVAL ? MONTH )<=NOW()) AND scid=0";
					ps = conSlave.prepareStatement(query);
					ps.setInt(1, months);
				}

				ResultSet rsCidFromGroups = ps.executeQuery();
				while(rsCidFromGroups.next())
				{
					int cid = rsCidFromGroups.getInt(1);
					// The balance is taken at the operating time, and only contracts at or below
					// the rule's money value go on to the movement check.
					if(cu.getBalance(getOperatingTime().getTime(), cid).floatValue() <= money)
					{
						boolean delete = true;
						// Months are counted back from the operating time: a time of 3 tests the
						// operating month and the two before it. A contract with any movement is
						// kept, and a time of 0 skips the check, so the contract is deleted.
						for(int i=0; i<months; i++)
						{
							// each checked month is counted back from the operating time
							Calendar time = (Calendar) getOperatingTime().clone();
							time.add(Calendar.MONTH, -i);
							if(cu.wasMoveByAccount(time, cid))
							{
								delete = false;
								break;
							}
						}
						if(delete)
						{
							cids.add(new Integer(cid));
							count++;
							// Same shared, check-after-add cap as in deleteByClose, here against
							// _max_by_balance.
							if(count>_max_by_balance)
								break;
						}
					}
				}
			}
			return cids;

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return cids;
	}

	public static void main(String[] args)
	{
		// Runs the task once outside the scheduler: setup is read from data.data, and the task
		// settings are passed as key=value lines under task id 1.
		Setup setup = new Setup("data.data");
		ContractCleaner task = new ContractCleaner();
		task.setExecutingTime(new GregorianCalendar());
		task.initTask(setup, 1, "max_balance=100\n" +
								"max_closed=12\n" +
								"email=user@mail.example");
		task.startTask();
	}
}
