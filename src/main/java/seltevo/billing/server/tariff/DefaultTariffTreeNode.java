/*
 * Base tariff tree node: it stores a depth, an id and a raw data string, links to its parent and
 * children, and by default passes each request to all of its children in order. A tree is built by
 * calling loadChilds on the root with a map from parent id to child list. Each call removes its
 * own entry, so afterwards the map holds only child lists whose parent was never reached.
 * Subclasses decide in processRequest whether to go down to the children, read their settings with
 * getDataInHash and convert units with getServiceAmount.
 */
package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Стандартный узел дерева модуля тарификации.
 */
public class DefaultTariffTreeNode implements TariffTreeNode
{
    protected TariffTreeNode _parent = null;
    protected int _deep = -1;
    protected int _nodeId = -1;
    protected String _data;
    protected Vector<TariffTreeNode> _childs;

    public void init(String data, int deep, int nodeId)
    {
        this._deep = deep;
        this._data = data;
        this._nodeId = nodeId;
    }

    /**
     * The list is created lazily, so callers of this method never get null. processForChilds
     * instead skips a null list.
     */
    public final Vector<TariffTreeNode> getChilds()
    {
        if (this._childs == null)
        {
            this._childs = new Vector<TariffTreeNode>();
        }
        return this._childs;
    }

    /**
     * Идентификатор узла
     */
    public int getId()
    {
        return _nodeId;
    }

    /**
     * забирает из карты узлов непосредственных потомков данного узла и рекурсивно загружает их потомков
     */
    public final void loadChilds(TariffTreeNode parent, HashMap<Integer, Vector<TariffTreeNode>> nodes)
    {
        this._parent = parent;
        // The entry is removed, so each id's child list is handed out at most once.
        this._childs = nodes.remove(new Integer(this._nodeId));
        if (this._childs != null)
        {
            int size = this._childs.size();
            TariffTreeNode child = null;
            for (int i = 0; i < size; i++)
            {
                child = this._childs.get(i);
                child.loadChilds(this, nodes);
            }
        }
    }

    /*** главный метод  ***/
    public void processRequest(TariffRequest req)
    {
        // A reset request goes to the children even after acceptance. Any other request stops here
        // once it has been accepted.
        String action = (String)req.getRequestParam("action");
        if (action != null && action.equals("reset"))
        {
            //носитель не влияет на особый запрос сброса
            processForChilds(req);
        }
        else if (!req.wasAccepted())
        {
            processForChilds(req);
        }
    }

    /**
     * Метод для вызова главного метода для всех соседей носителя, с целью обработки запроса всеми детьми
     * носителя наравне.
     */
    protected final void processForChilds(TariffRequest req)
    {
        // Children run in list order and all share one request, so an earlier child's acceptance
        // or response values are visible to the later ones.
        if (this._childs != null)
        {
            int size = this._childs.size();
            TariffTreeNode child = null;
            for (int i = 0; i < size; i++)
            {
                child = this._childs.get(i);
                child.processRequest(req);
            }
        }
    }

    /**
     * Метод для вызова главного метода для зеркальной ноды носителя
     */
    protected final void processForMirrorNode(TariffRequest req)
    {
        if (this._parent != null)
        {
            Vector<TariffTreeNode> near = this._parent.getChilds();
            int size = near.size();
            for (int i = 0; i < size; i++)
            {
                if (near.get(i) == this)
                {
                    // The mirror is the sibling at the opposite end of the list. With 5 siblings,
                    // index 1 maps to 3, and the middle index 2 maps to itself.
                    TariffTreeNode mirror = near.get(size - i - 1);
                    mirror.processRequest(req);
                    return;
                }
            }
        }
    }

    /**
     * Метод по парсингу данных узла и трансформации в хеш-таблицу
     */
    protected final Map<String, String> getDataInHash()
    {
        Map<String, String> result = new HashMap<String, String>();

        // Pairs are split on %, then each pair on &. A pair without exactly two parts, such as a
        // bare value or a&b&c, is dropped, and a repeated key keeps its last value.
        StringTokenizer pairsSt = new StringTokenizer(this._data, "%");

        while (pairsSt.hasMoreTokens())
        {
            String pair = pairsSt.nextToken();
            StringTokenizer key_value = new StringTokenizer(pair, "&");
            if (key_value.countTokens() == 2)
            {
                String key = key_value.nextToken();
                String value = key_value.nextToken();
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Метод для получения количества услуги в базовых единицах (байтах или секундах)
     *
     * @param type - категория единицы услуги
     * @param col  - количество единиц услуги
     */
    protected final long getServiceAmount(int type, long col)
    {
        // Types 0 to 3 scale by steps of 1024, and types 4 to 6 treat col as seconds, minutes and
        // hours. For example, type 2 with col 3 gives 3145728, and type 5 with col 3 gives 180.
        // Any other type gives 0.
        long amount;
        switch (type)
        {
            case 0:
                amount = col;
                break;
            case 1:
                amount = col * 1024L;
                break;
            case 2:
                amount = col * 1024L * 1024L;
                break;
            case 3:
                amount = col * 1024L * 1024L * 1024L;
                break;
            case 4:
                amount = col;
                break;
            case 5:
                amount = col * 60;
                break;
            case 6:
                amount = col * 60 * 60;
                break;
            default:
                amount = 0;
                break;
        }
        return amount;
    }

}
