/*
 * Builds and holds one tariff tree for a module. load first reads the module's XML config to map
 * node type names to classes. It then fetches the tree items, creates and initializes one node per
 * item, and links the children under the root. processRequest hands each request to the root node,
 * adding an error when no root was built. isActual compares the stored modification time with the
 * builder's current one, but skips that lookup for 2.2 seconds after load.
 */
package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public final class TariffModuleTree
{
	private TariffTreeNode _rootNode;

	private HashMap<String, Class<?>> _typesClasses = new HashMap<String, Class<?>>();

	private int _treeID = -1;
	private int _mid = -1;

	private String _module;
	
	/**
	 * Modification time the builder reported at load; isActual compares against it.
	 */
	private long _lmTimeAtInit = -1;
	
	/**
	 * Until this time isActual answers true without asking the builder.
	 */
	private long _lmTimeAtCheck = -1;
	
	public TariffModuleTree(String module, int treeID, int mid)
	{
		_module = module;
		_treeID = treeID;
		_mid = mid;
	}

	public boolean load(TariffTreeBuilder ttb)
	{
		boolean result = false;

		// The tree is only loaded after the type-to-class map is filled; without it createNode
		// would return null for every item.
		if(init(ttb, _module))
		{
			result = loadTree(ttb, _treeID, _mid);
			_lmTimeAtInit = ttb.getLastModificationTimeForTree(_treeID, _mid);
			// Opens a 2200 ms window in which isActual skips the builder lookup.
			_lmTimeAtCheck = System.currentTimeMillis() + 2200L;
		}

		return result;
	}
	
	public long getTimeAtInit()
	{
		return _lmTimeAtInit;
	}

	public boolean hasRootNode()
	{
		if(_rootNode != null)
		{
			return true;
		}

		return false;
	}

	public int getTreeId()
	{
		return _treeID;
	}

	public int getMid()
	{
		return _mid;
	}
	
	public boolean isActual(TariffTreeBuilder ttb)
	{
		long millis = System.currentTimeMillis();
		if(_lmTimeAtCheck >= millis)
			return true;
		boolean result = _lmTimeAtInit ==  ttb.getLastModificationTimeForTree(_treeID, _mid);
		// A successful check only records the current time, so later calls past the load window
		// each query the builder again.
		if(result)
			_lmTimeAtCheck = millis;
		return result;
	}

	// загрузка классов узлов из конфигурации модуля
	private boolean init(TariffTreeBuilder ttb, String module)
	{
		boolean result = false;

		String refStr = null;
		// Any exception while reading or decoding the config leaves refStr null, so init returns
		// false and load skips the tree.
		try
		{
			refStr = new String(ttb.getModuleTariffConfig(module), "UTF-8");
		}
		catch(Exception e)
		{
		}

		if(refStr != null)
		{
			loadChildsClasses(XMLUtils.parseDoc(refStr));
			result = true;
		}

		return result;
	}

	private boolean loadTree(TariffTreeBuilder ttb, int treeID, int mid)
	{
		boolean result = false;

		Element tree = XMLUtils.newDocument().createElement("tree");
		result = ttb.addMTreeItems(treeID, mid, tree, true, 0);

		if(result)
		{
			NodeList nl = tree.getElementsByTagName("item");
			int nlSize = nl.getLength();

			HashMap<Integer, Vector<TariffTreeNode>> childsByParents = new HashMap<Integer, Vector<TariffTreeNode>>();

			for(int i = 0; i < nlSize; i++)
			{
				Element item = (Element)nl.item(i);
				int id = Utils.parseInt(item.getAttribute("id"), -1);
				String type = item.getAttribute("type");
				String data = item.getAttribute("data");
				// deep and parent are parsed with no default, so a missing or non-numeric
				// attribute throws NumberFormatException out of load.
				int deep = Integer.parseInt(item.getAttribute("deep"));
				int parent = Integer.parseInt(item.getAttribute("parent"));

				//создаем обьект
				TariffTreeNode node = createNode(type);

				if(node != null)
				{
					//инициализируем узел
					node.init(data, deep, id);

					// Parent id 0 marks the root; if several items have it, the last one processed
					// becomes the root.
					if(parent == 0) //это рутовый узел
					{
						_rootNode = node;
					}
					else
						// иначе добавляем в список дочерних узлов родителя
					{
						// Children are grouped by parent id here and linked recursively from the
						// root afterwards by loadChilds.
						Vector<TariffTreeNode> childs = childsByParents.get(new Integer(parent));
						if(childs == null)
						{
							childs = new Vector<TariffTreeNode>();
							childsByParents.put(new Integer(parent), childs);
						}
						childs.add(node);
					}
				}
				else
				{
					System.err.println("Не создан узел: " + type);
				}
			}

			if(_rootNode != null)
			{
				// собственно составим дерево :)
				_rootNode.loadChilds(null, childsByParents);
			}
		}

		return result;
	}

	private void loadChildsClasses(Document doc)
	{
		if(doc != null)
		{
			// Each /data/tree/node element maps its type attribute to the class named in class2. A
			// class that fails to load is logged and left out, and a repeated type overwrites the
			// earlier mapping.
			for(Element item : XMLUtils.selectElements(doc.getDocumentElement(), "/data/tree/node"))
			{
				String type = item.getAttribute("type");
				String className = item.getAttribute("class2");

				Class<?> clazz = null;

				try
				{
					clazz = Class.forName(className);
					_typesClasses.put(type, clazz);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	private TariffTreeNode createNode(String type)
	{
		TariffTreeNode result = null;

		Class<?> clazz = _typesClasses.get(type);
		if(clazz != null)
		{
			try
			{
				// Needs an accessible no-argument constructor; any failure is logged and yields
				// null, so the item is skipped.
				result = (TariffTreeNode)clazz.newInstance();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return result;
	}

	public void processRequest(TariffRequest request)
	{
		if(_rootNode != null)
		{
			_rootNode.processRequest(request);
		}
		else
		{
			request.addError("Root node for tariff wasn't found!");
		}
	}
}
