/*
 * Loads the RADIUS attribute dictionary from dictionary.xml in the working directory into one
 * static instance, which init must create before any static lookup runs. The root instance holds
 * the standard attributes in a 257-slot array indexed by code and keeps one child instance per
 * vendor code, each with its own array; a billing-system vendor with two attributes built in code
 * is added next to the file's vendors. A case-insensitive name map over all of them is built last,
 * and the process exits if the file is missing, unparseable or cannot be loaded.
 */
package seltevo.billing.server.radius;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;

/**
 * Parsing dictionary file
 */
public final class RadiusAttributes
{

	/**
	 * Set only by init; the static lookups dereference it, so calling them before init fails.
	 */
	private static RadiusAttributes dictionary;

	public static void init()
	{
		dictionary = new RadiusAttributes();
	}

	public static AttributeParams getAttributeParams( int attr_code)
	{
		return dictionary.getAParams(attr_code);
	}

	public static AttributeParams getVendorAttributeParams( int vendor_code, int attr_code)
	{
		return dictionary.getVendorAParams(vendor_code, attr_code);
	}

	public static AttributeParams findAttribute( String name)
	{
		return dictionary.findAParams(name);
	}

	private AttributeParams[] attributes = null;
	/**
	 * Maps vendor code to a child instance whose own vendors map stays empty and whose
	 * attributeMap stays null.
	 */
	private HashMap<Integer,RadiusAttributes> vendors = new HashMap<Integer,RadiusAttributes>();
	private HashMap<String,AttributeParams> attributeMap = null;

	private RadiusAttributes() 
	{
		Document doc = getDoc();
		if (doc == null)
		{
			System.err.println("File " + "dictionary.xml" + " wasn't found or not valid!!!");
			System.exit(0);
		} 
		else 
		{
			if (!loadDictionary(doc))
			{
				System.err.println("Error of dictonary loading!!!");
				System.exit(0);
			}
		}
	}

	private Document getDoc()
	{
		Document doc = null;
		try
		{
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware(true);
			// no external entities in the dictionary
			dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = dFactory.newDocumentBuilder();
			doc = docBuilder.parse(new File("dictionary.xml"));
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return doc;
	}

	private boolean loadDictionary( Document doc)
	{
		boolean result = true;
		try
		{
			// Загрузка стандартных аттрибутов
			Element docElement = doc.getDocumentElement();
			// Only the first attributes element is used; if there is none, the cast yields null,
			// and the resulting exception is caught below so loading returns false.
			Element attributes = (Element)docElement.getElementsByTagName("attributes").item(0);
			
			NodeList standartAttributes = attributes.getElementsByTagName("attribute");
			// Vendor code 0 marks standard attributes.
			loadDictionary(standartAttributes, 0);
			
			// Инициализация вендоров
			Element vendors = (Element)docElement.getElementsByTagName("vendors").item(0);
			NodeList vendorList = vendors.getElementsByTagName("vendor");
			for (int i = 0; i < vendorList.getLength(); i++)
			{
				Element vendor = (Element) vendorList.item(i);
				int vendorCode = Integer.parseInt(vendor.getAttribute("code"));
				NodeList vendorAttributes = vendor.getElementsByTagName("attribute");
				RadiusAttributes vendorAttrs = new RadiusAttributes(vendorCode, vendorAttributes);
				this.vendors.put(vendorCode, vendorAttrs);
			}
			
			// Инициализация параметров виртуального вендора
			Document fakeDoc = XMLUtils.newDocument();
			Element fakeRoot = fakeDoc.createElement("root");
			fakeDoc.appendChild(fakeRoot);
			
			addFakeAttribute(fakeRoot, "string", 1, "BG_BALANCE_MODE");
			addFakeAttribute(fakeRoot, "integer", 2, "BG_SESSION_COUNT");
			
			// Stored under Vendors.BILLING_SYSTEM_VENDOR (-1); a vendor element in the file with
			// code -1 is replaced by this one.
			this.vendors.put(Vendors.BILLING_SYSTEM_VENDOR, new RadiusAttributes(Vendors.BILLING_SYSTEM_VENDOR, fakeRoot.getElementsByTagName("attribute")));
			
			// Инициализация Map
			attributeMap  = new HashMap<String,AttributeParams>(384);
			// Vendor attributes are added first and standard ones after, so when a name appears in
			// both, the standard entry wins; between two vendors the winner depends on HashMap
			// iteration order.
			Object ras[] = this.vendors.values().toArray();
			for(int i=ras.length-1; i >= 0; i--){
				RadiusAttributes ra = (RadiusAttributes)ras[i];
				for(int j=ra.attributes.length-1; j >= 0; j--){
					if(ra.attributes[j] != null){
						attributeMap.put(ra.attributes[j].getName().toLowerCase(), ra.attributes[j]);
					}
				}
			}
			for(int i=this.attributes.length-1; i >= 0; i--){
				if(this.attributes[i] != null){
					attributeMap.put(this.attributes[i].getName().toLowerCase(), this.attributes[i]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		
		return result;
	}

	private void addFakeAttribute(Element fakeRoot, String type, int code, String name) {
		Element attribute = XMLUtils.createElement(fakeRoot, "attribute");
		attribute.setAttribute("code", String.valueOf(code));
		attribute.setAttribute("add", "no");
		attribute.setAttribute("name", name);
		attribute.setAttribute("type", type);
	}
	
	private RadiusAttributes(int vendorCode, NodeList attributes) {
		loadDictionary(attributes, vendorCode);
	}
	
	private void loadDictionary( NodeList list, int vendorCode)
	{
		// 257 slots cover codes 0 to 256; a code outside that range throws, which ends root
		// loading through the catch in loadDictionary(Document), and a repeated code overwrites
		// the earlier entry.
		attributes = new AttributeParams[257];
		for(int i = 0; i < list.getLength(); i++){
			Element el = (Element)list.item(i);
			int code = Integer.parseInt(el.getAttribute("code"));
			String name = el.getAttribute("name");
			String type = el.getAttribute("type");
			String add = el.getAttribute("add");
			
			int tp = 0;
			// Any other type, including a missing one, becomes 0, the string type.
			if(type.equals("integer")){
				tp = 1;
			} else if(type.equals("ipaddr")) {
				tp = 2;
			} else {
				tp = 0;
			}
			// add is true only for the exact text yes.
			attributes[code] = new AttributeParams( name, tp, vendorCode, code, add.equals("yes"));
		}
	}

	public AttributeParams getAParams( int code)
	{
		// Negative or too-large codes give null instead of throwing.
		return attributes != null
				&& attributes.length > code
				&& code > -1? attributes[code] : null;
	}

	public AttributeParams getVendorAParams( int vendor_code, int attr_code)
	{
		AttributeParams attribute = null;
		RadiusAttributes vendor = vendors.get(vendor_code);
		if(vendor != null){
			attribute = vendor.getAParams(attr_code); 
		}
		return attribute;
	}
	
	/**
	 * Поиск аттрибута по имени
	 */
	public AttributeParams findAParams(String name){
		// Lower-casing both here and when the map is filled makes the search case-insensitive; an
		// unknown name gives null.
		return attributeMap.get(name.toLowerCase());
	}
}
