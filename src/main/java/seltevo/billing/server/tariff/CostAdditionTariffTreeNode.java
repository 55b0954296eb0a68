/*
 * Publishes a cost addition or subtraction for a tariff request. init parses value, operation (+
 * or -) and subject (1 per minute, 2 per session), and stores a subtraction as a negative value.
 * processRequest puts the node itself into the response under cost_addition, so later code can
 * read getValue and getSubject from it.
 */
package seltevo.billing.server.tariff;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * узел дерева для установки надбавки на стоимость
 */
public class CostAdditionTariffTreeNode extends DefaultTariffTreeNode
{
	public static final String NAME = "cost_addition";

	public static final int OPERATION_ADDITION = 1;
	public static final int OPERATION_SUBTRACTION = 2;

	public static final int SUBJECT_MINUTE = 1; // надбавка/вычитание на минуту
	public static final int SUBJECT_SESSION = 2; // надбавка/вычитание на сессию

	// значение надбавки
	private float value;

	// операция, сложить/вычесть
	private int operation;

	// на что применяется, минута/сессия
	private int subject;


	@Override
	public void init( String data, int deep, int nodeId )
	{
		super.init( data, deep, nodeId );
		Map<String, String> map = getDataInHash();
		// A value of 0 or below fails the check further down, so the sign comes only from the
		// operation.
		value = Utils.parseFloat( map.get( "value" ), 0 );

		String oper = map.get( "operation" );
		if( "+".equals( oper ) )
			operation = OPERATION_ADDITION;
		else if( "-".equals( oper ) )
			operation = OPERATION_SUBTRACTION;

		subject = Utils.parseInt( map.get( "subject" ), 0 );

		// Any invalid part disables the node. For example, value 0, operation * or subject 3 each
		// zero all three fields, so processRequest then does nothing.
		if( value <= 0 || ( operation != OPERATION_ADDITION && operation != OPERATION_SUBTRACTION ) || ( subject != SUBJECT_MINUTE && subject != SUBJECT_SESSION ) )
		{
			value = 0;
			operation = 0;
			subject = 0;
		}
		else if( operation == OPERATION_SUBTRACTION )
			value = -value;
	}

	@Override
	public void processRequest( TariffRequest p_request )
	{
		if( operation != 0 )
			p_request.setResponseParam( NAME, this );
	}

	public float getValue()
	{
		return value;
	}

	public int getSubject()
	{
		return subject;
	}
}
