/*
 * Watches the replication lag of every configured slave database and sends alarms about it. doTask
 * runs two passes at most once per 10 seconds: checkForWarnings and then checkForDisable. Both
 * read SHOW SLAVE STATUS from each slave, and checkSecondsNull screens out a NULL lag. The passes
 * share the per-slave in-use flag kept by Setup.getSetup(). Warnings go out only for slaves still
 * marked in use, and the disable pass clears or sets that flag. registerTask must be called before
 * doTask, because both passes read the inherited setup field.
 */
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class DatabaseCheckTask extends DefaultAlarmTask {

	@Override
	public void doTask() {

		long now = System.currentTimeMillis();
		// Because lastSlaveCheck starts at 0, the first call always runs. With a later call 5000
		// ms after a pass, 5000 > 10000 is false and the call does nothing. The time is taken
		// before the passes, so the interval counts from the start of a pass.
		if (now - lastSlaveCheck > SLAVE_CHECK_INTERVAL) {
			checkForWarnings();
			checkForDisable();
			lastSlaveCheck = now;
		}
	}

	/**
	 * Время последней проверки отставания slave базы.
	 */
	private long lastSlaveCheck = 0;

	/**
	 * Интервал между проверки отставания slave базы, в миллисекундах.
	 */
	private static final long SLAVE_CHECK_INTERVAL = 10000;

	/**
	 * Sends a warning for each in-use slave whose lag exceeds slave.alarm.second.behind.master,
	 * with the process list and InnoDB status attached.
	 */
	private void checkForWarnings() {

		// The default of -1 turns the check off. A value of 0 warns on any lag above 0 seconds.
		int secondForAlarm = setup.getInt("slave.alarm.second.behind.master", -1);

		if (secondForAlarm >= 0) {

			Set<String> slaveBaseIds = setup.getSlaveBaseId();
			for (String slaveId : slaveBaseIds) {

				Connection conSlave = setup.getSlaveConnectionFromPool(slaveId);
				// A slave with no pooled connection is skipped without any alarm.
				if (conSlave == null) {
					continue;
				}

				try {
					String query = "SHOW SLAVE STATUS";
					PreparedStatement ps = conSlave.prepareStatement(query);
					ResultSet rs = ps.executeQuery();
					// An empty status result means there is no replication row, so nothing is
					// checked for this slave.
					if (rs.next()) {
						// A false result means the lag is NULL or could not be read. The continue
						// still passes through finally, so the connection is closed.
						if (!checkSecondsNull(slaveId, rs, false)) {
							continue;
				    	}

						int secondBehind = rs.getInt("Seconds_Behind_Master");
						// Slaves already switched off by the disable pass get no further lag
						// warnings.
						if (Setup.getSetup().isReplicationNotBehindMaster(slaveId) && secondBehind > secondForAlarm) {
							String key = "slave.behind";
							long time = System.currentTimeMillis();
							// The key does not include slaveId, so every slave is checked against
							// the same key and the same 60-second interval.
							if (AlarmSender.needAlarmSend(key, time, 60000L)) {
								StringBuilder sb = new StringBuilder(100);
								sb.append("Обнаружено отставание Slave БД с идентификатором  '").append(slaveId).append("' на ").append(secondBehind).append(" сек. от Master БД. ");
								sb.append("Величина отставания в секундах, после которого высылается данное сообщение ");
								sb.append("задается переменной конфигурации сервера биллинга 'slave.alarm.second.behind.master'.\n");
								processList(conSlave, sb);
								innoDBStatus(conSlave, sb);
								AlarmSender.sendAlarm(new AlarmErrorMessage(key,
										"Отставание Slave БД", sb.toString()), time);
							}
						}
					}
					ps.close();
				} catch(Exception e) {
					long time = System.currentTimeMillis();
					String key = "slave.check";
					// посылаем сообщение об ошибке не чаще раза в 5 минут.
					if (AlarmSender.needAlarmSend(key, time, 5 * 60000L)) {
						String message = new StringBuilder("Ошибка проверки статуса Slave БД с идентификатором '").append(slaveId).append("'. ")
							.append("Возможно, необходима превилегия 'REPLICATION CLIENT' доступа к Slave БД.").toString();
						AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Ошибка проверки статуса Slave БД", message, e), time);
					}
				} finally {
					// The connection is closed on every path, including the continue and exception
					// paths.
					ServerUtils.closeConnection(conSlave);
				}
			}
		}
	}

	/**
	 * Appends a tab-separated table of SHOW PROCESSLIST rows to sb. Any Throwable adds only its
	 * message to sb, so the caller still sends an alarm with partial text.
	 */
	private static void processList(Connection con, StringBuilder sb){

		try{
			sb.append("\nProcess list:\n");
			sb.append("id").append('\t')
			  .append("host").append('\t')
			  .append("db").append('\t')
			  .append("command").append('\t')
			  .append("time").append('\t')
			  .append("state").append('\t')
			  .append("info").append('\n');

			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("SHOW PROCESSLIST");
			while (rs.next()) {
				sb.append(rs.getString("id")).append('\t')
				.append(rs.getString("host")).append('\t')
				.append(rs.getString("db")).append('\t')
				.append(rs.getString("command")).append('\t')
				.append(rs.getString("time")).append('\t')
				.append(rs.getString("state")).append('\t')
				.append(rs.getString("info")).append('\n');
			}
			stmt.close();
		}catch (Throwable e) {
			sb.append(e.getMessage());
		}

	}

	/**
	 * Appends the status column of SHOW ENGINE INNODB STATUS to sb. Errors are turned into text in
	 * the same way as in processList.
	 */
	private static void innoDBStatus( Connection con, StringBuilder sb) {

		try{
			sb.append("\n\nInnoDB status:\n");

			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("SHOW ENGINE INNODB STATUS");
			while (rs.next()) {
				sb.append(rs.getString("status")).append("\n");
			}
			stmt.close();
		}catch (Throwable e) {
			sb.append(e.getMessage());
		}
	}

	/**
	 * Switches a slave off or back on around the threshold slave.disable.second.behind.master; the
	 * default of -1 turns this pass off.
	 */
	private void checkForDisable() {

		int secondForDisable = setup.getInt("slave.disable.second.behind.master", -1);

		if (secondForDisable >= 0) {

			Set<String> slaveBaseIds = setup.getSlaveBaseId();
			for (String slaveId : slaveBaseIds) {

				Connection conSlave = setup.getSlaveConnectionFromPool(slaveId);
				if (conSlave == null) {
					continue;
				}

				try {
					String query = "SHOW SLAVE STATUS";
					PreparedStatement ps = conSlave.prepareStatement(query);
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						if (!checkSecondsNull(slaveId, rs, true)) {
							continue;
				    	}

						int secondBehind = rs.getInt("Seconds_Behind_Master");
						// Example: with a threshold of 300 and a lag of 400, a slave still in use
						// is reported and then marked not in use. The flag is cleared only inside
						// the needAlarmSend branch.
						if (secondBehind > secondForDisable) {
							if (Setup.getSetup().isReplicationNotBehindMaster(slaveId)) {
								String key = "slave.disable";
								long time = System.currentTimeMillis();
								if (AlarmSender.needAlarmSend(key, time, 60000L)) {
									StringBuilder sb = new StringBuilder(100);
									sb.append("Обнаружено критическое отставание Slave БД с идентификатором  '").append(slaveId).append("' на ").append(secondBehind).append(" сек. от Master БД! ");
									sb.append("Все дальнейшие обращения будут выполняться к Master базе. ");
									sb.append("Как только отставание от Master базы станет ниже критического, соединения будут восстановлены.");
									sb.append("\nВеличина отставания в секундах, после которого прекращается доступ к Slave-базам ");
									sb.append("задается переменной конфигурации сервера биллинга 'slave.disable.second.behind.master'.\n");
									processList(conSlave, sb);
									innoDBStatus(conSlave, sb);
									AlarmSender.sendAlarm(new AlarmErrorMessage(key,
											"Критическое отставание Slave БД",
											sb.toString()), time);
									Setup.getSetup().setReplicationNotBehindMaster(slaveId, false);
								}
							}
						} else if (!Setup.getSetup().isReplicationNotBehindMaster(slaveId)) {
							String key = "slave.enable";
							long time = System.currentTimeMillis();
							if (AlarmSender.needAlarmSend(key, time, 60000L)) {
								String message = new StringBuilder("Устранено критическое отставание Slave БД с идентификатором  '").append(slaveId).append("' ")
									.append("от Master БД. Соединение с данной Slave базой вновь используется. ").toString();
								AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Восстановлена работа со Slave БД", message), time);
								Setup.getSetup().setReplicationNotBehindMaster(slaveId, true);
							}
						}
					}
					ps.close();
				} catch(Exception e) {
					long time = System.currentTimeMillis();
					String key = "slave.check";
					// посылаем сообщение об ошибке не чаще раза в 5 минут.
					if (AlarmSender.needAlarmSend(key, time, 5 * 60000L)) {
						String message = new StringBuilder("Ошибка проверки статуса Slave БД с идентификатором '").append(slaveId).append("'. ")
							.append("Возможно, необходима превилегия 'REPLICATION CLIENT' доступа к Slave БД.").toString();
						AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Ошибка проверки статуса Slave БД", message, e), time);
					}
				} finally {
					ServerUtils.closeConnection(conSlave);
				}
			}
		}
	}

	/**
	 * Returns true only when Seconds_Behind_Master is non-NULL. For a NULL lag on a slave still in
	 * use, it sends an alarm and, in the disable pass, also marks the slave not in use. If the
	 * slave is already not in use, it returns false without sending anything.
	 */
	private boolean checkSecondsNull(String slaveId, ResultSet rs, boolean disable) {
		try {
			if (rs.getString("Seconds_Behind_Master") != null) {
				return true;
			} else if (Setup.getSetup().isReplicationNotBehindMaster(slaveId)) {
				String key = "unknown.slave.error";
				if (disable) {
					// The warning and disable passes use different keys, unknown.slave.error and
					// unknown.slave.error.disable, so an alarm under one key does not hold back
					// the other.
					key += ".disable";
				}
				long time = System.currentTimeMillis();
				if (AlarmSender.needAlarmSend(key, time, 60000L)) {
					String message = new StringBuilder("Неудается получить информацию об отставании Slave БД с идентификатором '").append(slaveId).append("'. ")
						.append("Отставание репликации от Master базы неизвестно (NULL), вероятнее всего потеряно соединение между")
						.append("данной Slave базой и Master'ом. ").toString();
					if (disable) {
						message += "\n\nДанная Slave БД была отключена!";
						Setup.getSetup().setReplicationNotBehindMaster(slaveId, false);
					}
					AlarmSender.sendAlarm(new AlarmErrorMessage(key, "Ошибка проверки статуса Slave БД", message), time);
				}
			}
		} catch (Exception ex) {
			// Read errors are only logged, and the method then returns false, so the caller skips
			// the slave.
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
}
