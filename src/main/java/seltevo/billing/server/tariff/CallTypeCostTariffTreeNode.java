/*
 * Sets a per-minute or per-call cost on a tariff request when the request's call_type equals the
 * number a subclass returns from getCallType. init reads the node data as key&value pairs
 * separated by %, or as a bare cost when the data holds no pairs. processRequest writes the cost,
 * cost type and cost source under names from getFieldNames, so a subclass can add a prefix to
 * them. A default node sets the cost only when none is set yet, or when the earlier default
 * recorded a depth greater than its own. It then records its own depth for the next comparison.
 */
package seltevo.billing.server.tariff;

import java.math.BigDecimal;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Базовый класс для узлов - считывает и устанавливает в реквест параметры, такие как тип звонка
 * (услуга из модуля телефонии), фиксированная или минутная плата и т.п.
 *
 */
public abstract class CallTypeCostTariffTreeNode extends DefaultTariffTreeNode
{
    /**
     * These values go into the cost type field. Per-minute is the default, and cost_type=call in
     * the node data selects per-call.
     */
    public static final int COST_TYPE_MIN = 1;
    public static final int COST_TYPE_CALL = 2;

    /**
     * The cost comes from the node, the CDR (cost_source=cdr) or the cost map
     * (cost_source=costMap). A cost map source is reported downstream as COST_SOURCE_NODE.
     */
    public static final int COST_SOURCE_NODE = 1;
    public static final int COST_SOURCE_CDR = 2;
    public static final int COST_SOURCE_COSTMAP = 3;

    /**
     * This stays null if parsing the node data throws before it is assigned.
     */
    private Float cost = null;
    /**
     * Set when the node data contains a default key, whatever its value. It turns the node into a
     * fallback instead of a definite match.
     */
    private boolean isDefault = false;
    private int costType = COST_TYPE_MIN;
    private int costSource = COST_SOURCE_NODE;

    /**
     * конкретный класс потомка должен вернуть тип искомого звонка.
     */
    abstract protected int getCallType();

    @Override
    public void init(String data, int deep, int nodeId)
    {
        super.init(data, deep, nodeId);

        Map<String, String> p = getDataInHash();

        try
        {
            // maskNull keeps a missing cost key from reaching the parser as null, and 0 is the
            // fallback passed to the parser.
            cost = Utils.parseFloat( Utils.maskNull( p.get( "cost" ) ), 0 );
            isDefault = p.containsKey( "default" );
            // Any other cost_type, including a missing one, keeps the per-minute type.
            if( Utils.maskNull( p.get( "cost_type" ) ).equals( "call" ) )
            {
                costType = COST_TYPE_CALL;
            }
            // An unknown cost_source string leaves the source as the node.
            String costSourceS = p.get( "cost_source" );
            if( costSourceS != null )
            {
            	if( "cdr".equals( costSourceS ) )
            	{
            		costSource = COST_SOURCE_CDR;
            	}
                else if( "costMap".equals( costSourceS ) )
                {
                    costSource = COST_SOURCE_COSTMAP;
                }
            }
        }
        // ошибки разбора игнорируются, значение cost при этом может остаться null
        catch( Exception e )
        {
        	
        }

        // данные узла без пар ключ-значение - это сама стоимость
        if( p.size() == 0 )
        {
        	try
        	{
	            // With no pairs, the whole data string is the cost. For example, data 1.5 gives
	            // cost 1.5, and such a node is never a default.
	            cost = Utils.parseFloat( Utils.maskNull( _data ), 0 );
	            isDefault = false;
        	}
            catch( Exception e )
        	{
        		
        	}
        }
    }

    @Override
    public void processRequest(TariffRequest request)
    {
        final FieldNames names = getFieldNames();

        // When call_type is missing, no node of this kind acts. The comparison below unboxes the
        // Integer, so both sides compare by value.
        Integer callType = ((Integer)request.getRequestParam("call_type"));

        if ((callType != null) && (callType == getCallType()))
        {
            // This is the depth at which a default node last set the cost. The flag below is true
            // when that depth is greater than this node's depth.
            Integer reqestAcceptDeep = ((Integer)request.getResponseParam(names.acceptDeepField));
            boolean requestAcceptInParent = (reqestAcceptDeep != null)
                && (reqestAcceptDeep.intValue() > _deep);
            boolean requestAcceptDefault =
                (request.getResponseParam(names.acceptDefaultField) != null);

            // учтем источник стоимости в стоимостной таблице
            final int costSource;
            final Float cost;
            // In the cost map case, the cost is read from costMapCost in the response and the
            // source is reported as a node cost.
            if (this.costSource == COST_SOURCE_COSTMAP)
            {
                costSource = COST_SOURCE_NODE;
                final BigDecimal bdCost = (BigDecimal)request.getResponseParam("costMapCost");
                if (bdCost != null)
                {
                    cost = Float.valueOf(bdCost.floatValue());
                    final Integer costMapItemId =
                        (Integer)request.getResponseParam("costMapItemId_");
                    // Only a negative cost map item id is copied to this node's field name.
                    if (costMapItemId != null && costMapItemId < 0)
                    {
                        request.setResponseParam(names.costMapItemId, costMapItemId);
                    }
                }
                else
                {
                    // не смогли узнать стоимость звонка - возьмем ту, что в узле
                    cost = this.cost;
                }
            }
            else
            {
                costSource = this.costSource;
                cost = this.cost;
            }

            // A non-default node always wins. It overwrites any cost and clears both default
            // markers, so later default nodes fail their check and leave its cost in place.
            if (!isDefault)
            {
                request.setAccepted();

                request.setResponseParam(names.costField, cost);
                request.setResponseParam(names.costTypeField, costType);
                request.setResponseParam(names.costSourceField, costSource);

                request.dropResponseParam(names.acceptDeepField);
                request.dropResponseParam(names.acceptDefaultField);
            }
            else
            {
                // узел по умолчанию: применяется, если стоимость еще не задана
                // или задана другим узлом по умолчанию выше по дереву
                if (request.getResponseParam(names.costField) == null
                    || (requestAcceptDefault && requestAcceptInParent))
                {
                    // Example: with no cost set, a default node at depth 3 sets the cost and
                    // records 3. A later default at depth 2 sees 3 > 2 and takes over, while one
                    // at depth 4 does not.
                    request.setAccepted();
                    request.setResponseParam(names.costField, cost);
                    request.setResponseParam(names.costTypeField, costType);
                    request.setResponseParam(names.costSourceField, costSource);
                    // This depth is recorded so that a later default node can compare against it.
                    request.setResponseParam(names.acceptDeepField, _deep);
                    request.setResponseParam(names.acceptDefaultField, "1");
                }
            }
        }
    }

    /**
     * Response parameter names, each built by putting one prefix in front. For example, prefix in_
     * gives in_min_cost and in_cost_type.
     */
    public static class FieldNames
    {
        public String prefix;
        public String costField;
        public String costTypeField;
        public String costSourceField;
        public String acceptDefaultField;
        public String acceptDeepField;
        public String costMapItemId;

        public FieldNames(String prefix)
        {
            this.prefix = prefix;
            this.costField = prefix + "min_cost";
            this.costTypeField = prefix + "cost_type";
            this.costSourceField = prefix + "cost_source";
            this.acceptDeepField = prefix + "accept_deep";
            this.acceptDefaultField = prefix + "accept_default";
            this.costMapItemId = prefix + "costMapItemId";
        }
    }

    /**
     * The prefix is empty, so the names are min_cost, cost_type, cost_source, accept_deep,
     * accept_default and costMapItemId.
     */
    public static FieldNames DEFAULT_FIELD_NAMES = new FieldNames("");

    /**
     * Subclasses override this to write under prefixed names. processRequest reads it once per
     * call.
     */
    protected FieldNames getFieldNames()
    {
        return DEFAULT_FIELD_NAMES;
    }
}
