/*
 * Reads and writes scheduled task definitions in scheduled_tasks, and lists or removes entries in
 * the run queue table and the periodic-run table. Every method works on the connection passed to
 * the constructor, which is never closed here, and turns an SQLException into a BGException. Task
 * definitions travel as LightweightTaskData: getTaskList builds them from joined rows, addTask
 * inserts one and stores the generated id back into it, and updateTask and deleteTask address rows
 * by that id.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.PeriodicTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;
import ru.seltevo.bgbilling.kernel.task.server.SchedulerUtils;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class SchedulerManager {
	private static final String TASK_TABLE_NAME = "scheduled_tasks";
	private static final String QUEUE_TABLE = "scheduled_task_run";
	private static final String PERIODIC_TASK_TABLE = "scheduled_periodic_run";
	
	private Connection con;
	
	public SchedulerManager(Connection con) {
		this.con = con;
	}
	
	/**
	 * Returns the tasks of one module id, or of every module when moduleId is "-1"; moduleId must
	 * not be null, since equals is called on it.
	 */
	public List<LightweightTaskData> getTaskList(String moduleId) throws BGException {
		List<LightweightTaskData> result = new ArrayList<>();
		
		String query = "SELECT st.*, sc.class, sc.title " +
							"FROM scheduled_tasks AS st " +
								"LEFT JOIN scheduled_class AS sc " +
									"ON st.class_id=sc.id";
		if(!moduleId.equals("-1")) {
			query += " WHERE st.module_id=?";
		}
		try {
			PreparedStatement ps = con.prepareStatement(query);
			if(!moduleId.equals("-1")) {
				ps.setString(1, moduleId);
			}
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				// A class stored on the task row overrides the one from the joined scheduled_class
				// row; the joined class is used only when the task's own is blank.
				String className = Utils.notBlankString(rs.getString("st.class")) ? rs.getString("st.class") : rs.getString("sc.class");
				String mid = rs.getString("st.module_id");
				String taskParams = rs.getString("st.params");
				
				// Rows that SchedulerUtils.checkExistModule rejects for their module, class and
				// params are left out of the result.
				if(! SchedulerUtils.checkExistModule(mid, className, taskParams) ) {
					continue;
				}
				
				// Constructor order is month, day of month, hour, day of week, minute mask, which
				// differs from the column order used when writing.
				LightweightTaskData td = new LightweightTaskData(rs.getInt("st.mm"), rs.getInt("st.dm"), rs.getInt("st.hh"), rs.getInt("st.dw"), rs.getLong("st.min"));
				td.setClassName(className);
				// The title is looked up from TaskCache by class name rather than read from the
				// row.
				td.setTitle( TaskCache.getInstance().getTaskDescription( className ) );
				td.setModuleId(mid);
				td.setPriority(rs.getInt("st.prior"));
				td.setStatus(rs.getInt("st.status"));
				td.setComment(rs.getString("st.comment"));
				td.setId(rs.getInt("st.id"));
				td.setParams(taskParams);
				td.setPeriod(new Period(TimeUtils.convertTimestampToDate(rs.getTimestamp("st.date1")), TimeUtils.convertTimestampToDate(rs.getTimestamp("st.date2"))));
				result.add(td);
			}
			rs.close();
			ps.close();
			
			return result;
		}
		catch(SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * Inserts a task and writes the generated key back with setId, so the caller's object holds
	 * the new id afterwards; task.getPeriod() must be non-null because both of its dates are read.
	 */
	public void addTask(LightweightTaskData task) throws BGException {
		
		String query = "INSERT INTO " + TASK_TABLE_NAME + " (mm, dm, dw, hh, min, prior, date1, date2, status, class_id, class, module_id, comment, params) " +
							"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		try {
			// Parameters are bound by a running index, so the set calls must stay in the same
			// order as the column list in the query.
			int index = 1;
			PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			ps.setLong(index++, task.getMonth());
			ps.setLong(index++, task.getDay());
			ps.setLong(index++, task.getDayOfWeek());
			ps.setLong(index++, task.getHour());
			ps.setLong(index++, task.getMin());
			ps.setInt(index++, task.getPriority());
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateFrom()));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateTo()));
			ps.setInt(index++, task.getStatus());
			ps.setInt(index++, -1);	//TODO: class_id - что с ним делать?
			ps.setString(index++, task.getClassName());
			ps.setString(index++, task.getModuleId());
			ps.setString(index++, task.getComment());
			ps.setString(index++, task.getParams());
			ps.executeUpdate();
			
			task.setId(ServerUtils.lastInsertId(ps));
			ps.close();
		}
		catch(SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * Overwrites every column of the row whose id equals task.getId(), including class_id, which
	 * is set to -1 just as on insert; an id matching no row changes nothing.
	 */
	public void updateTask(LightweightTaskData task) throws BGException {
		
		String query = "UPDATE " + TASK_TABLE_NAME + " SET mm=?, dm=?, dw=?, hh=?, min=?, prior=?, date1=?, date2=?, status=?, class_id=?, class=?, module_id=?, comment=?, params=? " +
							"WHERE id=?";
		try {
			int index = 1;
			PreparedStatement ps = con.prepareStatement(query);
			ps.setLong(index++, task.getMonth());
			ps.setLong(index++, task.getDay());
			ps.setLong(index++, task.getDayOfWeek());
			ps.setLong(index++, task.getHour());
			ps.setLong(index++, task.getMin());
			ps.setInt(index++, task.getPriority());
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateFrom()));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(task.getPeriod().getDateTo()));
			ps.setInt(index++, task.getStatus());
			ps.setInt(index++, -1);
			ps.setString(index++, task.getClassName());
			ps.setString(index++, task.getModuleId());
			ps.setString(index++, task.getComment());
			ps.setString(index++, task.getParams());
			// The id is bound last because the WHERE placeholder follows all fourteen SET
			// placeholders.
			ps.setInt(index++, task.getId());
			ps.executeUpdate();
			
			ps.close();
		}
		catch(SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	public void deleteTask(int taskId) throws BGException {
		String query = "DELETE FROM " + TASK_TABLE_NAME + " WHERE id=?";
		try {
			int index = 1;
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(index++, taskId);
			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * Lists the run queue ordered by the executed value ascending, then by id; executed maps to
	 * true only for the value 1, and any other value maps to false.
	 */
	public List<RunningTask> getRunningTaskList() throws BGException {
		List<RunningTask> result = new ArrayList<>();
		
		try {
			String query = "SELECT id, description, executed, start_time FROM scheduled_task_run ORDER BY executed, id";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				RunningTask task = new RunningTask();
				task.setId(rs.getInt("id"));
				task.setDescription(rs.getString("description"));
				task.setExecuted( rs.getInt("executed") == 1 ? true : false);
				task.setStartTime( TimeUtils.convertTimestampToDate(rs.getTimestamp("start_time")) );
				result.add( task );
			}
			rs.close();
			ps.close();
			
			return result;
		}
		catch(SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * Only periodic entries whose amount is above zero are returned; rows at zero or below are
	 * skipped.
	 */
	public List<PeriodicTask> getPeriodicTaskLIst() throws BGException {
		List<PeriodicTask> result = new ArrayList<>();
		
		try {
			String query = "SELECT * FROM " + PERIODIC_TASK_TABLE + " WHERE amount>0";
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) {
				PeriodicTask periodicTask = new PeriodicTask();
				periodicTask.setId( rs.getInt("id") );
				periodicTask.setDescription( rs.getString("description") );
				periodicTask.setAmount( rs.getInt("amount") );
				result.add( periodicTask );
			}
			rs.close();
			ps.close();
			
			return result;

		}
		catch(SQLException ex) {
			throw new BGException(ex);
		}
	}
	
	/**
	 * Removes an entry from the run queue table, not from scheduled_tasks as deleteTask does.
	 */
	public void deleteCurrentRunTask(int taskId) throws BGException {
		String query = "DELETE FROM " + QUEUE_TABLE + " WHERE id=?";
		try {
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, taskId);
			ps.executeUpdate();
			ps.close();
		}
		catch(SQLException ex) {
			throw new BGException(ex);
		}
	}
}
