/*
 * Serializable result wrapper that carries a list of items, an optional Page and a string-keyed
 * attribute map, all mapped to XML through annotations on the fields. The getters are marked
 * XmlTransient so that only the fields are mapped.
 */
package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.xml.MapAdapters;

@XmlRootElement
@XmlSeeAlso(IdTitle.class)
public class Result<L>
{
	/**
	 * Each list element is written as an item element inside a data wrapper element.
	 */
	@XmlElementWrapper(name="data")
	@XmlElements(@XmlElement(name="item"))
	protected List<L> list;

	@XmlElement
	protected Page page;

	/**
	 * Starts empty, so setAttribute works on any instance; the adapter converts the map for XML.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(MapAdapters.StringMapAdapter.class)
	protected HashMap<String, Object> attributes = new HashMap<>();

	public Result()
	{
		super();
	}

	public Result(List<L> list)
	{
		this.list = list;
	}

	public Result(List<L> list, Page page)
	{
		this.list = list;
		this.page = page;
	}

	@XmlTransient
	public List<L> getList()
	{
		return list;
	}

	public void setList(List<L> list)
	{
		this.list = list;
	}

	/**
	 * The unchecked cast means a wrong expected type fails only where the caller uses the value;
	 * the Class overload below throws ClassCastException right here instead.
	 */
	@SuppressWarnings("unchecked")
	public <K> K getAttribute(String key)
	{
		return (K)attributes.get(key);
	}

	public <K> K getAttribute(String key, Class<K> clazz)
	{
		return clazz.cast(attributes.get(key));
	}

	public void setAttribute(String key, Object value)
	{
		attributes.put(key, value);
	}

	@XmlTransient
	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	@XmlTransient
	public Page getPage()
	{
		return page;
	}

	public void setPage(Page page)
	{
		this.page = page;
	}
}
