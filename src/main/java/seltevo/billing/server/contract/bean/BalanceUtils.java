/*
 * Maintains and reads per-contract monthly rows of contract_balance, keyed by cid, yy and mm, over
 * one JDBC connection supplied by the caller. Reads take an expression over the month's sum
 * columns, fall back to the nearest earlier month, and pass the result through the reserve DAO.
 * Writes recompute summa2 from contract_payment, summa4 from contract_charge and summa3 from
 * contract_account for a month, and insert the row when it is missing. They then carry each
 * month's closing value summa1 + summa2 - summa3 - summa4 into summa1 of the later months. The two
 * DAOs are built lazily on the shared connection and released by close(), and setAccount
 * serialises on a static lock while publishing balance-change events.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.KernelConst;
import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.PoolEventPublisher;
import ru.seltevo.common.Utils;

/**
 * Implements AutoCloseable so try-with-resources releases the lazily built DAOs; close() never
 * closes the connection, which stays with the caller.
 */
public class BalanceUtils implements AutoCloseable {

	private static final Logger logger = Logger.getLogger(BalanceUtils.class);
	/**
	 * Used by every query here and handed to both DAOs.
	 */
	private Connection con = null;
	private ContractDao contractDao;

	private ReserveDao reserveDao;

	public BalanceUtils(Connection con) {
		this.con = con;
	}


	/**
	 * Built on first use, so callers that never look up kernel contracts never create one; close()
	 * recycles it only if it exists.
	 */
	private ContractDao getContractDao() {
		if (contractDao == null) {
			contractDao = new ContractDao(con, 0);
		}
		return contractDao;
	}


	/**
	 * Same lazy pattern as getContractDao; used only at the end of the private getBalance.
	 */
	private ReserveDao getReserveDao() {
		if (reserveDao == null) {
			reserveDao = new ReserveDao(con);
		}
		return reserveDao;
	}

	/**
	 * Narrowing to float can lose precision for large or finely scaled amounts.
	 */
	@Deprecated
	public float getSaldo(Calendar time, int cid) {
		return getSaldo(TimeUtils.convertCalendarToDate(time), cid).floatValue();
	}


	/**
	 * For the requested month's own row, only summa1 + summa2 is returned, without summa3 and
	 * summa4. When that month has no row, the full closing value of the nearest earlier month is
	 * used instead. A BGException from the contract lookup yields zero, and a failure in the query
	 * step yields null.
	 */
	public BigDecimal getSaldo(Date time, int cid) {
		try {
			return getBalance(time, cid, "summa1 + summa2", "summa1 + summa2 - summa3 - summa4");
		} catch (BGException e) {
			e.printStackTrace();
			return BigDecimal.ZERO;
		}
	}


	/**
	 * Closing balance for the month containing time; the same expression is used for the fallback
	 * month.
	 */
	public BigDecimal getBalance(Date time, int cid) {
		try {
			return getBalance(time, cid, "summa1 + summa2 - summa3 - summa4",
					"summa1 + summa2 - summa3 - summa4");
		} catch (BGException e) {
			e.printStackTrace();
			return BigDecimal.ZERO;
		}
	}


	/**
	 * Reloads the kernel contract by id through ContractDao rather than using the passed bean's
	 * own fields.
	 */
	public BigDecimal getBalance(Date time, Contract contract) {
		try {
			return getBalance(time, getContractDao().get(contract.getId()),
					"summa1 + summa2 - summa3 - summa4",
					"summa1 + summa2 - summa3 - summa4");
		} catch (BGException e) {
			e.printStackTrace();
			return BigDecimal.ZERO;
		}
	}


	/**
	 * Returns summa1 of the requested month when its row exists. Otherwise it returns the closing
	 * value of the nearest earlier month, which is the value transitBalance would have carried
	 * into summa1.
	 */
	public BigDecimal getBalanceSumma1(Date time, int cid) {
		try {
			return getBalance(time, cid, "summa1",
					"summa1 + summa2 - summa3 - summa4");
		} catch (BGException e) {
			e.printStackTrace();
			return BigDecimal.ZERO;
		}
	}


	/**
	 * An unknown id returns zero, so it cannot be told apart from a zero balance.
	 */
	private BigDecimal getBalance(Date time, int cid, String selectEquation, String selectFromPrevMonth) throws BGException {

		ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract contract = getContractDao().get(cid);
		if (contract == null) {
			return BigDecimal.ZERO;
		}

		return getBalance(time, contract, selectEquation, selectFromPrevMonth);
	}


	/**
	 * A depend sub reads the row of getSuperCid() instead of its own. The method first tries the
	 * exact month and otherwise takes the latest row at or before it. When no row exists at all,
	 * summa stays zero. The chosen sum is then adjusted by ReserveDao.getBalanceWithReserve for
	 * the same calendar.
	 */
	private BigDecimal getBalance(Date time, ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract contract, String selectEquation, String selectFromPrevMonth) {

		Calendar calendar = new GregorianCalendar();
		calendar.setTime(time);
		BigDecimal summa = BigDecimal.ZERO;

		int cid = contract.getId();
		if (contract.isDependSub()) {
			cid = contract.getSuperCid();
		}

		try {
			String query = null;
			query = new StringBuilder().append("SELECT ").append(selectEquation)
					.append(" FROM contract_balance ").append("WHERE cid=? AND yy=? AND mm=?")
					.toString();
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, calendar.get(Calendar.YEAR));
			// Calendar months are zero-based, while the table stores mm as 1 to 12.
			ps.setInt(3, calendar.get(Calendar.MONTH) + 1);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				summa = rs.getBigDecimal(1);
			} else {
				// The first statement is closed before ps is reassigned to the fallback query.
				ps.close();
				// Months are compared as yy*12 + mm. Example: March 2024 gives 2024*12 + 3 =
				// 24291, so a December 2023 row (24288) qualifies and is picked when March is
				// absent.
				query = new StringBuilder().append("SELECT ").append(selectFromPrevMonth)
						.append(" FROM contract_balance ")
						.append(" WHERE cid=? AND ((yy*12) + mm)<=((?*12) + ?)")
						.append(" ORDER BY yy DESC, mm DESC LIMIT 1").toString();

				ps = con.prepareStatement(query);
				ps.setInt(1, cid);
				ps.setInt(2, calendar.get(Calendar.YEAR));
				ps.setInt(3, calendar.get(Calendar.MONTH) + 1);

				rs = ps.executeQuery();
				if (rs.next()) {
					summa = rs.getBigDecimal(1);
				}
			}
			rs.close();
			ps.close();

			// The reserve DAO receives the original kernel contract, so it sees the sub's own id
			// even when the super's row was read.
			return getReserveDao().getBalanceWithReserve(contract, summa, calendar);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached only when the query or reserve step threw; the public wrappers pass this null
		// on.
		return null;
	}


	/**
	 * Upserts one service amount for a contract and month. Any failure is printed and rethrown
	 * wrapped in a RuntimeException.
	 */
	public void setContractAccount(int cid, Date time, int sid, float summa) {
		String query = null;
		PreparedStatement ps = null;
		try {
			Calendar cal = new GregorianCalendar();
			cal.setTime(time);

			int index = 1;

			// The positional VALUES list binds yy, mm, cid, sid and summa in that order, so it
			// relies on the table having exactly these columns in this order. On a duplicate key
			// only summa is overwritten, with the same value.
			query = "INSERT INTO contract_account VALUES ( ?, ?, ?, ?, ? ) ON DUPLICATE KEY UPDATE summa=?";
			ps = con.prepareStatement(query);
			ps.setInt(index++, cal.get(Calendar.YEAR));
			ps.setInt(index++, cal.get(Calendar.MONTH) + 1);
			ps.setInt(index++, cid);
			ps.setInt(index++, sid);
			ps.setFloat(index++, summa);
			ps.setFloat(index++, summa);
			ps.executeUpdate();
			ps.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	@Deprecated
	public void addContractAccount(int cid, Calendar time, int sid, float add) {
		addContractAccount(cid, time.getTime(), sid, add);
	}


	/**
	 * Adds to an existing amount instead of replacing it. Example: with no row, add = 5 inserts 5,
	 * and a following call with 3 makes it 8.
	 */
	public void addContractAccount(int cid, Date time, int sid, float add) {
		String query = null;
		PreparedStatement ps = null;
		try {
			Calendar cal = new GregorianCalendar();
			cal.setTime(time);

			int index = 1;
			query = "UPDATE contract_account SET summa=summa+? WHERE  cid=? AND sid=? AND yy=? AND mm=?";
			ps = con.prepareStatement(query);
			ps.setFloat(index++, add);
			ps.setInt(index++, cid);
			ps.setInt(index++, sid);
			ps.setInt(index++, cal.get(Calendar.YEAR));
			ps.setInt(index++, cal.get(Calendar.MONTH) + 1);
			// Zero updated rows means no row exists yet for this key, so the amount is inserted as
			// the starting value.
			if (ps.executeUpdate() == 0) {
				setContractAccount(cid, time, sid, add);
			}
			ps.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Increments summa3 of the month's balance row by summa. For a sub it touches both the super's
	 * row and its own and expects 2 updated rows; otherwise it expects 1. Failures are rethrown as
	 * RuntimeException.
	 */
	public void addBalanceAccount(Contract contract, Calendar time, float summa) {
		try {
			String query = "UPDATE contract_balance SET summa3=summa3+? WHERE yy=? AND mm=? AND ";

			PreparedStatement psUpdate = null;
			int mustUpdateCount = 1;

			if (contract.isSub()) {
				psUpdate = con.prepareStatement(new StringBuilder(query).append("cid IN (?, ?)").toString());
				psUpdate.setInt(4, contract.getSuperId());
				psUpdate.setInt(5, contract.getId());
				mustUpdateCount = 2;
			} else {
				psUpdate = con.prepareStatement(new StringBuilder(query).append("cid=?").toString());
				psUpdate.setInt(4, contract.getId());
				mustUpdateCount = 1;
			}

			psUpdate.setFloat(1, summa);
			psUpdate.setInt(2, time.get(Calendar.YEAR));
			psUpdate.setInt(3, time.get(Calendar.MONTH) + 1);

			int updateCount = psUpdate.executeUpdate();
			// Any other count, such as a missing row, triggers a full recompute of summa3 from
			// contract_account. That recompute also inserts the contract's row when it is absent.
			if (updateCount != mustUpdateCount) {
				setBalanceFromAccount(contract, time);
			}

			psUpdate.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Deprecated
	public void transitBalanceToCurdate1(int cid, Calendar time) {
		Calendar now = new GregorianCalendar();
		now.set(Calendar.DAY_OF_MONTH, 1);
		time = (Calendar) time.clone();
		time.set(Calendar.DAY_OF_MONTH, 1);

		while (TimeUtils.dateBefore(time, now)) {
			transitBalance(cid, time);
			time.add(Calendar.MONTH, 1);
		}
	}


	/**
	 * Re-chains every existing month after time. It collects the rows strictly later than time's
	 * month in ascending order, then sets each row's summa1 to the closing value of the latest
	 * earlier row. Because the order is ascending, each step reads the row updated just before it,
	 * so a change ripples down the whole chain. An error in one month is printed and the loop
	 * continues.
	 */
	private void transitBalanceToLastExist(int cid, Calendar time) {
		List<Calendar> list = new ArrayList<Calendar>();

		String query;

		try {
			int index;

			query = null;
			ResultSet rs = null;
			PreparedStatement ps = null;

			// Strictly later months only: the same year with a greater mm, or any later year.
			// Example: November 2023 matches December 2023 and every month from 2024 onward.
			query = "SELECT yy, mm FROM contract_balance WHERE cid=? AND ( (yy=? AND mm>?) OR yy>? ) ORDER BY yy, mm";

			ps = con.prepareStatement(query);

			index = 1;
			ps.setInt(index++, cid);
			ps.setInt(index++, time.get(Calendar.YEAR));
			ps.setInt(index++, time.get(Calendar.MONTH) + 1);
			ps.setInt(index++, time.get(Calendar.YEAR));

			rs = ps.executeQuery();
			while (rs.next()) {
				// Day 1 of the month, with mm turned back into a zero-based Calendar month.
				list.add(new GregorianCalendar(rs.getInt(1), rs.getInt(2)-1,1));
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		for (Calendar cal : list) {
			try {
				query = null;
				ResultSet rs = null;
				PreparedStatement ps = null;

				BigDecimal summa = BigDecimal.ZERO;

				int yy = cal.get(Calendar.YEAR);
				int mm = cal.get(Calendar.MONTH) + 1;
				int index = 1;

				// Takes the nearest earlier existing row, not necessarily the previous calendar
				// month, so gaps in the table are skipped; with no earlier row, summa1 becomes
				// zero.
				query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance WHERE cid=? AND ( yy<? OR ( yy=? AND mm<? ) ) ORDER BY yy DESC, mm DESC LIMIT 1";

				ps = con.prepareStatement(query);

				ps.setInt(index++, cid);
				ps.setInt(index++, yy);
				ps.setInt(index++, yy);
				ps.setInt(index++, mm);

				rs = ps.executeQuery();
				if (rs.next()) {
					summa = rs.getBigDecimal(1);
				}
				ps.close();

				index = 1;
				query = "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?";
				ps = con.prepareStatement(query);
				ps.setBigDecimal(index++, summa);
				ps.setInt(index++, cid);
				ps.setInt(index++, yy);
				ps.setInt(index++, mm);
				ps.executeUpdate();
				ps.close();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Carries the closing value of t's month, or of the latest earlier row, into summa1 of the
	 * following month. If the following month has no row, it is inserted with zero for summa2,
	 * summa3 and summa4. Example: t = December 2023 reads the latest row at or before 24288 and
	 * writes summa1 of January 2024. The clone leaves t unchanged, and errors are only printed.
	 */
	private void transitBalance(int cid, Calendar t) {
		Calendar time = (Calendar) t.clone();
		BigDecimal summa = BigDecimal.ZERO;
		try {
			String query = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			int yy = time.get(Calendar.YEAR);
			int mm = time.get(Calendar.MONTH) + 1;

			query = "SELECT summa1 + summa2 - summa3 - summa4 FROM contract_balance "
					+ "WHERE cid=? AND yy*12 + mm<=? "
					+ "ORDER BY yy*12 + mm DESC LIMIT 1";

			ps = con.prepareStatement(query);

			ps.setInt(1, cid);
			ps.setInt(2, yy * 12 + mm);
			rs = ps.executeQuery();
			if (rs.next()) {
				summa = summa.add(rs.getBigDecimal(1));
			}
			ps.close();

			// Calendar.add rolls the year, so December moves to January of the next year.
			time.add(Calendar.MONTH, 1);
			yy = time.get(Calendar.YEAR);
			mm = time.get(Calendar.MONTH) + 1;
			query = "UPDATE contract_balance SET summa1=? WHERE cid=? AND yy=? AND mm=?";
			ps = con.prepareStatement(query);
			ps.setBigDecimal(1, summa);
			ps.setInt(2, cid);
			ps.setInt(3, yy);
			ps.setInt(4, mm);
			// Zero updated rows means the target month has no row yet.
			if (ps.executeUpdate() == 0) {
				ps.close();

				query = "INSERT INTO contract_balance "
						+ "(yy, mm, cid, summa1, summa2, summa3, summa4) "
						+ "VALUES ( ?, ?, ?, ?, 0, 0, 0 )";

				ps = con.prepareStatement(query);
				ps.setInt(1, yy);
				ps.setInt(2, mm);
				ps.setInt(3, cid);
				ps.setBigDecimal(4, summa);
				ps.executeUpdate();
			}
			ps.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * True only when the month's row exists and at least one of summa2, summa3 or summa4 is
	 * positive. A missing row, a row with only zero or negative values, or an SQL error all return
	 * false.
	 */
	public boolean wasMoveByAccount(Calendar time, int cid) {
		boolean result = false;
		try {
			String query = "SELECT * FROM contract_balance WHERE cid=? AND yy=? AND mm=? "
					+ " AND ( summa2>0 OR summa3>0 OR summa4>0 )";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, time.get(Calendar.YEAR));
			ps.setInt(3, time.get(Calendar.MONTH) + 1);
			result = ps.executeQuery().next();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Deprecated
	public void updateBalance(Calendar date, int cid) throws BGException {
		updateBalance(date.getTime(), cid);
	}


	/**
	 * Loads the contract through ContractManager and recycles the manager before recalculating; an
	 * unknown id does nothing.
	 */
	public void updateBalance(Date date, int cid) throws BGException {
		ContractManager contractManager = new ContractManager(con);
		Contract contract = contractManager.getContractById(cid);
		contractManager.recycle();
		if (contract == null) {
			return;
		}
		updateBalance(date, contract);
	}


	/**
	 * Recomputes one month. summa2 is the sum of contract_payment and summa4 the sum of
	 * contract_charge, both with dt in the half-open month range. summa3 is the sum of
	 * contract_account amounts, each rounded to 2 places, for that yy and mm. summa1 is not
	 * touched when the row already exists. Null sums, meaning no rows, become zero through
	 * Utils.maskNull. SQL errors are rethrown as BGException.
	 */
	public void updateBalance(Date date, Contract contract) throws BGException {

		int cid = contract.getId();

		String cids = String.valueOf(cid);
		// When getSuperId() equals Contract.IS_SUPER, the ids from getDependSubList() are added to
		// the sums. They are placed into the SQL text as they are, so the list must hold
		// comma-separated numeric ids.
		if (contract.getSuperId() == Contract.IS_SUPER &&  Utils.notBlankString(contract.getDependSubList())) {
			cids = new StringBuilder().append(cids).append(",")
					.append(contract.getDependSubList()).toString();
		}

		String query = null;
		ResultSet rs = null;

		try {
			BigDecimal summa2 = BigDecimal.ZERO,
					summa4 = BigDecimal.ZERO,
					summa3 = BigDecimal.ZERO;

			Calendar cal = new GregorianCalendar();
			cal.setTime(date);
			// Example: a date of 15 March 2024 gives dt >= 2024-03-01 and dt < 2024-04-01, because
			// toDate below is day 1 of the next month.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			java.sql.Date fromDate = TimeUtils.convertDateToSqlDate(cal.getTime());
			int yy = cal.get(Calendar.YEAR);
			int mm = cal.get(Calendar.MONTH) + 1;

			cal.add(Calendar.MONTH, 1);
			java.sql.Date toDate = TimeUtils.convertDateToSqlDate(cal.getTime());

			query = new StringBuilder()
					.append("SELECT sum(summa) FROM contract_payment WHERE cid IN ( ").append(cids)
					.append(" ) AND dt>=? AND dt<?").toString();

			PreparedStatement psSelectSumma2 = con.prepareStatement(query);

			psSelectSumma2.setDate(1, fromDate);
			psSelectSumma2.setDate(2, toDate);

			rs = psSelectSumma2.executeQuery();
			if (rs.next()) {
				summa2 = Utils.maskNull(rs.getBigDecimal(1));
			}
			psSelectSumma2.close();

			query = new StringBuilder()
					.append("SELECT sum(summa) FROM contract_charge WHERE cid IN ( ").append(cids)
					.append(" ) AND dt>=? AND dt<?").toString();

			PreparedStatement psSelectSumma4 = con.prepareStatement(query);
			psSelectSumma4.setDate(1, fromDate);
			psSelectSumma4.setDate(2, toDate);
			rs = psSelectSumma4.executeQuery();
			if (rs.next()) {
				summa4 = Utils.maskNull(rs.getBigDecimal(1));
			}
			psSelectSumma4.close();

			query = new StringBuilder()
					.append("SELECT sum( ROUND(summa,2) ) FROM contract_account WHERE cid IN ( ").append(cids)
					.append(" ) AND yy=? AND mm=?").toString();

			PreparedStatement psSelectSumma3 = con.prepareStatement(query);
			psSelectSumma3.setInt(1, yy);
			psSelectSumma3.setInt(2, mm);
			rs = psSelectSumma3.executeQuery();
			if (rs.next()) {
				summa3 = Utils.maskNull(rs.getBigDecimal(1));
			}
			psSelectSumma3.close();

			query = "UPDATE contract_balance"
				+ " SET summa2=?, summa4=?, summa3=?"
				+ " WHERE cid=? AND yy=? AND mm=?";

			PreparedStatement psUpdateBalance = con.prepareStatement(query);

			psUpdateBalance.setBigDecimal(1, summa2);
			psUpdateBalance.setBigDecimal(2, summa4);
			psUpdateBalance.setBigDecimal(3, summa3);
			psUpdateBalance.setInt(4, cid);
			psUpdateBalance.setInt(5, yy);
			psUpdateBalance.setInt(6, mm);

			// A new row is inserted without summa1; for a contract that is not a depend sub,
			// transitBalance then fills it from the previous month.
			if (psUpdateBalance.executeUpdate() == 0) {
				query = "INSERT INTO contract_balance (yy, mm, cid, summa2, summa4, summa3) VALUES ( ?, ?, ?, ?, ?, ?)";
				PreparedStatement psInsertBalance = con.prepareStatement(query);

				psInsertBalance.setInt(1, yy);
				psInsertBalance.setInt(2, mm);
				psInsertBalance.setInt(3, cid);
				psInsertBalance.setBigDecimal(4, summa2);
				psInsertBalance.setBigDecimal(5, summa4);
				psInsertBalance.setBigDecimal(6, summa3);
				psInsertBalance.executeUpdate();

				// One month before date, so transitBalance writes summa1 of the row just inserted.
				Calendar lastMonth = TimeUtils.convertDateToCalendar(date);
				lastMonth.add(Calendar.MONTH, -1);

				if (!contract.isDependSub()) {
					transitBalance(cid, lastMonth);
				}
				psInsertBalance.close();
			}

			psUpdateBalance.close();

			// Contracts that are not depend subs re-chain all later months. A depend sub instead
			// recalculates the same month for the id returned by getSuperId().
			if (!contract.isDependSub()) {
				cal = new GregorianCalendar();
				cal.setTime(date);
				transitBalanceToLastExist(cid, cal);
			} else {
				updateBalance(date, contract.getSuperId());
			}
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}


	/**
	 * Runs updateBalance for every existing month from dateFrom's month onward, in ascending
	 * order. For contracts that are not depend subs, each call re-chains later months, so later
	 * iterations start from the updated summa1 values. Missing months are not created. The first
	 * failure stops the loop and is only printed.
	 */
	public void recalculateBalance(int cid, Date dateFrom) {
		try {
			Calendar cal = new GregorianCalendar();
			cal.setTime(dateFrom);
			int yy = cal.get(Calendar.YEAR);
			int mm = cal.get(Calendar.MONTH) + 1;

			String query = "SELECT yy, mm FROM contract_balance WHERE cid=? AND (yy>? OR ( yy=? AND mm >=? )) ORDER BY yy, mm";
			PreparedStatement ps = con.prepareStatement(query);

			int index = 1;
			ps.setInt(index++, cid);
			ps.setInt(index++, yy);
			ps.setInt(index++, yy);
			ps.setInt(index++, mm);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Calendar date = new GregorianCalendar(rs.getInt(1), rs.getInt(2)-1, 1);
				updateBalance(date.getTime(), cid);
			}
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same lookup-and-recycle pattern as updateBalance(Date, int); an unknown id does nothing.
	 */
	public void setBalanceFromAccount(int cid, Calendar time) {
		ContractManager contractManager = new ContractManager(con);
		Contract contract = contractManager.getContractById(cid);
		contractManager.recycle();
		if (contract == null) {
			return;
		}
		setBalanceFromAccount(contract, time);
	}

	@Deprecated
	public void setBalanceFromAccount(int cid, Calendar time, boolean lowPrior) {
		setBalanceFromAccount(cid, time);
	}


	/**
	 * Overwrites only summa3 for the month with the sum of contract_account amounts, each rounded
	 * to 2 places. The sum covers the contract and, for a super with depend subs, those subs too.
	 * A missing row is inserted with summa1 filled from the previous month. After the SQL part,
	 * even if it failed, the contract either re-chains later months or, as a depend sub, repeats
	 * the process for its super.
	 */
	public void setBalanceFromAccount(Contract contract, Calendar time) {

		int cid = contract.getId();

		String cids = String.valueOf(contract.getId());
		if (contract.getSuperId() == Contract.IS_SUPER && Utils.notBlankString(contract.getDependSubList())) {
			cids = new StringBuilder().append(cids).append(",").append(contract.getDependSubList()).toString();
		}

		String query = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			query = new StringBuilder()
					.append("SELECT SUM( ROUND(summa,2) ) FROM contract_account WHERE yy=? AND mm=? AND cid IN (")
					.append(cids).append(")").toString();

			ps = con.prepareStatement(query);
			ps.setInt(1, time.get(Calendar.YEAR));
			ps.setInt(2, time.get(Calendar.MONTH) + 1);
			rs = ps.executeQuery();

			BigDecimal sum = BigDecimal.ZERO;
			if (rs.next()) {
				sum = Utils.maskNull(rs.getBigDecimal(1));
			}
			ps.close();

			query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";
			ps = con.prepareStatement(query);

			ps.setBigDecimal(1, sum);
			ps.setInt(2, time.get(Calendar.YEAR));
			ps.setInt(3, time.get(Calendar.MONTH) + 1);
			ps.setInt(4, cid);

			if (ps.executeUpdate() == 0) {

				query = "INSERT INTO contract_balance ( "
						+ "yy, mm, cid, summa3"
						+ ") VALUES ( ?, ?, ?, ?)";

				PreparedStatement psInsertBalance = con.prepareStatement(query);

				psInsertBalance.setInt(1, time.get(Calendar.YEAR));
				psInsertBalance.setInt(2, time.get(Calendar.MONTH) + 1);
				psInsertBalance.setInt(3, cid);
				psInsertBalance.setBigDecimal(4, sum);
				psInsertBalance.executeUpdate();

				Calendar lastMonth = (Calendar) time.clone();
				lastMonth.add(Calendar.MONTH, -1);

				if (!contract.isDependSub()) {
					transitBalance(cid, lastMonth);
				}
				psInsertBalance.close();
			}
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!contract.isDependSub()) {
			transitBalanceToLastExist(cid, time);
		} else {
			setBalanceFromAccount(contract.getSuperId(), time);
		}
	}

	/**
	 * Static, so setAccount runs one call at a time across all instances in the JVM, whatever
	 * connection each one uses.
	 */
	private static final Object setAccountMutex = new Object();


	/**
	 * Replaces the month's contract_account amounts for the given services with those in
	 * costCache, then refreshes summa3 of every affected balance row. Affected contracts are those
	 * with rows for these services before the delete, plus those in the cache. A non-blank cids
	 * limits the work; otherwise a positive groups value limits it to
	 * ContractUtils.getCids(groups). The con parameter serves the queries here, while the private
	 * setBalanceFromAccount uses the field. The publisher is closed in finally.
	 */
	public void setAccount(Connection con, Logger logger, Calendar month, ServiceCostCache costCache, String sids, String cids, long groups) throws SQLException {
		
		final PoolEventPublisher<ContractBalanceChangedEvent> balanceEP = EventProcessor.getInstance().newPoolEventPublisher(ContractBalanceChangedEvent.class, 0);
		try {
			synchronized (setAccountMutex) {
				String query = null;
				PreparedStatement ps = null;
				ResultSet rs = null;

				// A non-numeric entry throws NumberFormatException before any SQL runs.
				sids = toIdList(sids);

				String andCidPart = "";
				if (Utils.notBlankString(cids)) {
					andCidPart = new StringBuilder(" AND cid IN (").append(toIdList(cids)).append(")").toString();
				} else if (groups > 0) {
					andCidPart = new StringBuilder(" AND cid IN (")
							.append(new ContractUtils(con).getCids(groups))
							.append(")").toString();
				}

				int yy = month.get(Calendar.YEAR);
				int mm = month.get(Calendar.MONTH) + 1;

				Set<Integer> contractForSetBalance = new HashSet<Integer>();

				// Collected before the DELETE, so contracts that lose all their amounts still get
				// summa3 recomputed, as zero if nothing remains.
				query = new StringBuilder()
						.append("SELECT cid FROM contract_account WHERE sid IN ( ").append(sids)
						.append(") AND yy=? AND mm=?")
						.append(andCidPart).toString();
				ps = con.prepareStatement(query);
				ps.setInt(1, yy);
				ps.setInt(2, mm);
				rs = ps.executeQuery();
				while (rs.next()) {
					contractForSetBalance.add(rs.getInt(1));
				}
				ps.close();

				query = new StringBuilder()
						.append("DELETE FROM contract_account WHERE yy=? AND mm=? AND sid IN (")
						.append(sids).append(")")
						.append(andCidPart).toString();
				ps = con.prepareStatement(query);
				ps.setInt(1, yy);
				ps.setInt(2, mm);
				ps.executeUpdate();
				ps.close();

				// yy and mm stay bound across executions; only cid, sid and cost change for each
				// cache entry.
				query = "REPLACE INTO contract_account (yy, mm, cid, sid, summa) VALUES (?, ?, ?, ?, ?)";
				ps = con.prepareStatement(query);

				ps.setInt(1, yy);
				ps.setInt(2, mm);

				int cnt = 0;
				for (CostSum costSum : costCache.getAmounts()) {
					ps.setInt(3, costSum.cid);
					ps.setInt(4, costSum.sid);
					ps.setBigDecimal(5, costSum.cost);
					ps.executeUpdate();
					contractForSetBalance.add(costSum.cid);

					// Progress is counted and logged every 1000 rows, and only at debug level.
					if (logger != null && logger.isDebugEnabled()) {
						cnt++;
						if (cnt % 1000 == 0) {
							logger.debug(cnt);
						}
					}
				}
				ps.close();

				if (logger != null) {
					logger.info("Setting balances for independ and subs..");
				}

				String contracts = Utils.toString(contractForSetBalance);

				// An empty set skips every balance update, including the one for supers.
				if (contractForSetBalance.size() > 0) {
					// RIGHT JOIN keeps each listed contract even without account rows for the
					// month, so its null sum becomes zero. scid>=0 leaves rows with scid -1 to the
					// last pass.
					query = new StringBuilder()
							.append("SELECT contract.id, ")
							.append("SUM(ROUND(account.summa,2)), ")
							.append(" contract.scid, contract.sub_mode")
							.append(" FROM contract_account AS account")
							.append(" RIGHT JOIN contract ON ")
							.append("(account.cid=contract.id AND account.yy=? AND account.mm=?)")
							.append("WHERE contract.scid>=0 ")
							.append(" AND contract.id IN (").append(contracts).append(") ")
							.append("GROUP BY contract.id ")
							.toString();

					ps = con.prepareStatement(query);
					ps.setInt(1, yy);
					ps.setInt(2, mm);
					rs = ps.executeQuery();

					if (logger != null) {
						logger.info("Selected.");
					}

					cnt = 0;
					while (rs.next()) {
						int cid = rs.getInt(1);
						BigDecimal sum = Utils.maskNull(rs.getBigDecimal(2));
						int superId = rs.getInt(3);
						int subMode = rs.getInt(4);
						// Carrying forward happens only when scid equals Contract.IS_INDEPENDENT
						// or sub_mode is SUB_MODE_INDEPEND_BALANCE. For any other contract, only
						// this month's summa3 is written.
						boolean transitBalance = superId == Contract.IS_INDEPENDENT || subMode == KernelConst.SUB_MODE_INDEPEND_BALANCE;

						setBalanceFromAccount(cid, month, yy, mm, transitBalance, sum, balanceEP);

						if (logger != null && logger.isDebugEnabled()) {
							cnt++;
							if (cnt % 1000 == 0) {
								logger.debug(cnt);
							}
						}
					}
					ps.close();

					if (logger != null) {
						logger.info("Selecting sub account");
					}

					Map<Integer, BigDecimal> accountSuper = new HashMap<Integer, BigDecimal>();
					// For each scid, sums this month's amounts of subs with sub_mode
					// SUB_MODE_DEPEND_BALANCE. It covers scids that are in the affected set or are
					// the parent of an affected contract; these totals are added to the super's
					// own sum below.
					query = new StringBuilder()
							.append("SELECT contract.scid, SUM(ROUND(account.summa,2)) ")
							.append(" FROM contract_account AS account")
							.append(" RIGHT JOIN contract ON")
							.append(" ( account.cid=contract.id AND account.yy=? AND account.mm=? )")
							.append(" WHERE contract.scid>0 ")
							.append(" AND ( contract.scid IN (").append(contracts).append(")")
							.append(" OR contract.scid IN (SELECT DISTINCT scid ")
							.append("FROM contract WHERE scid>0 AND id IN (").append(contracts).append("))")
							.append(" ) ")
							.append("AND contract.sub_mode=? ")
							.append("GROUP BY contract.scid ").toString();

					ps = con.prepareStatement(query);
					ps.setInt(1, yy);
					ps.setInt(2, mm);
					ps.setInt(3, KernelConst.SUB_MODE_DEPEND_BALANCE);
					rs = ps.executeQuery();

					if (logger != null) {
						logger.info("Selected.");
					}

					while (rs.next()) {
						accountSuper.put(rs.getInt(1), Utils.maskNull(rs.getBigDecimal(2)));
					}
					ps.close();

					// Supers reached only through one of their subs must be in the last pass, so
					// their ids are merged with the affected set.
					Set<Integer> fullSuperSet = new HashSet<Integer>(contractForSetBalance);
					fullSuperSet.addAll(accountSuper.keySet());

					if (logger != null) {
						logger.info("Setting balance for super.. ");
					}

					query = new StringBuilder()
							.append("SELECT contract.id, ")
							.append("SUM(ROUND(account.summa,2)) ")
							.append("FROM contract_account AS account")
							.append(" RIGHT JOIN contract ON (account.cid=contract.id AND account.yy=? AND account.mm=?)")
							.append("WHERE contract.scid=-1 ")
							.append("AND contract.id IN (").append(Utils.toString(fullSuperSet)).append(") ")
							.append("GROUP BY contract.id ")
							.toString();


					ps = con.prepareStatement(query);
					ps.setInt(1, yy);
					ps.setInt(2, mm);
					rs = ps.executeQuery();

					if (logger != null) {
						logger.info("Selected.");
					}

					cnt = 0;
					while (rs.next()) {

						int cid = rs.getInt(1);

						BigDecimal sum = Utils.maskNull(rs.getBigDecimal(2));
						// A super without depend-balance subs has no entry, so its own sum is
						// written unchanged. Example: own 10.00 plus subs 5.50 writes summa3 =
						// 15.50.
						BigDecimal subSum = accountSuper.remove(cid);
						if (subSum != null) {
							sum = sum.add(subSum);
						}
						setBalanceFromAccount(cid, month, yy, mm, true, sum, balanceEP);

						if (logger != null && logger.isDebugEnabled()) {
							cnt++;
							if (cnt % 1000 == 0) {
								logger.debug(cnt);
							}
						}
					}
					ps.close();
				}
			}
		} finally {
			balanceEP.close();
		}
	}

	/**
	 * Writes summa3 for cid and month, inserting the row when it is absent. With transitBalance
	 * set, a new row gets summa1 from the previous month and all later months are re-chained. SQL
	 * errors propagate to setAccount, while a failed publish is only logged, so the caller's loop
	 * continues.
	 */
	private void setBalanceFromAccount(int cid, Calendar time, int yy, int mm, boolean transitBalance, BigDecimal summa, PoolEventPublisher<ContractBalanceChangedEvent> balanceEP) throws SQLException {
		String query;
		query = "UPDATE contract_balance SET summa3=? WHERE yy=? AND mm=? AND cid=?";
		PreparedStatement psUpdateBalance = con.prepareStatement(query);

		psUpdateBalance.setBigDecimal(1, summa);

		psUpdateBalance.setInt(2, yy);
		psUpdateBalance.setInt(3, mm);
		psUpdateBalance.setInt(4, cid);

		if (psUpdateBalance.executeUpdate() == 0) {
			query = "INSERT INTO contract_balance ( "
					+ "yy, mm, cid, summa3"
					+ ") VALUES ( ?, ?, ?, ?)";

			PreparedStatement psInsertBalance = con.prepareStatement(query);

			psInsertBalance.setInt(1, yy);
			psInsertBalance.setInt(2, mm);
			psInsertBalance.setInt(3, cid);
			psInsertBalance.setBigDecimal(4, summa);
			psInsertBalance.executeUpdate();

			if (transitBalance) {
				Calendar lastMonth = (Calendar) time.clone();
				lastMonth.add(Calendar.MONTH, -1);
				transitBalance(cid, lastMonth);
			}
			psInsertBalance.close();
		}
		psUpdateBalance.close();

		if (transitBalance) {
			transitBalanceToLastExist(cid, time);
		}

		try {
			balanceEP.publish( new ContractBalanceChangedEvent(cid, ContractBalanceChangedEvent.TYPE_ACCOUNT_SET, yy, mm, summa) );
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * Returns day 1 of the latest month that has a balance row, reading the super's rows for a
	 * depend sub. Returns null when there is no row or the query fails.
	 */
	public Date getLastBalanceMonth(Contract contract) {
		Date result = null;

		int cid = contract.getId();
		if (contract.isDependSub()) {
			cid = contract.getSuperId();
		}

		try {
			String query = "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy DESC, mm DESC LIMIT 1";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = new GregorianCalendar(rs.getInt(1), rs.getInt(2)-1, 1).getTime();
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}


	@SneakyThrows
	public BigDecimal getAccountSumma(int contractId, Calendar month, String sids) throws BGException {
		BigDecimal result = BigDecimal.ZERO;
		int yy = month.get(Calendar.YEAR);
		int mm = month.get(Calendar.MONTH) + 1;

		String cids = ContractUtils.getCidsStringForQuery(contractId, 2, con);
		if (cids == null) {
			return result;
		}
		try {
			try (PreparedStatement ps = con.prepareStatement(new StringBuilder()
					.append("SELECT SUM(ROUND(summa,2)) FROM contract_account ")
					.append("WHERE yy=? AND mm=? ")
					.append("AND sid IN (").append(toIdList(sids)).append(") ")
					.append("AND cid IN (").append(cids).append(")").toString())) {
				
				ps.setInt(1, yy);
				ps.setInt(2, mm);

				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					result = Utils.maskNull(rs.getBigDecimal(1));
				}
				return result;
			}
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	/**
	 * Rebuilds a comma-separated id list from parsed ints and skips blank entries. Example: " 3,
	 * ,07,12 " becomes "3,7,12". An entry that is not an int throws NumberFormatException, null
	 * returns null, and a string of only commas and blanks returns an empty string.
	 */
	private static String toIdList(String ids) {
		if (ids == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (String part : ids.split(",")) {
			String id = part.trim();
			if (id.isEmpty()) {
				continue;
			}
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(Integer.parseInt(id));
		}
		return result.toString();
	}

	@Deprecated
	public BigDecimal getAccountSumma(Contract contract, Calendar month, String sids) throws BGException {
		return getAccountSumma(contract.getId(), month, sids);
	}

	@Override
	public void close() {
		try {
			if (contractDao != null) {
				contractDao.recycle();
			}
			if (reserveDao != null) {
				reserveDao.recycle();
			}
		} catch (BGException e) {
			logger.error(e.getMessage(), e);
		}
	}
}
