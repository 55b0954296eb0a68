package seltevo.billing.server.contract.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Дополнительное действие над договором, предложенное скриптом/плагином
 * (событие GetAdditionalActionListEvent, выполнение - AdditionalActionEvent).
 */
public class AdditionalContractAction
	extends IdTitle
{
	private static final long serialVersionUID = 1L;

	/**
	 * No-argument form for creating the bean empty and filling it later.
	 */
	public AdditionalContractAction()
	{}

	public AdditionalContractAction( int id, String title )
	{
		super( id, title );
	}
}
