/*
 * Turns a payment type into a tree node whose children are of its own class. A node can find the
 * chain of nodes leading to an id and sort every level by title. Children live in a list created
 * on the first addChild, so a node with no children holds null.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.seltevo.common.model.TreeNode;

public class AbstractPaymentTypes<N extends AbstractPaymentTypes<N>>
		extends PaymentType
		implements TreeNode<N>
{

	private List<N> children;

	public AbstractPaymentTypes()
	{
	}

	public AbstractPaymentTypes(BalanceBaseType type)
	{
		super(type.getId(), type.getTitle(), type.getType(), type.getEditable(), type.getParentId());
	}

	@Override
	public List<N> getChildren()
	{
		return children;
	}

	public void setChildren(List<N> children)
	{
		this.children = children;
	}

	public boolean isEmpty()
	{
		return children == null ? true : children.isEmpty();
	}

	public void addChild(N child)
	{
		if( children == null )
			children = new ArrayList<N>();

		children.add(child);
	}

	public void removeChild(N child)
	{
		children.remove(child);
	}

	@SuppressWarnings(
	{
			"unchecked",
			"rawtypes"
	})
	public N[] findCodePath(int pid)
	{
		// The private overload needs an empty list on entry, since a non-empty list is how it
		// knows a match was found.
		final List<N> result = new ArrayList<N>();
		findCodePath(pid, result);

		// Matches are added before their ancestors, so the list is reversed: root 1 with child 2
		// holding 5, searching 5, collects 5, 2, 1 and returns 1, 2, 5; no match gives an empty
		// array.
		int size = result.size();
		final N[] r = (N[]) Array.newInstance(getClass(), size);

		for( int i = 0; i < size; i++ )
		{
			r[i] = result.get(size - i - 1);
		}

		return r;
	}

	@SuppressWarnings("unchecked")
	private void findCodePath(int pid, List<N> path)
	{
		if( pid == getId() )
		{
			path.add((N) this);
			return;
		}

		if( children == null )
			return;

		for( N item : children )
		{
			// private method is not visible through the type variable
			((AbstractPaymentTypes<N>) item).findCodePath(pid, path);
			// Search is depth-first and stops at the first subtree with a match, so with duplicate
			// ids only the first in child order is found.
			if( !path.isEmpty() )
			{
				path.add((N) this);
				return;
			}
		}
	}

	public void sortByTitle()
	{
		sortChildren();
	}

	protected void sortChildren()
	{
		if( children == null )
			return;

		//Сортирует по наименованию
		Collections.sort(children, new Comparator<PaymentType>()
		{
			@Override
			public int compare(PaymentType pt1, PaymentType pt2)
			{
				// Titles compare in lower case, so letter case does not affect order; each level
				// is sorted before its children are.
				String title1 = pt1.getTitle().toLowerCase();
				String title2 = pt2.getTitle().toLowerCase();
				return title1.compareTo(title2);
			}
		});

		for( N item : children )
		{
			item.sortChildren();
		}
	}
}
