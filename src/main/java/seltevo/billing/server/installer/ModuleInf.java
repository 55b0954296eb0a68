/*
 * Reads a module descriptor XML document into fields that describe a module's server and client
 * packages, and checks that the required attributes and the descriptor version are present. All
 * parsing happens in the constructor. Callers should check hasErrors() before using the getters.
 * When the descriptor is valid, the constructor also looks up the installed_modules table and
 * prints whether this is a fresh install or a reinstall. The plugin id is never read from the XML
 * and is only set through setPluginId.
 */
package seltevo.billing.server.installer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

public class ModuleInf {

	/**
	 * Only this exact descriptor version is accepted; any other value is cleared in the
	 * constructor, which makes errors true.
	 */
	private static final String supportedModuleVersion = "3.5";

	private String name;

	private String packServer;

	private String packClient;

	private String version;

	private String title;

	private String type;

    private int pluginId;
    
    private String libType;

    private String libsRemove;
    
	/**
	 * Set once in the constructor: true when name, version, pack_server, pack_client or type is
	 * missing.
	 */
	private boolean errors = false;

	// класс вызова: параметр
	private List<String[]> calls = new ArrayList<>();

	public ModuleInf(Document moduleInf) {
		Element informationElement = XMLUtils.selectElement(moduleInf, "/module/information");
		// Without an information element every field stays null, so errors becomes true, but the
		// call entries below are still collected.
		if (informationElement != null) {
			type = XMLUtils.getAttribute(informationElement, "type");
			name = XMLUtils.getAttribute(informationElement, "name");
			
			title = getAttributeByLang(moduleInf, "/module/information/title");
            
            libType = XMLUtils.getAttribute(informationElement, "lib_type");
            libsRemove = XMLUtils.getAttribute(informationElement, "lib_remove");

			packServer = XMLUtils.getAttribute(informationElement, "pack_server");
			packClient = XMLUtils.getAttribute(informationElement, "pack_client");

			version = XMLUtils.getAttribute(informationElement, "version");
			// For example, version "3.4" prints the message and becomes null, so it is flagged at
			// the errors check; a missing version is flagged there without this message.
			if (version != null && !version.equals(supportedModuleVersion)) {
				System.out.println("Error: modules(plagin) version " + version + " is not supported.");
				version = null;
			}
		}

		for(Element callElement : XMLUtils.selectElements(moduleInf, "/module/resources/call")){
			String callClass = XMLUtils.getAttribute(callElement,"class");
			String callParam = XMLUtils.getAttribute(callElement,"param");
			// A call element that lacks either attribute is skipped without any message.
			if(callClass != null && callParam != null){
				calls.add(new String[]{callClass, callParam});
			}
		}
		
		// The title, lib_type and lib_remove attributes are optional and do not affect this flag.
		errors = name == null || version == null || packServer == null || packClient == null || type == null;

		if (!errors){
			// This only prints a status line and does not change any field.
			compareModules();
		}
		else{
			System.out.println("Error: not all params was found in module.xml");
		}
		
	}

	/**
	 * Возвращает значение из указанного элемента, с учетом приоритета языка:
	 * 1. Указанный <element> для текущего языка
	 * 2. Указанный <element> для не указанного языка
	 * То есть, первый <element> с ненулевым значением атрибута @lang и равный указанному в активном языке системе.
	 * Если такого нет, то первый <element> без атрибута @lang.
	 */
	private String getAttributeByLang(Document document, String name) {
		String attributeValue = null;
		// The language code comes from the JVM default locale, for example "ru".
		String lang = Locale.getDefault().getLanguage();
		
		// For a title this builds the XPath "/module/information/title[@lang='ru']"; empty text
		// counts as not found, and if neither query matches the result can be null.
		attributeValue = XMLUtils.selectText(document, name + "[@lang='" + lang + "']");
		if (attributeValue == null || attributeValue.length() == 0) {
			attributeValue = XMLUtils.selectText(document, name + "[not(@lang)]");	
		}
		return attributeValue;
	}


	private void compareModules() {
		if(packServer!=null){
			try {
				boolean allreadyInstalled = false;
				Setup sd = Setup.getSetup();
				Connection con = sd.getDBConnectionFromPool();
				if(con!=null){
					String query = "SELECT version FROM installed_modules WHERE name=? AND pack_server=?";
					PreparedStatement ps = con.prepareStatement(query);
					ps.setString(1, name);
					ps.setString(2, packServer);
					ResultSet rs = ps.executeQuery();
					// Only whether a matching row exists matters; the selected version value is
					// not read.
					allreadyInstalled = rs.next();
					rs.close();
					ps.close();
				}

				if(allreadyInstalled){
					System.out.println("Module(plugin): "+name+" already installed. Reinstalling....");
				}
				else{
					System.out.println("Installing module(plugin): "+name+"...");
				}

				// Hands the connection back through the shared utility once the lookup is done.
				ServerUtils.closeConnection(con);
			} catch (Exception ex) {
				// Any database failure is printed, and construction carries on with errors
				// unchanged.
				System.out.println(ex.getLocalizedMessage());
			}
		}
	}

	public boolean hasErrors() {
		return errors;
	}

	public String getPackageServer() {
		return packServer;
	}

	public String getPackageClient() {
		return packClient;
	}

	public String getName(){
		return name;
	}

	public String getTitle(){
		return title;
	}

	public String getType(){
		return type;
	}

	public List<String[]> getCalls() {
		// The internal list is returned directly, so changes made by a caller also change this
		// object.
		return calls;
	}

    public int getPluginId(){
        // Stays 0 until setPluginId is called.
        return pluginId;
    }

    public void setPluginId(int id){
        pluginId = id;
    }

    public String getLibType(){
        return libType;
    }
    
    public String getLibsRemove(){
        return libsRemove;
    }

    public void setLibsRemove(String libsRemove){
        // Replaces the value that was read from the lib_remove attribute.
        this.libsRemove = libsRemove;
    }
}
