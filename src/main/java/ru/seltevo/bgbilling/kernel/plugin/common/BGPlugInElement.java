package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

/**
 * Точка расширения плагина: элемент &lt;extension point="..."&gt; из plugin.xml и плагин, которому он принадлежит.
 */
public class BGPlugInElement
{
    /**
     * Элемент extension из plugin.xml.
     */
    private Element element;

    /**
     * Плагин, описавший точку расширения.
     */
    private BGPluginBase plugin;

    /**
     * Both fields are null until their setters are called.
     */
    public Element getElement()
    {
        return element;
    }

    public void setElement( Element element )
    {
        this.element = element;
    }

    public BGPluginBase getPlugin()
    {
        return plugin;
    }

    public void setPlugin( BGPluginBase plugin )
    {
        this.plugin = plugin;
    }
}
