/*
 * A deprecated alias that adds nothing to TaskMailSender and inherits all its behavior.
 */
package seltevo.billing.server.mail;

import ru.seltevo.bgbilling.kernel.task.server.task.TaskMailSender;

@Deprecated
public class MailSender extends TaskMailSender
{}
