package seltevo.billing.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Connection kind an action works with: 1 (or no annotation) - one master connection,
 * 2 - slave connection only, any other value - both master and slave.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface ActionConType
{
	/**
	 * RUNTIME retention lets the value be read from the action class by reflection. The values are
	 * listed in the type comment.
	 */
	int value();
}
