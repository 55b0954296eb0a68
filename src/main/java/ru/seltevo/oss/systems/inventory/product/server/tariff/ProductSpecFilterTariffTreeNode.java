/*
 * Tariff-tree filter node that passes a request (returns 1) or stops it (returns 0) by comparing
 * the request's active product spec ids with a configured set; on a pass it records the parent
 * node id in the request's accepted set for this class.
 */
package ru.seltevo.oss.systems.inventory.product.server.tariff;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.AbstractTariffRequest;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

public class ProductSpecFilterTariffTreeNode extends TariffTreeNode<AbstractTariffRequest<?>, TariffContext, TreeContext, ThreadContext> {
	private final Set<Integer> productSpecIds;
	private final boolean modeOr;

	public ProductSpecFilterTariffTreeNode(int id, ParameterMap config) {
		super(id, config);
		this.productSpecIds = new HashSet<>(Utils.toIntegerList(config.get("productSpecIds", "")));
		// Mode 0, the default, passes on any shared id; any other value needs all configured ids
		// to be active.
		this.modeOr = config.getInt("mode", 0) == 0;
	}

	@Override
	protected int executeImpl(Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<?> req, TariffContext ctx, TreeContext treeContext, ThreadContext workerContext) {
		// With no ids configured, only the first visit per parent node id passes; repeat visits
		// find that id already accepted and return 0.
		if (productSpecIds.size() == 0) {
			Set<Long> acceptedSet = req.getAcceptedSet(ProductSpecFilterTariffTreeNode.class);
			if (!acceptedSet.contains(parentTreeNodeId)) {
				acceptedSet.add(parentTreeNodeId);
				return 1;
			}
			return 0;
		}
		Set<Integer> activeProductSpecIds = req.getActiveProductSpecIds();
		// A request with no active spec set never passes a non-empty filter.
		if (activeProductSpecIds == null)
			return 0;
		if (modeOr) {
			// iterate over the smaller set, probing the larger one
			if (activeProductSpecIds.size() < productSpecIds.size()) {
				for (Integer id : activeProductSpecIds)
					if (productSpecIds.contains(id)) {
						Set<Long> acceptedSet = req.getAcceptedSet(ProductSpecFilterTariffTreeNode.class);
						acceptedSet.add(parentTreeNodeId);
						return 1;
					}
			} else {
				for (Integer id : productSpecIds)
					if (activeProductSpecIds.contains(id)) {
						Set<Long> acceptedSet = req.getAcceptedSet(ProductSpecFilterTariffTreeNode.class);
						acceptedSet.add(parentTreeNodeId);
						return 1;
					}
			}
		} else {
			// Example: configured {5, 7} and active {7, 9} passes in any-id mode through 7 but
			// fails here, since 5 is not active.
			if (activeProductSpecIds.containsAll(productSpecIds)) {
				Set<Long> acceptedSet = req.getAcceptedSet(ProductSpecFilterTariffTreeNode.class);
				acceptedSet.add(parentTreeNodeId);
				return 1;
			}
		}

		return 0;
	}
}
