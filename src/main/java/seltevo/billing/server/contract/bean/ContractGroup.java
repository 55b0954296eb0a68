package seltevo.billing.server.contract.bean;

/**
 * Группа договоров в старом API (ContractGroupManager). Та же строка contract_group, что и
 * {@link ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup}; флаг editable
 * здесь - обратный notEditable.
 */
public class ContractGroup
	extends ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup
	implements Comparable<ContractGroup>
{
	private static final long serialVersionUID = 1L;

	public boolean isEditable()
	{
		return !getNotEditable();
	}

	public void setEditable( boolean editable )
	{
		setNotEditable( !editable );
	}

	/**
	 * Упорядочивание по названию, как в выборке ContractGroupManager (ORDER BY title), при равных - по коду.
	 */
	@Override
	public int compareTo( ContractGroup o )
	{
		String t1 = getTitle() == null ? "" : getTitle();
		String t2 = o.getTitle() == null ? "" : o.getTitle();
		// Null titles sort as "", that is, before any named group. Case is ignored, so "abc" and
		// "ABC" tie and fall back to the id.
		int result = t1.compareToIgnoreCase( t2 );
		return result != 0 ? result : getId() - o.getId();
	}
}
