/*
 * One-off command-line migration that fills the class and module_id columns of scheduled_tasks
 * from each row's linked scheduled_class entry. main builds a converter, whose constructor takes a
 * pooled connection and initialises the plugin manager on it. convert then reads every task's
 * class and params keyed by class_id, works out a module id for each, and writes both back. The
 * same connection serves both steps and is closed at the end. The module id comes from a mid
 * parameter, else 0 for listed kernel tasks, else p plus the UID of a plugin that declares the
 * class.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Pair;

public class TaskConverter {
	
	private static String newKernelTasks = 
		"ru.seltevo.bgbilling.kernel.contract.status.server.task.ContractStatusSetter;" 
		+ "ru.seltevo.bgbilling.kernel.contract.task.ContractCleaner;"
		+ "ru.seltevo.bgbilling.kernel.contract.balance.server.task.LimitRestorer;" 
		+ "ru.seltevo.bgbilling.kernel.contract.balance.server.task.DebtMailSender;"  
		+ "ru.seltevo.bgbilling.kernel.contract.balance.server.task.Validator;"  
		+ "ru.seltevo.bgbilling.kernel.script.server.task.TimerEventGenerator;" 
		+ "ru.seltevo.bgbilling.kernel.script.server.task.GlobalScriptTimer;"
		+ "ru.seltevo.bgbilling.kernel.task.server.task.PaymentLoader;"
		+ "ru.seltevo.bgbilling.kernel.task.server.task.TaskChekNewAddressCustom;"
		+ "ru.seltevo.bgbilling.kernel.task.server.task.TaskGenerator;"
		+ "ru.seltevo.bgbilling.kernel.task.server.task.TaskMailSender";

	/**
	 * Semicolon-joined class names of tasks that belong to the kernel; convert tests membership
	 * with String.contains, so any class name that appears as a substring of this text counts as
	 * listed.
	 */
	private static String oldKernelTasks = 
		"seltevo.billing.server.contract.CleanerContract;" 
		+ "seltevo.billing.server.load.TaskGenerator;" 
		+ "seltevo.billing.server.mail.MailSender;"
		+ "seltevo.billing.server.contract.LimitRestorer;"
		+ "seltevo.billing.server.mail.UserDispatchSender;"
		+ "seltevo.billing.server.script.TimerEventGenerate;"
		+ "seltevo.billing.server.contract.DebtMailSender;"
		+ "seltevo.billing.server.contract.ContractStatusSetter;"
		+ "seltevo.billing.server.admin.integration.PaymentLoader;"
		+ "ru.seltevo.bgbilling.kernel.task.server.Validator;"
		+ "seltevo.billing.server.script.global.bean.GlobalScriptTimer;"
		+ "ru.seltevo.bgbilling.kernel.task.server.TaskChekNewAddressCustom";
	
	private static String pluginsTasks = "";
	
	private Connection con;
	
	private Setup setup = new Setup("data.data");
	private BGPluginManagerServer pluginManager;
	
	public TaskConverter() throws BGException {
		con = setup.getDBConnectionFromPool();
		
		pluginManager = BGPluginManagerServer.getManager_2();
		pluginManager.init(con);
	}
	
	private void convert() throws SQLException, BGException {
		String query = "SELECT st.class_id AS ci, sc.class AS ct, st.params FROM scheduled_tasks st LEFT JOIN scheduled_class sc ON st.class_id=sc.id";
		// Keyed by class_id, so tasks sharing a class_id collapse to the last row read; the UPDATE
		// below also matches by class_id and writes the same values to all of them.
		Map<Integer,Pair<String,String>> classMap = new HashMap<Integer, Pair<String,String>>();
		
		PreparedStatement ps = con.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			Pair<String,String> pair = new Pair<String, String>(rs.getString("ct"), rs.getString("params"));
			classMap.put(rs.getInt("ci"), pair);
		}
		rs.close();
		ps.close();
		
		query = "UPDATE scheduled_tasks SET class=?, module_id=? WHERE class_id=?";
		ps = con.prepareStatement(query);
		for(Integer key : classMap.keySet()) {
			String clazz = classMap.get(key).getFirst();
			// The LEFT JOIN yields a null class when no scheduled_class row matches, and such
			// entries are left untouched.
			if(Utils.notBlankString(clazz)) {
				ps.setString(1, clazz);
				ps.setInt(3, key);
				
				String params = classMap.get(key).getSecond();
				String moduleId = null;
				if(params.contains("mid")) {
					// mid=0&a=b&c=d => 0
					Pattern pattern = Pattern.compile("mid=(\\d*)");
					Matcher matcher = pattern.matcher(params);
					if(matcher.find()) {
						String singleParam = matcher.group();
						moduleId = singleParam.replace("mid=","");
					}
				}
				// A listed kernel class without a mid parameter gets module 0.
				if(Utils.isBlankString(moduleId) && oldKernelTasks.contains(clazz)) {
					moduleId = "0";
				}
				if(Utils.isBlankString(moduleId)) {
					// Scans every task declared under the TaskExecuter extension point; if several
					// plugins list the same class, the last one scanned wins.
					for(BGPlugInElement element : BGPluginManagerServer.getManager_2().getExtensions("seltevo.billing.server.TaskExecuter", false)) {
						Element root = element.getElement();
						
						for(Element elem : XMLUtils.selectElements(root, "//task")) {
							String pluginClazz = elem.getAttribute("class");
							if(pluginClazz.equals(clazz)) {
								moduleId = "p"+((BGPluginServer)element.getPlugin()).getPluginUID();
							}
						}
					}
				}
				if(Utils.isBlankString(moduleId)) {
					// Tasks whose module can't be resolved are skipped and keep their old class
					// and module_id.
					continue;
				}
				ps.setString(2, moduleId);
				ps.executeUpdate();
			}
		}
		ps.close();
		
		con.close();
	}
	
	public static void main(String[] args) {
		try {
			TaskConverter converter = new TaskConverter();
			converter.convert();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Exits with status 0 even when the conversion threw.
		System.exit(0);
	}
}
