/*
 * Keeps a contract's balance limit (the closesumma column of contract) together with scheduled
 * limit changes in contract_limit_period and customer-initiated limit reductions in
 * contract_limit_manage. lowLimit lowers the limit at once and schedules an opposite change,
 * linked to a contract_limit_manage row. clientPaymentEvent adds incoming payments against those
 * rows and, once a reduction is covered, restores the limit early through restoreLimit. The
 * periodic path calls initRestoreLimitTask to prepare the statements and then
 * executeRestoreLimitTask to apply every due change; for unpaid reductions it marks the row
 * expired and raises the counter that getContractLimitParameters later checks before allowing
 * another reduction. All limit updates synchronize on the static limitMutex.
 */
package seltevo.billing.server.contract.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * класс для управления лимитом активного состояния абонентской учётки
 */
public final class LimitManager 
{
	/**
	 * соединение с БД
	 */
	private Connection con;
	/**
	 * таблица со списком запланированных изменений лимита 
	 */
	private static final String TASK_TABLE_NAME  = "contract_limit_period";
	/**
	 * Log table that receives a row holding the new absolute limit; updateContractLimit,
	 * executeRestoreLimitTask and restoreLimit all write to it.
	 */
	private static final String TABLE_LIMIT_LOG  = "log_contract_limit";
	
	/**
	 * статус понижения лимита - неоплачен 
	 */
    public static final int VPAY_NOT_PAYOFFED       =  0;
    /**
     * статус понижения лимита - частично погашен
     */
    public static final int VPAY_PARTIAL_PAYOFFED   =  1;
    /**
     * статус понижения лимита - погашен 
     */
    public static final int VPAY_PAYOFFED           =  2;
    /**
     * статус понижения лимита - неоплачен (период погашения прошёл, лимит восставновлен) 
     */
    public static final int VPAY_EXPIRED            =  3;

    /**
     * Values of contract_limit_manage_mode.mode, which getContractLimitParameters reads;
     * MODE_DISABLED_FOR_EXPIRED is set automatically there once the expired counter reaches the
     * configured threshold.
     */
    private static final int MODE_ENABLED                 = 0;
    private static final int MODE_DISABLED                = 1;
    private static final int MODE_DISABLED_FOR_EXPIRED    = 2;
    
	/**
	 * конструктор класса 
	 * @param con соединение с БД
	 *
	 */
	public LimitManager(Connection con)
	{
		// Every query in the instance methods runs on this connection; the instance never closes
		// it.
		this.con = con;
	}
	
	/**
	 * получает список запланированных изменений лимита.
	 * @param cid    идентификатор контракта
	 * @return       список запланированных изменений лимита
	 */
	public List<LimitChangeTask> getContractMoveTasks(int cid)
	{
		List<LimitChangeTask> result = new ArrayList<LimitChangeTask>();
		
		try {
		    // The LEFT JOIN keeps tasks that have no contract_limit_manage row; for those, low_id
		    // is NULL, and getMoveFromRSContract turns that into createByContract = false.
		    String query = "SELECT per.*, low.id as low_id FROM "+TASK_TABLE_NAME+" as per LEFT JOIN contract_limit_manage as low ON per.id=low.clp_id WHERE per.cid=? ORDER BY dt";
			
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
		
			ResultSet rs = ps.executeQuery();
		
			while(rs.next())
				result.add(getMoveFromRSContract(rs));

		    rs.close();
			ps.close();
	        
            // On an SQL failure the error is only printed, and the list is returned with whatever
            // rows were read before the failure.
            return result;
		}
        catch(Exception e) {
        	e.printStackTrace();
        }
        return result;
	}
	
	/**
	 * добавление запланированного изменения лимита
	 * @param task   запланированное изменение лимита
	 * @return       идентификатор добавленной записи
	 * @throws SQLException
	 */
	public int addMoveTask(LimitChangeTask task) throws SQLException
	{
		int id = -1;
		String query = "INSERT INTO "+TASK_TABLE_NAME+" SET cid=?, dt=?, uid=?, value=?";
	
		// Asks for generated keys so that the new task id can be read back; lowLimit stores that
		// id in contract_limit_manage.clp_id.
		PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
		ps.setInt(1, task.getContractId());
		ps.setDate(2, TimeUtils.convertCalendarToSqlDate(task.getDate()));
		ps.setInt(3, task.getUserId());
		ps.setBigDecimal(4, task.getSubSumm());
		ps.executeUpdate();
		
		// The id stays -1 only if no key is read back.
		id = ServerUtils.lastInsertId( ps );
	
		ps.close();
		
		return id;
	}
	
	/**
	 * удаление запланированного изменения лимита
	 * @param id     идентификатор запланированного изменения лимита
	 */
	public void deleteMoveTask(int id) throws BGException
	{
		try {
			// A task referenced by a contract_limit_manage row is the restore half of a lowLimit
			// reduction; deleting it would leave the reduction without a scheduled restore, so the
			// method throws instead.
			PreparedStatement ps = con.prepareStatement("SELECT id FROM contract_limit_manage WHERE clp_id=?");
			ps.setInt(1, id);
			boolean fl = ps.executeQuery().next();
			ps.close();
			if (fl) 
				throw new BGException("Данное изменение создано для восстановления лимита после его понижения клиентом. Его нельзя удалить.");
			ps = con.prepareStatement("DELETE FROM contract_limit_period WHERE id=?");
			ps.setInt(1, id);
	
			ps.executeUpdate();
			
			ps.close();
		}
        catch (SQLException e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * удаление из запланированных изменений и logов лимита
	 * @param id     идентификатор запланированного изменения лимита
	 * @param cid    идентификатор контракта
	 */
	public void deleteMoveTaskAndLog(int id, int cid, int uid)
	{
	    try {
	        // Unlike deleteMoveTask, this method does no reference check: it removes the task,
	        // then the reduction linked to it, then the log rows.
	        String query = "DELETE FROM contract_limit_period WHERE id=?";
	        PreparedStatement ps = con.prepareStatement(query);
			
			ps.setInt(1, id);
			
			ps.executeUpdate();
			
			ps.close();

			query = "DELETE FROM contract_limit_manage WHERE clp_id = ? AND cid = ?";
	        ps = con.prepareStatement(query);
	        
	        ps.setInt(1, id);
	        ps.setInt(2, cid);

	        ps.executeUpdate();
	        
	        ps.close();

	        // Removes every log row of the contract with uid -1, the uid that lowLimit passes to
	        // updateContractLimit, so all customer-initiated log entries for the contract go, not
	        // only those tied to this task.
	        query = "DELETE FROM log_contract_limit WHERE cid = ? AND uid = -1";
	        ps = con.prepareStatement(query);
	        
	        ps.setInt(1, cid);
	        
	        ps.executeUpdate();
	        
	        ps.close();
	        
		}
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * получение общего списка списка запланированных изменений лимита (для всех контрактов)
	 * @return список запланированных изменений лимита 
	 */
	public List<LimitChangeTask> getFullTaskList()
	{
		List<LimitChangeTask> result = new ArrayList<LimitChangeTask>();
		
		try {
			// Grouping by cid returns at most one row per contract, so the list has one task per
			// contract rather than every scheduled change.
			String query = "SELECT * FROM "+TASK_TABLE_NAME+" GROUP BY cid";
	
			PreparedStatement ps = con.prepareStatement(query);
			
			ResultSet rs = ps.executeQuery();
	
			while(rs.next())
				result.add(getMoveFromRS(rs));
			
			rs.close();
			
			ps.close();
	        
	        return result;
		}
        catch(Exception e) {
        	e.printStackTrace();
        }
        return result;
	}
	
	/**
	 * запасное получение лимита периода из ResultSet.
	 * 
	 * @param rs     набор данных
	 * @return       лимит периода
	 * @throws SQLException
	 */
	private LimitChangeTask getMoveFromRS(ResultSet rs) throws SQLException
	{
		// Same mapping as getMoveFromRSContract, but without low_id, because the query in
		// getFullTaskList has no join.
		LimitChangeTask limitMove = new LimitChangeTask();
		
		limitMove.setId(rs.getInt("id"));
		limitMove.setContractId(rs.getInt("cid"));
		limitMove.setDate(TimeUtils.convertDateToCalendar(rs.getDate("dt")));
		limitMove.setUserId(rs.getInt("uid"));
		limitMove.setSubSumm(rs.getBigDecimal("value"));
		
		return limitMove;
	}
	
	/**
	 * получение лимита периода из ResultSet.
	 * 
	 * @param rs     набор данных
	 * @return       лимит периода
	 * @throws SQLException
	 */
	private LimitChangeTask getMoveFromRSContract(ResultSet rs) throws SQLException
	{
		LimitChangeTask limitMove = new LimitChangeTask();
		
		limitMove.setId(rs.getInt("id"));
		limitMove.setContractId(rs.getInt("cid"));
		limitMove.setDate(TimeUtils.convertDateToCalendar(rs.getDate("dt")));
		limitMove.setUserId(rs.getInt("uid"));
		limitMove.setSubSumm(rs.getBigDecimal("value"));
		// JDBC getInt returns 0 for SQL NULL, so a task with no joined contract_limit_manage row
		// is reported as not created by the contract.
		limitMove.setCreateByContract(rs.getInt("low_id") != 0);
		
		return limitMove;
	}

	/**
	 * Writes the log row first and then sets the absolute limit, under limitMutex. Errors are
	 * thrown, so a caller such as lowLimit does not go on as if the limit had changed.
	 */
	public void updateContractLimit(int uid,
			BigDecimal newValue,
			int cid,
			String comment,
			String days)
	{
		synchronized (limitMutex)
		{
			try
			{
				// The log row records the new absolute value, with the days string as given;
				// lowLimit passes uid -1 and the reduction length here.
				String query = "INSERT INTO "+
					TABLE_LIMIT_LOG+" "+
					"( dt, uid, nvalue, cid, comment, days ) "+
					"VALUES ( NOW(), ?, ?, ?, ?, ? )";
				
				PreparedStatement ps = con.prepareStatement(query);
				ps.setInt(1, uid);
				ps.setBigDecimal(2, newValue);
				ps.setInt(3, cid);
				ps.setString(4, comment);
				ps.setString(5, days);
				
				ps.executeUpdate();
				ps.close();
				
				// Sets the limit to an absolute value, unlike the restore paths, which subtract a
				// delta from closesumma.
				query = "UPDATE contract SET closesumma=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setBigDecimal(1, newValue);
				ps.setInt(2, cid);
				ps.executeUpdate();
				ps.close();
			}
			catch(Exception e)
			{
				// Any failure, including one in the log insert, is wrapped and rethrown unchecked,
				// so the caller stops before it schedules a restore.
				throw new IllegalStateException(e);
			}
		}		
	}
	
	/**
	 * Static, so one lock serializes limit changes across all LimitManager instances in the JVM;
	 * the nested entries (lowLimit into updateContractLimit, clientPaymentEvent into restoreLimit)
	 * work because Java monitors are reentrant.
	 */
	public static final Object limitMutex = new Object(); 
	
    /**
     * These fields stay null until initRestoreLimitTask succeeds, and executeRestoreLimitTask
     * reuses them on each run.
     */
    private PreparedStatement psSelectPeriodLimits;
    private PreparedStatement psDeletePeriodLimit;
    private PreparedStatement psInsertLog;
    private PreparedStatement psUpdateLimit;
    private PreparedStatement psGetUserLimitMove;
    private PreparedStatement psUpdateUserLimitMoveStatus;
    private PreparedStatement psUpdateUserLimitManageMode;
    private PreparedStatement psInsertManageMode;
    
    /**
     * Инициализация события восстановления лимита
     * @param date дата, до которой (включительно) выбираются запланированные изменения
     * @return true, если запросы подготовлены
     */
    public boolean initRestoreLimitTask(Calendar date)
    {
    	boolean result = false;
    	try {
    		String query
    			= "SELECT id, cid, value FROM " +
    			TASK_TABLE_NAME+" WHERE dt<=? ORDER BY id";
    		
    		psSelectPeriodLimits = con.prepareStatement(query);
    		// The cutoff date is bound once here, so every later executeRestoreLimitTask call on
    		// this instance selects tasks dated up to this same date until init is called again.
    		psSelectPeriodLimits.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
    		
    		query = "DELETE FROM "+TASK_TABLE_NAME+" WHERE id=?";
    		psDeletePeriodLimit = con.prepareStatement(query);
    		
    		query = "INSERT INTO "+TABLE_LIMIT_LOG+" ( dt, uid, nvalue, cid ) VALUES ( ?, 0, ?, ? )";
    		psInsertLog = con.prepareStatement(query);
    		
    		// Task values are stored as deltas to subtract; lowLimit stores -summ, so subtracting
    		// it raises the limit back (limit -50 minus task -50 gives 0).
    		query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
    		psUpdateLimit = con.prepareStatement(query);
    		
    		query = "SELECT * FROM contract_limit_manage WHERE clp_id=? AND cid=? ";
    		psGetUserLimitMove = con.prepareStatement(query);
    		
    		// Clearing clp_id detaches the reduction from the task, which the loop deletes just
    		// before this update.
    		psUpdateUserLimitMoveStatus = con.prepareStatement("UPDATE contract_limit_manage SET status=?, clp_id = NULL  WHERE id=? ");
    		// cnt counts expired reductions per contract and is compared with maxExpiredForBlock
    		// in getContractLimitParameters.
    		psUpdateUserLimitManageMode = con.prepareStatement("UPDATE contract_limit_manage_mode SET cnt=cnt+1 WHERE cid=?");
    		psInsertManageMode          = con.prepareStatement("INSERT INTO contract_limit_manage_mode ( cid, mode, cnt ) VALUES ( ?, ?, ? )");
    		
    		result = true;
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }
    /**
     * Обработчик события восстановления лимита
     * @param now - текущее время
     */
    public void executeRestoreLimitTask(Calendar now, ContractManager cm)
    {
    	synchronized (limitMutex)
        {
            try
            {
                // Runs with limitMutex held, so a payment cannot restore the same reduction while
                // this loop handles it.
                ResultSet rs = psSelectPeriodLimits.executeQuery();
                
                while( rs.next() )
                {
                    int id      = rs.getInt(1);
                    int cid     = rs.getInt(2);
                    BigDecimal value = Utils.maskNull(rs.getBigDecimal(3));

                    // The inner try contains a failure to a single task, and the loop goes on with
                    // the next row.
                    try
                    {
                    
                    /* если списывалось ноль рублей, не добавляя значение в баланс уже сразу ничего не делаем */
                    if( value.compareTo(BigDecimal.ZERO) != 0 )
                    {
                    	/* списание из лимита */
                        psUpdateLimit.setBigDecimal(1, value);
                        psUpdateLimit.setInt(2, cid);
                        psUpdateLimit.executeUpdate();
                    }

                    /* удаление из таблицы на последующую обработку */
                    psDeletePeriodLimit.setInt(1, id);
                    // The task is deleted right after it is applied, even when its value is zero.
                    // Each task is processed once only.
                    psDeletePeriodLimit.executeUpdate();

                    // A zero-valued task is only deleted; it neither marks a reduction expired nor
                    // publishes events.
                    if( value.compareTo(BigDecimal.ZERO) != 0 )
                    {
                        

                        psGetUserLimitMove.setInt(1, id);
                        psGetUserLimitMove.setInt(2, cid);
                        
                        ResultSet rs2 = psGetUserLimitMove.executeQuery();
                        // A reduction that is already expired is neither updated nor counted
                        // again.
                        if(rs2.next() && rs2.getInt("status")!=VPAY_EXPIRED)
                        {
                        	psUpdateUserLimitMoveStatus.setInt(1, VPAY_EXPIRED);
                        	psUpdateUserLimitMoveStatus.setInt(2, rs2.getInt("id"));
                        	psUpdateUserLimitMoveStatus.executeUpdate();
                        	
                        	/*
                        	 * если в ходе функционирования сервера, не происходил вызов setLimitManageMode, то mode данной учётки может не быть найден
                        	 * поэтому при работе с mode необходимо проверять результат выполнения
                        	 */
                        	psUpdateUserLimitManageMode.setInt(1, cid);
                        	// Zero affected rows means that the contract has no mode row yet, so
                        	// one is created enabled, with the counter already at 1 for this
                        	// expiry.
                        	if(psUpdateUserLimitManageMode.executeUpdate()<=0)
                            {
                                psInsertManageMode.setInt(1, cid);
                                psInsertManageMode.setInt(2, MODE_ENABLED);
                                psInsertManageMode.setInt(3, 1);
                                psInsertManageMode.executeUpdate();
                            }
                        }
                        rs2.close();
                        
                        
                        // The contract is reloaded after the update so that the events and the log
                        // carry the limit as it now stands in the database.
                        Contract contract = cm.getContractById(cid);
                        if( contract != null )
                        {
							EventProcessor.getInstance().publish(
									new SystemLimitChangedEvent(cid,contract.getBalanceLimit()));
							
							EventProcessor.getInstance().publish(
									new LimitChangedEvent(cid, contract.getBalanceLimit()));
                            
                            // The log timestamp is the caller's now, not the task date.
                            psInsertLog.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(now));
                            psInsertLog.setBigDecimal(2, contract.getBalanceLimit());
                            psInsertLog.setInt(3, cid);
                            psInsertLog.executeUpdate();
                        }
                    }
                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
                rs.close();
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            } 
        }
    }
    
    /**
     * Restores the limit ahead of schedule once a reduction is paid off: it deletes the pending
     * task, detaches the reduction, applies the delta and logs the result; clientPaymentEvent
     * passes -summ, so the limit rises by summ.
     */
    private static void restoreLimit(Connection con, int id, int cid, BigDecimal value)
    {
    	synchronized ( limitMutex )
    	{
    		try 
    		{
    			// With a zero value, none of the steps below run, and the pending task is left in
    			// place.
    			if (value.compareTo(BigDecimal.ZERO)!=0) {
		    		String query = "DELETE FROM "+TASK_TABLE_NAME+" WHERE id=?";
		    		PreparedStatement psDeletePeriodLimit = con.prepareStatement(query);
		    		psDeletePeriodLimit.setInt(1, id);
		    		psDeletePeriodLimit.executeUpdate();
		    		psDeletePeriodLimit.close();
		    		
		    		query = "UPDATE contract_limit_manage SET clp_id = NULL  WHERE clp_id=?";
		    		PreparedStatement updateLimitManage = con.prepareStatement(query);
		    		updateLimitManage.setInt(1, id);
		    		updateLimitManage.executeUpdate();
		    		updateLimitManage.close();

		    		/* списание из лимита */
		    		query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
		    		PreparedStatement psUpdateLimit = con.prepareStatement(query);
		    		psUpdateLimit.setBigDecimal(1, value);
		    		psUpdateLimit.setInt(2, cid);
		    		psUpdateLimit.executeUpdate();
		    		psUpdateLimit.close();

		    		query = "INSERT INTO "+TABLE_LIMIT_LOG+" ( dt, uid, nvalue, cid ) VALUES ( ?, 0, ?, ? )";
		    		PreparedStatement psInsertLog = con.prepareStatement(query);
		    		// Reads the contract after the update, so the log gets the new limit; if no
		    		// contract is found, no log row is written.
		    		Contract contract = new ContractManager(con).getContractById(cid);
		    		if( contract != null )
		    		{
		    			psInsertLog.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(new GregorianCalendar()));
		    			psInsertLog.setBigDecimal(2, contract.getBalanceLimit());
		    			psInsertLog.setInt(3, cid);
		    			psInsertLog.executeUpdate();
		    		}
		    		psInsertLog.close();
    			}
			} catch (SQLException e) {
				// SQL errors come back as IllegalStateException, which clientPaymentEvent's catch
				// of SQLException does not intercept.
				throw new IllegalStateException(e);
			}
    	}
    }
    /**
     * Обработчик события зачисления оплаты на счет
     * @param con
     * @param event
     */
    public static void clientPaymentEvent(Connection con, PaymentEvent event) throws BGException
    {
    	synchronized ( limitMutex )
    	{
    		try 
    		{
    			// Only reductions that are not yet paid off (status 0 or 1) take part; the query
    			// has no ORDER BY, so the database decides which row comes first.
    			PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND status<?");
    			ps.setInt(1, event.getContractId());
    			ps.setInt(2, VPAY_PAYOFFED);
				ResultSet rs = ps.executeQuery();
				PaymentDao pm = new PaymentDao(con);
				// rest carries the part of the payment still unused from one reduction to the
				// next.
				BigDecimal rest = event.getPayment().getSum();
				int i = 0;
				while(rs.next())
				{
					i++;
					int status = rs.getInt("status");
					int     id          = rs.getInt("id");
					BigDecimal limitSumm      = rs.getBigDecimal("summ");
					int        cid            = event.getContractId();
					List<Integer> pids = Utils.toIntegerList(rs.getString("pids"));
					// The covered amount is the unused payment plus the row's stored rest, plus
					// the sums of the payments already linked in pids; for example, a new payment
					// of 25 with a linked earlier payment of 30 gives 55.
					BigDecimal summ = rest.add(rs.getBigDecimal("rest"));
					for (Integer pid : pids) {
						ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment p = pm.get(pid);
						if (p!=null)
							summ = summ.add(p.getSum());
					}
					// The incoming payment id goes only into the first row's pids; later rows
					// record the amount carried over in their rest column instead.
					if (i==1) {
						ps = con.prepareStatement("UPDATE contract_limit_manage SET pids=? WHERE id=?");
						pids.add(event.getPayment().getId());
						ps.setString(1, Utils.toString(pids));
						ps.setInt(2, id);
						ps.executeUpdate();
						ps.close();
					} else {
						ps = con.prepareStatement("UPDATE contract_limit_manage SET rest=? WHERE id=?");
						ps.setBigDecimal(1, rest);
						ps.setInt(2, id);
						ps.executeUpdate();
						ps.close();
					}
					// Not covered: the row becomes unpaid or partly paid, and the loop stops,
					// since nothing is left for later rows; a first payment of 30 against a summ
					// of 50 marks it partly paid.
					if (summ.compareTo(limitSumm) < 0) {
						// The status is written only when it changes.
						if (summ.compareTo(BigDecimal.ZERO) <= 0 && status!=VPAY_NOT_PAYOFFED) {
			    			ps = con.prepareStatement("UPDATE contract_limit_manage SET status=? WHERE id=?");
			    			ps.setInt(1, VPAY_NOT_PAYOFFED);
			    			ps.setInt(2, id);
			    			ps.executeUpdate();
			    			ps.close();
						} else if (status!=VPAY_PARTIAL_PAYOFFED) {
			    			ps = con.prepareStatement("UPDATE contract_limit_manage SET status=? WHERE id=?");
			    			ps.setInt(1, VPAY_PARTIAL_PAYOFFED);
			    			ps.setInt(2, id);
			    			ps.executeUpdate();
			    			ps.close();
						}
						break;
					}
					// Covered: the row is marked paid off, and date2 becomes the payment date in
					// place of the planned restore date.
					ps = con.prepareStatement("UPDATE contract_limit_manage SET status=?, date2=? WHERE id=?");
					ps.setInt(1, VPAY_PAYOFFED);
					ps.setDate(2, TimeUtils.convertDateToSqlDate( event.getPayment().getDate() ));
	    			ps.setInt(3, id);
					ps.executeUpdate();
					ps.close();
					int limitPeriodId = rs.getInt("clp_id");
					// restoreLimit subtracts the negated sum, so a summ of 50 raises closesumma by
					// 50.
					restoreLimit(con, limitPeriodId, cid, limitSumm.negate());
					// The surplus moves on to the next row; with 55 against 50, 5 is carried over.
					rest = summ.subtract(limitSumm);
				}
    		} catch (SQLException e) {
    			throw new BGException(e);
    		}
    	}
    }
    /**
     * One configured rule for limit reductions: the contract groups it covers, as a bit mask, the
     * maximum counts of unpaid, partly paid and expired reductions, and the allowed ranges for the
     * amount and the days.
     */
    public static class ContractLimitParameters
    {
        public final long groups;
        public final int maxNotPayoffed;
        public final int maxPartialPayoffed;
        public final int maxExpiredForBlock;
        public final int minDays;
        public final int maxDays;
        public final BigDecimal minSumm;
		public final BigDecimal maxSumm;
		public final BigDecimal minLimit;

        public ContractLimitParameters(long groups, int maxNotPayoffed, int maxPartialPayoffed, int maxExpiredForBlock, int minDays, int maxDays, BigDecimal minSumm, BigDecimal maxSumm, BigDecimal minLimit) {
        	this.groups               = groups;
            this.maxDays              = maxDays;
            this.maxExpiredForBlock   = maxExpiredForBlock;
            this.maxNotPayoffed       = maxNotPayoffed;
            this.maxPartialPayoffed   = maxPartialPayoffed;
            this.maxSumm              = maxSumm;
            this.minDays              = minDays;
            this.minSumm              = minSumm;
            this.minLimit             = minLimit;
		}
		public BigDecimal getMinSumm() {
			return minSumm;
		}
		public BigDecimal getMaxSumm() {
			return maxSumm;
		}
		public BigDecimal getMinLimit() {
			return minLimit;
		}
		public int getMinDays() {
			return minDays;
		}
		public int getMaxDays() {
			return maxDays;
		}
		/**
		 * Reads the blocks contract.limit.1, contract.limit.2 and so on, stopping at the first
		 * index whose .groups key is missing, so a gap in the numbering ends the list.
		 */
		public static final List<ContractLimitParameters> load(Setup setup) {
			List<ContractLimitParameters> result = new ArrayList<ContractLimitParameters>();
			String groupsStr = setup.get("contract.limit.1.groups", null);
			int index = 1;
			String prefix="contract.limit.1";
			while (groupsStr!=null) {
				List<Integer> grs = Utils.toIntegerList(groupsStr);
				long groups = 0;
				// Each group number sets that bit; groups "1,3" give the mask 2 | 8 = 10.
				for (Integer g : grs)
					groups = groups | (1L << g);
				// With the default of 0, only a contract with no unpaid reductions passes the
				// check in getContractLimitParameters.
				int maxNotPayoffed = setup.getInt(prefix+".maxnotpayoffed", 0);
				int maxPartialPayoffed = setup.getInt(prefix+".maxpartialpayoffed", 0);
				int maxExpiredForBlock = setup.getInt(prefix+".maxexpiredforblock", 0);
				int minDays = setup.getInt(prefix+".mindays", 1);
				int maxDays = setup.getInt(prefix+".maxdays", 10);
				BigDecimal minSumm = setup.getBigDecimal(prefix+".minsumm", new BigDecimal(10));
				BigDecimal maxSumm = setup.getBigDecimal(prefix+".maxsumm", new BigDecimal(100));
				BigDecimal minLimit = setup.getBigDecimal(prefix+".minlimit", new BigDecimal(-100));
				result.add(new ContractLimitParameters(groups, maxNotPayoffed, maxPartialPayoffed, maxExpiredForBlock, minDays, maxDays, minSumm, maxSumm, minLimit));
				prefix = "contract.limit."+(++index);
				groupsStr = setup.get(prefix+".groups", null);
			}
			return result;
		}
    }
    
    /**
     * Caches the parsed parameter list in the config object that setup.getConfig returns, so the
     * settings are not parsed on each call.
     */
    private static class Conf extends Config
	{
    	final List<ContractLimitParameters> contractLimitParameters;
    	public Conf(int mid, ParameterMap moduleSetup, Setup serverSetup) {
			super(mid, moduleSetup, serverSetup);
			contractLimitParameters = ContractLimitParameters.load(serverSetup);
		}
	}
    
    public ContractLimitParameters getContractLimitParameters(Setup setup, Contract contract)
    throws BGException
    {
    	List<ContractLimitParameters> contractLimitParameters = setup.getConfig(0, Conf.class).contractLimitParameters;
    	// When the cached list is null, the settings are parsed from setup directly.
    	if (contractLimitParameters==null) {
    		contractLimitParameters = ContractLimitParameters.load(setup);
    	}
    	try {
    		long groups = contract.getGroups();
    		// The first rule whose mask shares a bit with the contract's groups decides the
    		// result: it returns that rule or throws; later rules are never consulted.
    		for (ContractLimitParameters limit : contractLimitParameters)
    			if ((limit.groups & groups) > 0) {
    				PreparedStatement ps = con.prepareStatement("SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?");
    				ps.setInt(1, contract.getId());
    				ResultSet rs = ps.executeQuery();
    				// A contract without a mode row is treated as enabled and skips the expiry
    				// check.
    				if (rs.next()) {
    					switch (rs.getInt(1)) {
							case MODE_DISABLED:
								throw new BGMessageException("Возможность понижения лимита заблокирована");
							case MODE_DISABLED_FOR_EXPIRED:
								throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимально количество просроченных понижений. Возможность понижения лимита заблокирована"));
							default:
		    					// Once the counter reaches the limit (for example, 3 expired with
		    					// maxExpiredForBlock 3), the contract is switched to
		    					// MODE_DISABLED_FOR_EXPIRED, which also resets cnt to 0; later
		    					// calls then take the branch for that mode. A value of 0 turns the
		    					// check off.
		    					if (limit.maxExpiredForBlock > 0 && limit.maxExpiredForBlock <= rs.getInt(2)) {
									setLimitManageMode(0, contract.getId(), MODE_DISABLED_FOR_EXPIRED);
									throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимально количество просроченных понижений. Возможность понижения лимита заблокирована"));
		    					}
    					}
    				}
    				rs.close();
    				ps.close();
    				
    				int notPayoffed, partialPayoffed;
    				// The same statement runs twice with a new status bound, first counting unpaid
    				// and then partly paid reductions.
    				ps = con.prepareStatement("SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?");
    				ps.setInt(1, contract.getId());
    				ps.setInt(2, VPAY_NOT_PAYOFFED);
    				rs = ps.executeQuery();
    				if (rs.next())
    					notPayoffed = rs.getInt(1);
    				else
    					notPayoffed = 0;
    				rs.close();
    				ps.setInt(2, VPAY_PARTIAL_PAYOFFED);
    				rs = ps.executeQuery();
    				if (rs.next())
    					partialPayoffed = rs.getInt(1);
    				else
    					partialPayoffed = 0;
    				rs.close();
    				ps.close();

    				// The counts are checked inclusively, so with maxNotPayoffed 1 a contract that
    				// already has one unpaid reduction still passes; two do not.
    				if (limit.maxNotPayoffed >= notPayoffed && limit.maxPartialPayoffed >= partialPayoffed) {
    	                return limit;
    				} else 
    	    			throw new BGMessageException(setup.get("limit.max.current.msg", "Вы не можете в данный момент понизить лимит. Превышено максимально количество не погашенных и/или частично погашенных понижений"));
    			}
        	// Reached when no rule matches the contract's groups.
        	throw new BGMessageException("Возможность понижения лимита заблокирована");
    	} catch (SQLException e) {
    		throw new BGException(e);
    	}
    }
    /**
     * Lowers the limit by summ at once and schedules the reverse change days later; the caller
     * should first get the allowed rule from getContractLimitParameters, because no range check is
     * done here.
     */
    public void lowLimit(int cid, BigDecimal summ, int days) throws BGException
    {
		synchronized (limitMutex)
		{
			Calendar now = new GregorianCalendar();
			// Cloned so that now stays unchanged for date1 while limitDate moves forward by days.
			Calendar limitDate = (Calendar)now.clone();
			limitDate.add(Calendar.DATE, days);
			try {
				// Example: a limit of 0 and a summ of 50 give a new limit of -50.
				BigDecimal new_limit = new ContractManager(con).getContractById(cid).getBalanceLimit().subtract(summ);
				updateContractLimit(-1, new_limit, cid, "", String.valueOf(days));
				LimitChangeTask task = new LimitChangeTask();
				task.setContractId(cid);
				task.setUserId(-1);
				task.setDate(limitDate);
				// Stored negated, so that the subtraction during restore brings the limit back:
				// -50 minus -50 gives 0.
				task.setSubSumm(summ.negate());
				int taskId = addMoveTask(task);
				// Links the reduction to its task through clp_id; date2 holds the planned restore
				// date until a payoff overwrites it.
				String query = "INSERT INTO contract_limit_manage (cid, clp_id, summ, date1, date2, status) VALUES (?,?,?,?,?,?)"; 
				PreparedStatement ps = con.prepareStatement(query);
	    		ps.setInt(1, cid);
	    		ps.setInt(2, taskId);
	    		ps.setBigDecimal(3, summ);
	    		ps.setTimestamp(4, TimeUtils.convertCalendarToTimestamp(now));
				ps.setTimestamp(5, TimeUtils.convertCalendarToTimestamp( limitDate ));
				ps.setInt(6, VPAY_NOT_PAYOFFED);
	    		ps.executeUpdate();
	    		ps.close();
	    		// Commits only when the connection is in manual-commit mode, which makes the limit
	    		// change, the task and the reduction durable together.
	    		if (!con.getAutoCommit())
	    			con.commit();
			} catch (SQLException e) {
				throw new BGException(e);
			}
		}
    }
    
    /**
     * A non-static inner class, so instances need an enclosing LimitManager; getUserLimitMove
     * creates them from an instance method.
     */
    public class UserLimitMove
    {
    	private int id;
    	private float summ;
    	private Calendar date1;
    	private Calendar date2;
    	private int status;
		public Calendar getDate1() {
			return date1;
		}
		public void setDate1(Calendar date1) {
			this.date1 = date1;
		}
		public Calendar getDate2() {
			return date2;
		}
		public void setDate2(Calendar date2) {
			this.date2 = date2;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public float getSumm() {
			return summ;
		}
		public void setSumm(float summ) {
			this.summ = summ;
		}
    }
    public List<UserLimitMove> getUserLimitMove(int cid, int yy, int mm) 
    {
    	// Calendar months start at 0, hence mm-1; the range runs from the first to the last day of
    	// the month, for example from day 1 to day 28 or 29 when mm is 2.
    	Calendar date1 = new GregorianCalendar(yy, mm-1, 1);
    	Calendar date2 = (Calendar) date1.clone();
    	date2.add(Calendar.MONTH, 1);
    	date2.add(Calendar.DATE, -1);
    	return getUserLimitMove(cid, date1, date2);
    }
    public List<UserLimitMove> getUserLimitMove(int cid, Calendar date1, Calendar date2) 
    {
    	List<UserLimitMove> result = new ArrayList<LimitManager.UserLimitMove>();
    	try {
	    	PreparedStatement ps;
	    	// With both bounds null, all reductions of the contract are returned.
	    	if (date1 == null && date2 == null) {
	    		ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=?");
	    		ps.setInt(1, cid);
	    	} else if (date1 != null && date2 != null) {
	    		// A row matches when its start or its end date falls inside the range; TO_DAYS
	    		// compares whole days, so times of day are ignored.
	    		ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND ((TO_DAYS(date1)>=TO_DAYS(?) AND TO_DAYS(date1)<=TO_DAYS(?)) OR (TO_DAYS(date2)>=TO_DAYS(?) AND TO_DAYS(date2)<=TO_DAYS(?)))");
				ps.setInt(1, cid);
	    		ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
	    		ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
	    		ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date1));
	    		ps.setDate(5, TimeUtils.convertCalendarToSqlDate(date2));
	    	} else if (date1 != null) {
	    		// With only a start bound, rows that start or end on or after it are returned.
	    		ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND ((TO_DAYS(date1)>=TO_DAYS(?)) OR (TO_DAYS(date2)>=TO_DAYS(?)))");
				ps.setInt(1, cid);
	    		ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
	    		ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
	    	} else {
	    		// With only an end bound, rows that start or end on or before it are returned.
	    		ps = con.prepareStatement("SELECT * FROM contract_limit_manage WHERE cid=? AND ((TO_DAYS(date1)<=TO_DAYS(?)) OR (TO_DAYS(date2)<=TO_DAYS(?)))");
				ps.setInt(1, cid);
	    		ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
	    		ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
	    	}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				UserLimitMove move = new UserLimitMove();
				move.date1 = TimeUtils.convertDateToCalendar( rs.getDate("date1") );
				move.date2 = TimeUtils.convertDateToCalendar( rs.getDate("date2") );
				// The amount is read as float, so the exact BigDecimal sum used elsewhere is not
				// carried into this view.
				move.summ = rs.getFloat("summ");
				move.status = rs.getInt("status");
				move.id = rs.getInt("id");
				result.add(move);
			}
			rs.close();
			ps.close();
			return result;
    	} catch (SQLException ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }
    /**
     * Sets the mode, resets the expired counter, and records a log row with uid, mode and cid;
     * getContractLimitParameters calls it with uid 0.
     */
    public void setLimitManageMode( int uid, int cid, int mode )
    {
        try
        {
            String query = 
                "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
            
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt(1, mode);
            // cnt is reset on every mode change, so expired reductions counted before the change
            // no longer count toward maxExpiredForBlock.
            ps.setInt(2, 0);
            ps.setInt(3, cid);
            
            int row = ps.executeUpdate();
            ps.close();
            
            // No updated row means that the contract has no mode row yet, so one is inserted.
            if( row <= 0 )
            {
                query =
                    "INSERT INTO contract_limit_manage_mode ( cid, mode ) VALUES ( ?, ? )";    
                
                ps = con.prepareStatement( query );
                ps.setInt(1, cid);
                ps.setInt(2, mode);
                
                ps.executeUpdate();
                ps.close();
            }

            // The log row is written on both paths, update and insert.
            query = 
                "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
            
            ps = con.prepareStatement( query );
            ps.setInt(1, uid);
            ps.setInt(2, mode);
            ps.setInt(3, cid);
            ps.executeUpdate();
            ps.close();
        }
        catch( SQLException ex )
        {
            ex.printStackTrace();
        }
    }
}
