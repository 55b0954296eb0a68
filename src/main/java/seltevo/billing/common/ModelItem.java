package seltevo.billing.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;

/**
 * Объект с набором именованных свойств.
 *
 */
public class ModelItem
    implements Serializable
{
	/**
	 * Holds Strings, or Documents set through setValue(String, Document); String getters will
	 * throw on a Document value.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();
	private String elementName = null;
	/**
	 * Filled by subclasses; returned by getAllKey.
	 */
	protected Set<String> keys = new HashSet<String>();

	protected ModelItem()
	{
	}
	
	/**
	 * Если используется этот конструктор, элемент можно будет сохранить в XML
	 *
	 * @param elementName имя элемента, соответствующего данному объекту, в XML
	 */
	public ModelItem(String elementName)
	{
		super();
		this.elementName = elementName;
	}

	/**
	 * Возвращает String значение поля
	 *
	 * @param key имя поля
	 *
	 * @return значение поля
	 */
	public String getValue(String key)
	{
		// Absent keys read as the empty string, never null, so the null check in getBooleanValue
		// is never true.
		String res = (String)values.get(key);

		if( res == null )
			return "";

		return res;
	}

	/**
	 * Возвращает int значение поля
	 * @param key имя поля
	 * @return значение поля
	 */
	public int getIntValue(String key)
	{
		String val = getValue( key );

		// Missing value reads as 0; a non-numeric value throws NumberFormatException.
		if( val.equals("") )
			return 0;

		return Integer.parseInt(val);
	}

	/**
	 * Возвращает Date значение поля
	 * @param key имя поля
	 * @return значение поля
	 */
	public Date getDateValue(String key)
	{
		return TimeUtils.convertStringToDate(getValue(key));
	}

	public void setValue(String key, Date value)
	{
		// Stored as dd.MM.yyyy text, so the time of day is dropped.
		setValue(key, TimeUtils.format(value, "dd.MM.yyyy"));
	}

	/**
	 * @param key имя поля
	 * @return значение поля
	 */
	public boolean getBooleanValue(String key)
	{
	    String val = getValue( key );
	    if( val == null ) return false;

	    return new Boolean( val ).booleanValue();
	}

	/**
	 * Возвращает XML документ
	 * @param key имя атрибута
	 * @return XML документ
	 */
	public Document getXMLValue(String key)
	{
	    return (Document)values.get(key);
	}

	public void setValue(String key, String value)
	{
		// Blank strings remove the key, so setting "" then hasValue gives false.
		if (Utils.isBlankString(value))
			values.remove(key);
		else
			values.put(key, value);
	}

	public void setValue(String key, int value)
	{
		setValue(key, String.valueOf(value));
	}

	public void setValue(String key, boolean value)
	{
		setValue(key, String.valueOf(value));
	}

	/**
	 * Устанавливет XML документ
	 * @param key имя атрибута
	 * @param value XML документ для сохранения
	 */
	public void setValue(String key, Document value)
	{
	    values.put(key, value);
	}

	public BigDecimal getDecimalValue(String key)
	{
		// A missing value gives "" and throws NumberFormatException.
		return new BigDecimal(getValue(key));
	}

	public void setValue(String key, BigDecimal value)
	{
		// A null value throws NullPointerException.
		setValue(key, value.toString());
	}

	/**
	 * Записывает элемент в XML и возвращает ссылку на него
	 *
	 * @return созданный элемент
	 */
	public Element saveToXML(Element rootNode)
	{
		// Requires the elementName constructor; with the protected constructor elementName is
		// null.
		Element res = rootNode.getOwnerDocument().createElement(elementName);
		rootNode.appendChild(res);
		saveToXMLImpl(res);
		return res;
	}

	/**
	 * Записывает все параметры объекта в элемент XML
	 *
	 * @param res запись в XML соответстующая объекту
	 */
	private void saveToXMLImpl(Element res)
	{
		Iterator<String> p = values.keySet().iterator();
		while (p.hasNext())
		{
			String key = p.next();

			// A Document stored under a key makes this cast throw ClassCastException.
			String value = (String)values.get(key);

			if (value != null)
			{
				res.setAttribute(key, value);
			}
		}
	}

	/**
	 * Загрузка параметров из XML
	 */
	public void loadFromXML(Element element)
	{
		// Attributes are added over existing values; keys not in the element are kept.
		NamedNodeMap list = element.getAttributes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			String name = node.getNodeName();
			String value = node.getNodeValue();
			values.put(name, value);
		}
	}

	/**
	 * Проверяет содержит ли элемет параметр
	 */
	public boolean hasValue(String key)
	{
		if( values.containsKey(key) && values.get(key) != null )
			return true;
		
		return false;
	}

	/**
	 * Убирает значение поля
	 */
	public void removeValue(String key)
	{
		values.remove(key);
	}
	
	public String getElementName()
	{
	    return elementName;
	}
	
	/**
	 * Возвращает множество используемых в объекте ключей параметров
	 */
	public Set<String> getAllowKeys()
	{
		return values.keySet();
	}
	
	/**
	 * Возвращает множество всех возможных ключей параметров для данной реализации
	 * Если метод возвращает null реализация его не имеет
	 */
	public Set<String> getAllKey()
	{
		return keys;
	}
}
