package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import seltevo.billing.server.tariff.bean.TimeLimitSet;
import seltevo.billing.server.tariff.bean.TimeTypeCache;

import java.util.Calendar;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Узел тарифного дерева, который пропускает запрос дальше к дочерним узлам
 * только в том случае, если время запроса удовлетворяет правилам временного лимита,
 * указанным в этом узле. Сам этот узел никаких действий по расчету
 * тарифа не выполняет.
 */
public class TimeTypeFilterTariffTreeNode extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext>
{
	/** id временного лимита, которым ограничивается запрос */
	private int timeType;

	public TimeTypeFilterTariffTreeNode(int treeNodeId, ParameterMap params)
	{
		super(treeNodeId, params);
		// A missing "time_type" parameter gives 0, which turns this filter into a pass-through.
		this.timeType = params.getInt("time_type", 0);
	}

	/**
	 * Алгоритм работы:<br>
	 * 0) если запрос уже был принят этим фильтром для данного родительского узла, возвращается 0<br>
	 * 1) если в узле не указан временной лимит, возвращается 1<br>
	 * 2) если лимит указан, но не существует в конфигурации биллинга, в лог пишется сообщение об ошибке
	 * и возвращается 0<br>
	 * 3) если время запроса удовлетворяет лимиту, родительский узел заносится в набор принятых
	 * и возвращается 1, иначе возвращается 0.
	 */
	@Override
	protected int executeImpl(final Long treeNodeId, final Long parentTreeNodeId, final AbstractTariffRequest<?> req,
			TariffContext context, final TreeContext treeContext, ThreadContext workerContext)
	{
		final Calendar time = req.getTime();

		// The set is shared per request across all filters of this class, so once one child of a
		// parent accepts, every other time filter under that parent returns 0.
		final Set<Long> acceptedSet = req.getAcceptedSet(TimeTypeFilterTariffTreeNode.class);
		// проверим, не обрабатывал ли данный запрос какой-либо потомок данного дерева?
		if (!acceptedSet.contains(parentTreeNodeId))
		{
			// A node with time_type 0 passes every request but does not record the parent, so a
			// later sibling filter under the same parent is still tried.
			if (timeType == 0)
			{
				return RESULT_OK;
			}
			TimeLimitSet limitSet = TimeTypeCache.getLimitMap().get(timeType);
			if (limitSet == null)
			{
				logger.error("Time type with id = " + this.timeType + " not found!");
			}
			// A missing limit set or a null request time both end in 0; only a matching check
			// marks the parent as taken.
			if (time != null && limitSet != null && limitSet.checkTime(time))
			{
				acceptedSet.add(parentTreeNodeId);
				return RESULT_OK;
			}
		}

		return RESULT_CANCEL;
	}
}
