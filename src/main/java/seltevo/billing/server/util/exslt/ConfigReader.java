package seltevo.billing.server.util.exslt;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

/**
 * Чтение настроечных параметров.
 * 
 * @see ru.seltevo.bgbilling.server.util.Setup
 * 
 */
public class ConfigReader
{
    /**
     * Fetched once at construction. Every later call reads through this instance.
     */
    private Setup setup;

    public ConfigReader()
    {
        this.setup = Setup.getSetup();
    }

    /**
     * Считывает настроечный параметр.
     * 
     * @param mid
     *            идентификатор модуля, в котором искать параметр.
     *            <ul>
     *            <li>0 - setup
     *            <li>иначе - module
     *            </ul>
     * @param name
     *            имя параметра
     * @return значение параметра или "", если параметр не найден
     */
    public String getValue(int mid, String name)
    {
        if (mid == 0)
        {
            return setup.get(name, "");
        }

        // Any mid other than 0, negative values included, is treated as a module id.
        Preferences moduleSetup = setup.getModuleSetup(mid);
        return moduleSetup.get(name, "");
    }
}
