/*
 * Holds the server-wide configuration and caches per-module settings. The constructor initialises
 * JNDI, MQ and the connection pool, then loads the module id 0 settings. It then creates the
 * Distribution and WSClient and registers a listener for ModuleConfigModifiedEvent. ModuleSetup
 * and Config objects are built lazily and cached in two concurrent maps keyed by module id. A
 * config-modified event either evicts one positive module id from both caches, or reloads the
 * kernel data, resets initDate and fires a "reload" action event. A shared static instance is
 * available through getSetup after setSetup has been called.
 */
package ru.seltevo.bgbilling.server.util;

import seltevo.billing.server.util.Config;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.common.Distribution;
import ru.seltevo.bgbilling.kernel.container.ws.server.WSClient;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class Setup extends DefaultServerSetup {
	private static final Logger log = Logger.getLogger(Setup.class);

	public static final String KEY_CONTRACT_PARAMETER_RULE_WRITE_GROUP = "contract.parameter.rule.write.group";
	public static final String KEY_CONTRACT_PARAMETER_RULE_WRITE_USER = "contract.parameter.rule.write.user";

	public static final String KEY_CONTRACT_PARAMETER_RULE_READ_GROUP = "contract.parameter.rule.read.group";
	public static final String KEY_CONTRACT_PARAMETER_RULE_READ_USER = "contract.parameter.rule.read.user";

	public static final String KEY_OBJECT_PARAMETER_RULE_WRITE_GROUP = "object.parameter.rule.write.group";
	public static final String KEY_OBJECT_PARAMETER_RULE_WRITE_USER = "object.parameter.rule.write.user";

	public static final String KEY_OBJECT_PARAMETER_RULE_READ_GROUP = "object.parameter.rule.read.group";
	public static final String KEY_OBJECT_PARAMETER_RULE_READ_USER = "object.parameter.rule.read.user";

	public static final String KEY_MAIL_SMTP_HOST = "mail.smtp.host";

	public static final String KEY_MAIL_FROM_EMAIL = "mail.from.email";
	public static final String KEY_MAIL_FROM_NAME = "mail.from.name";

	public static final String KEY_MAIL_TO_EMAIL = "mail.to.email";
	public static final String KEY_MAIL_TO_NAME = "mail.to.name";

	public static final String KEY_MAIL_ENCODING = "mail.encoding";

	/**
	 * Module id, then Config class, maps to its cached instance. getConfig fills this map and
	 * reloadConfig removes whole module entries, so the next getConfig rebuilds them.
	 */
	private final ConcurrentHashMap<Integer, Map<Class<?>, Config>> configMap = new ConcurrentHashMap<Integer, Map<Class<?>, Config>>();

	/**
	 * Holds only positive module ids. Each ModuleSetup is loaded from the database on first
	 * request by getModuleSetup.
	 */
	private final ConcurrentHashMap<Integer, ModuleSetup> moduleSetupMap = new ConcurrentHashMap<Integer, ModuleSetup>();

	private final Distribution distribution;

	private final WSClient wsClient;

	/**
	 * Set at construction and replaced on every kernel reload, so it marks when the current kernel
	 * settings were loaded.
	 */
	private Date initDate = new Date();

	/**
	 * init() needs the JNDI and MQ setup done first. Distribution and WSClient receive this object
	 * only after the pool and kernel settings are in place, and the reload listener is registered
	 * last.
	 */
	public Setup(String bundleName) {
		super(bundleName);
		initJNDI();
		initMQ();
		init();
		distribution = new Distribution(this);
		wsClient = new WSClient(this);
		addReloadListener();
	}

	public Date getInitDate() {
		return initDate;
	}

	/**
	 * A failure to register is only logged, so construction still succeeds but config change
	 * events will not trigger reloads.
	 */
	private void addReloadListener() {
		try {
			EventProcessor.getInstance().addListener(new EventListener<ModuleConfigModifiedEvent>() {

				@Override
				public void notify(ModuleConfigModifiedEvent e, EventListenerContext ctx) {
					log.info("Reload config, mid = " + e.getModuleId());
					// Each event borrows its own pooled connection, which the finally block
					// returns even if the reload throws.
					Connection con = getDBConnectionFromPool();
					try {
						reloadConfig(con, e.getModuleId());
					} catch (Exception ex) {
						log.error(ex.getMessage(), ex);
					} finally {
						ServerUtils.closeConnection(con);
					}
				}
			}, ModuleConfigModifiedEvent.class);
		} catch (BGException e) {
			log.error(e.getMessage(), e);
		}
	}

	public Distribution getDistribution() {
		return distribution;
	}

	public WSClient getWSClient() {
		return wsClient;
	}

	/**
	 * If the pool cannot be initialised, the module 0 settings and trash pools are both skipped.
	 */
	private void init() {
		if (initConnectionPool()) {
			Connection con = getDBConnectionFromPool();
			loadModuleSetup(con, 0, data);
			ServerUtils.closeConnection(con);
			initTrashPoolsAndCreateTableOptions();
		}
	}

	/**
	 * Constructor signature that every Config class must declare publicly: (int module id,
	 * ParameterMap, Setup).
	 */
	private static final Class<?>[] getConfigClasses = new Class<?>[] {int.class, ParameterMap.class, Setup.class};

	/**
	 * Builds at most one cached Config per module id and class by reflection. For example,
	 * getConfig(5, X.class) first calls new X(5, getModuleSetup(5), this) and caches it, and later
	 * calls return that instance. For an id of 0 or less the ParameterMap argument is null. A
	 * construction failure is printed and null is returned without caching, so the next call tries
	 * again.
	 */
	public final <K extends Config> K getConfig(int mid, Class<K> clazz) {
		Map<Class<?>, Config> map = configMap.get(mid);
		if (map == null) {
			map = new ConcurrentHashMap<Class<?>, Config>(8);
			configMap.put(mid, map);
		}
		K result = (K) map.get(clazz);
		if (result == null) {
			try {
				Constructor<K> constr = clazz.getConstructor(getConfigClasses);
				// getConstructor only finds public constructors, but a non-public class still
				// needs setAccessible before newInstance can call it.
				if ((clazz.getModifiers() & Modifier.PUBLIC) == 0) {
					constr.setAccessible(true);
				}
				result = constr.newInstance(new Object[] {mid, getModuleSetup(mid), this});
				map.put(clazz, result);
			} catch (InvocationTargetException e) {
				System.err.println("InvocationTargetException caused by:");
				e.getCause().printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns null for ids of 0 or less, and a null mid fails on unboxing. A load failure is
	 * printed, null is returned and nothing is cached, so a later call retries with a fresh
	 * connection.
	 */
	public ModuleSetup getModuleSetup(Integer mid) {
		if (mid > 0) {
			ModuleSetup moduleSetup = moduleSetupMap.get(mid);
			if (moduleSetup == null) {
				log.info("Load config for mid=" + mid);
				Connection con = getDBConnectionFromPool();
				try {
					moduleSetup = new ModuleSetup(con, mid);
					moduleSetupMap.put(mid, moduleSetup);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ServerUtils.closeConnection(con);
				}
			}
			return moduleSetup;
		}
		return null;
	}

	/**
	 * Synchronized so that two reload events cannot interleave. For a positive id it only evicts
	 * the caches and leaves rebuilding to the lazy getters.
	 */
	private synchronized void reloadConfig(Connection con, int mid) {
		if (mid > 0) {
			moduleSetupMap.remove(mid);

			configMap.remove(mid);
		} else {
			log.info("Reload kernel config");

			// Kernel data is rebuilt in a fresh map from the bundle and the module 0 settings,
			// then passed to updateData. Module 0 Configs are then dropped so getConfig(0, ...)
			// sees the new values.
			Map<String, String> data = new HashMap<String, String>();

			loadBundle(data);

			loadModuleSetup(con, 0, data);
			updateData(data);
			configMap.remove(0);

			initDate = new Date();

			initTrashPoolsAndCreateTableOptions();

			// Fired last, after data, caches, initDate and trash pools are all updated.
			throwActionEvent(new java.awt.event.ActionEvent(this, 0, "reload"));
		}
	}

	public String getFolderPathParam(String paramName, String defaultValue) {
		return Utils.checkPath(get(paramName, defaultValue));
	}

	/**
	 * Defaults to "tmp" under the working directory and always ends with a separator, for example
	 * "/opt/app/tmp/".
	 */
	public String getTempDirPath() {
		return get("temp.dir.path", new File("tmp").getAbsolutePath()) + File.separator;
	}

	/**
	 * A JVM system property with the same name overrides the stored setting, which in turn
	 * overrides def.
	 */
	public String getPathProperty(String what, String def) {
		return Utils.checkPath(System.getProperty(what, get(what, def)));
	}

	/**
	 * Stays null until setSetup is called.
	 */
	protected static Setup instance;

	public static Setup getSetup() {
		return instance;
	}

	public static void setSetup(Setup setup) {
		instance = setup;
	}
}
