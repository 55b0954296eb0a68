/*
 * Carries one tariff entry (id, title and two dates) whose getters are marked as XML attributes
 * for JAXB binding, and converts lists of entries to and from a small XML text. tariffsToString
 * builds a tariffs element with one tariff child per entry and serializes it to a string.
 * stringToTariffs parses such text, selects every /tariffs/tariff element and builds a new entry
 * from its id, title, date1 and date2 attributes.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import seltevo.billing.common.TimeUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Id;

@XmlSeeAlso({ Id.class })
public class TariffGroupTariff extends Id
{
	private String title = null;
	private Date date1 = null;
	private Date date2 = null;

	public TariffGroupTariff()
	{}

	public TariffGroupTariff(int tariffId, String tariffTitle, Date date1, Date date2)
	{
		// id is the field inherited from Id, assigned directly rather than through a setter.
		this.id = tariffId;
		this.title = tariffTitle;
		this.date1 = date1;
		this.date2 = date2;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@XmlAttribute
	public Date getDate1()
	{
		return date1;
	}

	public void setDate1(Date date1)
	{
		this.date1 = date1;
	}

	@XmlAttribute
	public Date getDate2()
	{
		return date2;
	}

	public void setDate2(Date date2)
	{
		this.date2 = date2;
	}

	public static final String tariffsToString(List<TariffGroupTariff> tariffList)
	{
		Document doc = XMLUtils.newDocument();
		Element tariffsEl = XMLUtils.createElement(doc, "tariffs");
		for (TariffGroupTariff tariff : tariffList)
		{
			Element tariffEl = XMLUtils.createElement(tariffsEl, "tariff");
			tariffEl.setAttribute("id", String.valueOf(tariff.getId()));
			tariffEl.setAttribute("title", tariff.getTitle());
			// A null date is written as the literal "-" instead of leaving the attribute out; a
			// non-null one goes through TimeUtils.formatDate.
			tariffEl.setAttribute("date1", tariff.getDate1() != null ? TimeUtils.formatDate(tariff.getDate1()) : "-");
			tariffEl.setAttribute("date2", tariff.getDate2() != null ? TimeUtils.formatDate(tariff.getDate2()) : "-");
		}

		StringWriter sw = new StringWriter();
		XMLUtils.serialize(doc, sw);
		return sw.toString();
	}

	public static final List<TariffGroupTariff> stringToTariffs(String value)
	{
		List<TariffGroupTariff> result = new ArrayList<TariffGroupTariff>();
		
		Document doc = XMLUtils.parseDocument(new InputSource(new StringReader(value)));
		// Only tariff elements directly under a root element named tariffs are read; any other
		// element in the text is ignored.
		Iterable<Element> elements = XMLUtils.selectElements(doc, "/tariffs/tariff");
		for (Element element : elements)
		{
			TariffGroupTariff tariff = new TariffGroupTariff();
			tariff.setId(Utils.parseInt(element.getAttribute("id")));
			tariff.setTitle(element.getAttribute("title"));
			// Both dates are parsed with the fixed pattern dd.MM.yyyy through TimeUtils.parseDate.
			tariff.setDate1(TimeUtils.parseDate(element.getAttribute("date1"), "dd.MM.yyyy"));
			tariff.setDate2(TimeUtils.parseDate(element.getAttribute("date2"), "dd.MM.yyyy"));
			result.add(tariff);
		}
		return result;
	}
}
