/*
 * Describes one installed module, its type, name, version and client and server packages. Setting
 * the server package loads a module.xml resource from that package's classpath folder and hands
 * the parsed document to setDocument. setDocument overwrites the name and version and adds each
 * extension element to a map keyed by its point attribute.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Установленный модуль.
 */
public class BGInstalledModule extends IdTitle {
	/**
	 * Used only to log a module.xml that was found but could not be parsed or applied.
	 */
	static private final Logger log = Logger.getLogger(BGInstalledModule.class);

	/**
	 * Тип - модуль
	 */
	public final static String TYPE_MODULE = "module";
	/**
	 * Тип - обновление
	 */
	public final static String TYPE_UPDATE = "update";
	/**
	 * Тип - плагин
	 */
	public final static String TYPE_PLUGIN = "plugin";

	/**
	 * Starts as true, so a module counts as enabled until setEnabled(false) is called.
	 */
	private boolean enabled = true;
	private String type;
	private String name;
	private String version;
	private String packageClient;
	private String packageServer;
	/**
	 * Created empty in the constructor and filled only by setDocument, with extension point as key
	 * and its element as value.
	 */
	private Map<String, Element> extensionMap;

	/**
	 * Конструктор.
	 */
	public BGInstalledModule() {
		extensionMap = new HashMap<String, Element>();
	}

	/**
	 * Возвращает доступный для подключения.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Устанавливает доступный для подключения.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Возвращает тип.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Устанавливает тип.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Возвращает название.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Устанавливает название.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Возвращает версию.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Устанавливает версию.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Возвращает пакет клиента.
	 */
	public String getPackageClient() {
		return packageClient;
	}

	/**
	 * Устанавливает пакет клиента.
	 */
	public void setPackageClient(String packageClient) {
		this.packageClient = packageClient;
	}

	/**
	 * Возвращает пакет сервера.
	 */
	public String getPackageServer() {
		return packageServer;
	}

	/**
	 * Устанавливает пакет сервера.
	 */
	public void setPackageServer(String packageServer) {
		this.packageServer = packageServer;

		// если нет, не страшно
		InputStream in = null;
		try {
			in = BGInstalledModule.class.getResourceAsStream("/"
					+ packageServer.replace('.', '/') + "/module.xml");
		} catch (Exception e) {
		}

		if (in != null) {
			try {
				setDocument(XMLUtils.parseDocument(in));
			} catch (Exception ex) {
				// On failure the module keeps whatever name, version and extensions were set
				// before the error.
				log.error("Error module " + name + " load " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Устанавливает описатель.
	 */
	public void setDocument(Document document) {
		Element rootElement = document.getDocumentElement();
		// DOM getAttribute returns an empty string for a missing attribute, so absent name or
		// version attributes blank out the earlier values.
		name = rootElement.getAttribute("name");
		version = rootElement.getAttribute("version");
		for (Element extenstionElement : XMLUtils.selectElements(document
				.getDocumentElement(), "/module/extension")) {
			String point = extenstionElement.getAttribute("point");
			// Points that are empty or only whitespace are skipped; an existing entry with the
			// same point is replaced, and entries from earlier documents are never removed.
			if (point != null && point.trim().length() > 0)
				extensionMap.put(point, extenstionElement);
		}
	}

	/**
	 * Возвращает таблицу расширений.
	 */
	public Map<String, Element> getExtensionMap() {
		// Returns the map held by this object, so callers see later additions from setDocument.
		return extensionMap;
	}

}
