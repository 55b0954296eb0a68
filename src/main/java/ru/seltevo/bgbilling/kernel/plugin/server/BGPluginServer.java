package ru.seltevo.bgbilling.kernel.plugin.server;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.common.Preferences;

/**
 * Server-side plugin state filled in by BGPluginManagerServer.init from the descriptor XML and the
 * installed_modules and plugin_config rows.
 */
public class BGPluginServer extends BGPluginBase
{
	/**
	 * Настройки установленного плагина
	 */
	protected Preferences setup = new Preferences();

	/**
	 * Подключаемый к серверу пакет
	 */
	private String packServer = null;

	/**
	 * Идентификатор плагина в таблице установленных плагинов
	 */
    private int pluginUID = 0;

    /**
     * Получить класс для обработки событий биллинга для серверной части плагина,
     * здесь идентификатор плагина используется как имя пакета.
     * @return имя класса для обработки событий
     */
	@Override
	protected String getEventClassName()
    {
        // For example, id "foo" gives "foo.server.PluginServerListener".
        return id+".server.PluginServerListener";
    }

	/**
	 * Получить подключаемый к серверу пакет
	 */
    public String getPackServer()
    {
		return packServer;
	}

    /**
     * Установить подключаемый к серверу пакет
     */
    public void setPackServer(String packServer)
    {
		this.packServer = packServer;
	}

    /**
     * Получить текущие настройки плагина
     */
	public Preferences getSetup()
	{
		return setup;
	}

	/**
	 * Установить новые настройки для плагина
	 */
	public void setSetup(Preferences setup)
	{
		// The manager passes null here only if it chooses to; it skips this call when the config
		// column is null, so the default empty Preferences stays.
		this.setup = setup;
	}

	/**
	 * Получить внутренний идентификатор плагина из таблицы
	 * установленных плагинов
	 */
	 public int getPluginUID()
	 {
		return pluginUID;
	}

	/**
	 * Stays 0 until a matching enabled row is found in installed_modules.
	 */
	public void setPluginUID(int pluginUID)
	{
		this.pluginUID = pluginUID;
	}

}
