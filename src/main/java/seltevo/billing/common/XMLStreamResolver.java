package seltevo.billing.common;

import java.awt.Component;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public interface XMLStreamResolver
{
	/**
	 * Обрабатываемый элемент. Вызывается при нахождении start элемента.
	 * Внутри этой функции можно читать attributes, characters и т.д. через XMLStreamReader.
	 * @param xmlr читатель, стоящий на найденном элементе
	 */
	void resolveElement(XMLStreamReader xmlr) throws BGException;

	/**
	 * Sax аналог XMLStreamResolver, принимающий путь вида folder1/folder2/element1/
	 * Присоединяется к XMLStreamResolverReader, который уведомляет резолверы о прохождении этапов разбора xml.
	 * XMLStreamResolver вызывается только для элементов, совпадающих с путем.
	 */
	class XMLStreamResolverParam
	{
		/** Разделитель в path */
		protected static final Pattern pattern = Pattern.compile("/");

		/**
		 * After split, path[0] is empty for a path starting with "/", so path[1] matches depth 1;
		 * e.g. "/data/item" matches <data><item>.
		 */
		protected final String path[];

		protected final XMLStreamResolver resolver;

		/**
		 * Counts matched path levels plus one; the resolver fires when it equals path.length.
		 */
		protected int pathDepth = 1;

		public XMLStreamResolverParam(String path, XMLStreamResolver resolver)
		{
			this.path = pattern.split(path);
			this.resolver = resolver;
		}

		XMLStreamResolverParam(String[] path, XMLStreamResolver resolver)
		{
			this.path = path;
			this.resolver = resolver;
		}

		protected void startElement(int depth, XMLStreamReader xmlr) throws BGException
		{
			// Once the full path is matched every deeper start element also raises pathDepth, so
			// endElement can lower it back symmetrically.
			if (pathDepth >= path.length || (depth == pathDepth && path[depth].equals(xmlr.getLocalName())))
				pathDepth++;

			if (pathDepth == path.length)
				resolver.resolveElement(xmlr);
		}

		protected void endElement(int depth, XMLStreamReader xmlr)
		{
			if (pathDepth > depth + 1)
				pathDepth--;
		}

		protected void characters(int depth, XMLStreamReader xmlr)
		{
		}

		protected void startDocument()
		{
		}
	}

	/**
	 * Класс, помогающий разбивать входящий xml поток на элементы (например: объекты) и обрабатывать их.
	 * При прохождении каждого этапа рассылает подписавшимся XMLStreamResolver'ам уведомления.
	 */
	class XMLStreamResolverReader
	{
		private XMLStreamResolverParam params[];

		protected int currentDepth = 0;

		XMLStreamResolverReader(XMLStreamResolverParam param)
		{
			params = new XMLStreamResolverParam[] { param };
		}

		XMLStreamResolverReader(XMLStreamResolverParam... param)
		{
			params = param;
		}

		public XMLStreamResolverReader(String path, XMLStreamResolver resolver)
		{
			this(new XMLStreamResolverParam(path, resolver));
		}

		protected void process(InputStream is)
			throws XMLStreamException
		{
			XMLInputFactory xmlif = null;
			xmlif = XMLInputFactory.newInstance();
			// External entities are disabled so the input cannot pull in outside resources.
			xmlif.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
			xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlif.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
			xmlif.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			XMLStreamReader xmlr = xmlif.createXMLStreamReader(is);
			int type = xmlr.getEventType();

			if (type == XMLStreamConstants.START_DOCUMENT)
			{
				for (int i = 0; i < params.length; i++)
					params[i].startDocument();
			}

			try
			{
				while (xmlr.hasNext())
				{
					type = xmlr.next();
					switch (type)
					{
						case XMLStreamConstants.START_ELEMENT:
							// Depth is raised before notifying, so the root element arrives with
							// depth 1.
							currentDepth++;
							for (int i = 0; i < params.length; i++)
								params[i].startElement(currentDepth, xmlr);
							break;
						case XMLStreamConstants.END_ELEMENT:
							currentDepth--;
							for (int i = 0; i < params.length; i++)
								params[i].endElement(currentDepth, xmlr);
							break;
						case XMLStreamConstants.CHARACTERS:
							for (int i = 0; i < params.length; i++)
								params[i].characters(currentDepth, xmlr);
					}
				}
			}
			catch (BGException e)
			{
				throw new XMLStreamException(e);
			}
		}

		/**
		 * Разбор с помощью резолвера
		 */
		public static Data process(String path, XMLStreamResolver resolver, InputStream is)
		{
			Data data = new Data();
			// Passes both the param and data as varargs, so the data element is tracked alongside
			// the resolver.
			XMLStreamResolverReader reader = new XMLStreamResolverReader(new XMLStreamResolverParam(path, resolver), data);
			try
			{
				reader.process(is);
			}
			catch (XMLStreamException e)
			{
				e.printStackTrace();
			}
			return data;
		}

		/**
		 * Разбор с проверкой статуса data. При статусе "error" или "message" и заданном компоненте выводит сообщение.
		 */
		public static Data processAndCheckStatus(InputStream is, Component component, XMLStreamResolverParam... resolvers)
		{
			Data data = new Data(component, false);
			// Data is appended as one more listener so the status of <data> is read during the
			// same pass.
			resolvers = Arrays.copyOf(resolvers, resolvers.length + 1);
			resolvers[resolvers.length - 1] = data;
			XMLStreamResolverReader reader = new XMLStreamResolverReader(resolvers);
			try
			{
				reader.process(is);
			}
			catch (XMLStreamException e)
			{
				e.printStackTrace();
			}
			return data;
		}
	}

	/**
	 * Наследник XMLStreamResolverParam, используемый для получения атрибутов data и их обработки.
	 */
	class Data extends XMLStreamResolverParam
	{
		/**
		 * Matches the root element named data.
		 */
		protected static final String[] dataPath = { "", "data" };

		private String dataTextContent = "";

		private Map<String, String> dataAttributes = new HashMap<String, String>();

		private final Component component;

		private boolean result;

		public Data()
		{
			super(dataPath, null);
			this.component = null;
		}

		public Data(Component component, boolean haltOnError)
		{
			super(dataPath, null);
			this.component = component;
		}

		@Override
		protected void startElement(int depth, XMLStreamReader xmlr)
		{
			// Matched as in the base class; with dataPath of length 2 the root element is checked
			// against path[1], so pathDepth reaches 2 only on a root named data.
			if (pathDepth >= path.length || (depth == pathDepth && path[depth].equals(xmlr.getLocalName())))
				pathDepth++;

			if (pathDepth == path.length)
			{
				// A status of "error" sets result false; any other status, or none, sets it true.
				dataAttributes = new HashMap<String, String>();
				int count = xmlr.getAttributeCount();
				for (int i = 0; i < count; i++)
					dataAttributes.put(xmlr.getAttributeLocalName(i), xmlr.getAttributeValue(i));
				String status = dataAttributes.get("status");
				if ("error".equals(status))
				{
					result = false;
					return;
				}
				result = true;
			}
		}

		protected void onData()
		{
		}

		@Override
		protected void endElement(int depth, XMLStreamReader xmlr)
		{
			// The dialog appears only when a component was given and the element had non-blank
			// text.
			if (pathDepth == path.length)
			{
				if (component != null)
				{
					String status = dataAttributes.get("status");
					if ("error".equals(status))
					{
						if (Utils.notBlankString(dataTextContent))
						{
							JOptionPane.showMessageDialog(component, dataTextContent, "Сообщение", JOptionPane.ERROR_MESSAGE);
						}
					}
					else if ("message".equals(status))
					{
						if (Utils.notBlankString(dataTextContent))
						{
							JOptionPane.showMessageDialog(component, dataTextContent, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
						}
					}
				}
			}
			if (pathDepth > 1)
				pathDepth--;
		}

		@Override
		protected void characters(int depth, XMLStreamReader xmlr)
		{
			// Each text event replaces the previous one; coalescing in process keeps a single text
			// run whole.
			if (pathDepth == path.length)
				dataTextContent = xmlr.getText();
		}

		public String getDataTextContent()
		{
			return dataTextContent;
		}

		public Map<String, String> getDataAttributes()
		{
			return dataAttributes;
		}

		public boolean getResult()
		{
			return result;
		}
	}
}
