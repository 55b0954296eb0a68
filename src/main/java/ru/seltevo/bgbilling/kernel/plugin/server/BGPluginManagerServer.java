package ru.seltevo.bgbilling.kernel.plugin.server;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.XMLUtils;

/**
 * Менеджер плагинов серверной части. Загружает описания плагинов
 * и их настройки из базы.
 *
 */
public class BGPluginManagerServer extends BGPluginManagerBase
{
	private static Logger log = Logger.getLogger(BGPluginManagerServer.class);

	/**
	 * Набор ключ-значение. В роли ключа - идентификатор плагина
	 * в системе.
	 */
    private Map<String,BGPluginServer> pluginsMap = new HashMap<String,BGPluginServer>();
    /**
     * Набор ключ -значение. Идентификатор плагина (таблица installed_modules) - плагин
     */
    private Map<Integer,BGPluginServer> pluginsUIDMap = new HashMap<Integer,BGPluginServer>();

    /**
     * Инициализация менеджера плагинов.
     */
	public void init(Connection con) throws BGException
    {
    	// Both maps and the invokeable-point cache are emptied first, so a repeated init drops
    	// plugins that are no longer enabled instead of keeping stale entries.
    	pluginsMap.clear();
    	pluginsUIDMap.clear();
    	cacheInvokeablePoints.clear();

		for(URL pluginUrl : getPlugins())
		{
	    	// Any failure for one plugin descriptor aborts the whole init with BGException, so the
	    	// plugins after it are not loaded.
	    	try
	    	{
				BGPluginServer plugin = new BGPluginServer();
				plugin.setDocument(XMLUtils.parseDocument(pluginUrl.openStream()));
				// The resource bundle base name is built from the plugin id, so getId() must
				// already be set by the parsed document.
				plugin.setResourceBundle(ResourceBundle.getBundle(plugin.getId() + ".plugin"));

		        String query = "SELECT id, pack_server, plugin_config.config FROM installed_modules LEFT JOIN plugin_config ON plugin_config.pid=installed_modules.id WHERE name=? AND enabled=1";
				PreparedStatement ps = con.prepareStatement(query);
				ps.setString(1, plugin.getId());

				ResultSet rs = ps.executeQuery();
				// Only the first row is used; a plugin whose name is missing or not enabled=1 is
				// skipped silently and stays out of both maps.
				if(rs.next())
				{
					plugin.setPluginUID(rs.getInt(1));
					plugin.setPackServer(rs.getString(2));

					String config = rs.getString(3);
					// With a LEFT JOIN a plugin without a plugin_config row gets a null config and
					// keeps its default empty Preferences.
					if(config != null)
					{
						Preferences setup = new Preferences(config,"\r\n");
						plugin.setSetup(setup);
					}

					// A later descriptor with the same id or UID replaces the earlier entry in the
					// map.
					pluginsMap.put(plugin.getId(),plugin);
	                pluginsUIDMap.put(plugin.getPluginUID(),plugin);
					if(log.isDebugEnabled())
						log.debug("plugin "+plugin.getId()+" load");
				}
				// These closes are skipped when an exception is thrown above, leaving the
				// statement open.
				rs.close();
				ps.close();
	    	}
	    	catch(Exception ex)
	    	{
	    		throw new BGException("error plugin "+pluginUrl.toString()+" load",ex);
	    	}
		}
    }


    /**
     * Статическое получение экземпляра класса, создаётся при первом вызове
     * @return экземпляр менеджера
     */
    public static final BGPluginManagerServer getManagerInstance()
    {
    	// The lazy creation is not synchronized, so two threads calling at the same time can each
    	// create an instance.
    	if(ourInstance == null)
    	{
    		ourInstance  = new BGPluginManagerServer();
    	}
    	return (BGPluginManagerServer) ourInstance;
    }

    public static BGPluginManagerServer getManager_2()
    {
        return getManagerInstance();
    }

	/**
	 * Получить плагин по строковому идентификатору
	 */
	@Override
	public BGPluginServer getPlugin(String id)
	{
		return pluginsMap.get(id);
	}

	/**
	 * Получить плагин по идентификатору из таблицы installed_modules
	 */
	public BGPluginServer getPluginByUID(int uid)
	{
		return pluginsUIDMap.get(uid);
	}

	/**
	 * Получить набор плагинов.
	 * @return набор плагинов, где ключ - строковой идентификатор плагина
	 */
	@Override
	public Map<String,BGPluginServer> getPluginsMap()
	{
		// This returns the live internal map, not a copy, so callers see the changes made by a
		// later init.
		return pluginsMap;
	}


	/**
	 * Получить плагины для точки подключения. Возвращаются все загруженные плагины.
	 * @param clazz интерфейс точки подключения
	 */
	@Override
	public <T> Collection<BGPluginServer> getPluginsForInvokeablePoints(Class<T> clazz)
	{
		// The interface argument is ignored; every loaded plugin is returned whether or not it
		// implements the point.
		return pluginsMap.values();
	}

	/**
	 * Получить менеджер
	 * @return экземпляр менеджера
	 */
    public static BGPluginManagerBase getManager()
    {
        return BGPluginManagerServer.getManagerInstance();
    }
}
