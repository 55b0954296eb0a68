package seltevo.billing.server.contract.bean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Шаблон договора (строка contract_pattern: id, title, closesumma, tpid, groups, mode, pgid, fc,
 * dtl, tgid, scrid, name_pattern, data, patid). The XML data holds the modules of the pattern
 * (/data/modules/module@mid with addServices/item@sid), the plugins, the web menu
 * (/data@webMenuId) and the general element (status, dtl, objects).
 */
public class ContractPattern
{
	private int id = -1;
	private String title;
	/** Лимит */
	private float closesumma;
	/** Тарифные планы: "tpid" или "tpid:pos" */
	private List<String> tariffPlanList = new ArrayList<String>();
	/** Группы договора (битовая маска) */
	private long groups;
	/** Режим: 1 - дебет, 0 - кредит */
	private int mode;
	/** Группа параметров */
	private int paramsGroupId;
	/** Физ./юр. лицо */
	private int fc;
	/** Срок жизни договора в днях, 0 - без срока */
	private int daysToLive;
	private List<Integer> tariffGroupList = new ArrayList<Integer>();
	private List<Integer> scriptList = new ArrayList<Integer>();
	/** Шаблон названия договора */
	private String namePattern;
	/** Шаблон комментария (title_pattern_id) */
	private int patternId;
	/** Начальный статус договора */
	private int status;
	/**
	 * Parsed pattern XML. It may be null, in which case the module, service and menu lookups give
	 * empty results or 0.
	 */
	private Document data;
	/** Объекты: "type:amount" через запятую */
	private String objectString;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public float getClosesumma()
	{
		return closesumma;
	}

	public void setClosesumma( float closesumma )
	{
		this.closesumma = closesumma;
	}

	public List<String> getTariffPlanList()
	{
		return tariffPlanList;
	}

	public void setTariffPlanList( List<String> tariffPlanList )
	{
		// A null list is replaced with an empty one, so the getter never returns null. The list
		// given is kept as is, not copied.
		this.tariffPlanList = tariffPlanList != null ? tariffPlanList : new ArrayList<String>();
	}

	public long getGroups()
	{
		return groups;
	}

	public void setGroups( long groups )
	{
		this.groups = groups;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode( int mode )
	{
		this.mode = mode;
	}

	public int getParamsGroupId()
	{
		return paramsGroupId;
	}

	public void setParamsGroupId( int paramsGroupId )
	{
		this.paramsGroupId = paramsGroupId;
	}

	public int getFc()
	{
		return fc;
	}

	public void setFc( int fc )
	{
		this.fc = fc;
	}

	public int getDaysToLive()
	{
		return daysToLive;
	}

	public void setDaysToLive( int daysToLive )
	{
		this.daysToLive = daysToLive;
	}

	public List<Integer> getTariffGroupList()
	{
		return tariffGroupList;
	}

	public void setTariffGroupList( List<Integer> tariffGroupList )
	{
		this.tariffGroupList = tariffGroupList != null ? tariffGroupList : new ArrayList<Integer>();
	}

	public List<Integer> getScriptList()
	{
		return scriptList;
	}

	public void setScriptList( List<Integer> scriptList )
	{
		this.scriptList = scriptList != null ? scriptList : new ArrayList<Integer>();
	}

	public String getNamePattern()
	{
		return namePattern;
	}

	public void setNamePattern( String namePattern )
	{
		this.namePattern = namePattern;
	}

	public int getPatternId()
	{
		return patternId;
	}

	public void setPatternId( int patternId )
	{
		this.patternId = patternId;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public Document getData()
	{
		return data;
	}

	public void setData( Document data )
	{
		this.data = data;
	}

	public String getObjectString()
	{
		return objectString;
	}

	public void setObjectString( String objectString )
	{
		this.objectString = objectString;
	}

	/**
	 * Коды модулей шаблона: the mid attributes of /data/modules/module, each once, in document
	 * order; empty without data.
	 */
	public List<String> getModuleList()
	{
		// LinkedHashSet drops repeated mids but keeps the first-seen order; for example, modules
		// 3, 1, 3 give [3, 1].
		Set<String> result = new LinkedHashSet<String>();
		for( Element module : getModuleElements() )
		{
			String mid = module.getAttribute( "mid" );
			// getAttribute gives "" for a missing attribute, so a module without mid is skipped.
			if( mid.length() > 0 )
				result.add( mid );
		}
		return new ArrayList<String>( result );
	}

	/**
	 * Коды услуг шаблона: the sid attributes of /data/modules/module/addServices/item, each once.
	 */
	public List<String> getServiceList()
	{
		// Services of all modules are merged; a sid listed under two modules appears once.
		Set<String> result = new LinkedHashSet<String>();
		for( Element module : getModuleElements() )
		{
			for( Element addServices : getChildElements( module, "addServices" ) )
			{
				for( Element item : getChildElements( addServices, "item" ) )
				{
					String sid = item.getAttribute( "sid" );
					if( sid.length() > 0 )
						result.add( sid );
				}
			}
		}
		return new ArrayList<String>( result );
	}

	/**
	 * Меню личного кабинета (атрибут webMenuId корня data); 0 when not set or not a number.
	 */
	public int getWebMenuId()
	{
		if( data == null || data.getDocumentElement() == null )
			return 0;
		try
		{
			// A missing attribute reads as "", which fails parsing and gives 0. Blanks around the
			// number are allowed.
			return Integer.parseInt( data.getDocumentElement().getAttribute( "webMenuId" ).trim() );
		}
		catch( NumberFormatException e )
		{
			return 0;
		}
	}

	private List<Element> getModuleElements()
	{
		List<Element> result = new ArrayList<Element>();
		if( data == null || data.getDocumentElement() == null )
			return result;
		// Only direct children are taken: modules must sit right under the root and module right
		// under modules. Deeper ones are ignored.
		for( Element modules : getChildElements( data.getDocumentElement(), "modules" ) )
			result.addAll( getChildElements( modules, "module" ) );
		return result;
	}

	private static List<Element> getChildElements( Element parent, String name )
	{
		List<Element> result = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for( int i = 0; i < children.getLength(); i++ )
		{
			Node node = children.item( i );
			// Matching is by getNodeName, so a prefixed name such as x:module does not match. Text
			// and comment nodes are skipped.
			if( node.getNodeType() == Node.ELEMENT_NODE && name.equals( node.getNodeName() ) )
				result.add( (Element)node );
		}
		return result;
	}
}
