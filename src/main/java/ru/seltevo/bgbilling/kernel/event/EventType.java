package ru.seltevo.bgbilling.kernel.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.jms.DeliveryMode;
import javax.jms.Message;

/**
 * Параметры доставки JMS-сообщений для класса события.
 * Без аннотации используются значения по умолчанию (см. {@link Producer}, {@link MessageAdapter}).
 */
@Documented
@Inherited
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface EventType
{
	/**
	 * Подтверждение получения сообщения автоматически (true) или клиентом после обработки (false).
	 */
	boolean autoAcknowledge() default true;

	/**
	 * Режим доставки {@link DeliveryMode}.
	 */
	int deliveryMode() default DeliveryMode.PERSISTENT;

	/**
	 * Приоритет сообщения (0-9).
	 */
	int priority() default Message.DEFAULT_PRIORITY;

	/**
	 * Время жизни сообщения в миллисекундах, 0 - без ограничения.
	 */
	long timeToLive() default Message.DEFAULT_TIME_TO_LIVE;

	/**
	 * Не получать сообщения, отправленные этим же соединением.
	 */
	boolean noLocal() default false;
}
