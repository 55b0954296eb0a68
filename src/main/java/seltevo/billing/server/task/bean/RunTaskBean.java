package seltevo.billing.server.task.bean;

import ru.seltevo.bgbilling.kernel.task.common.bean.RunningTask;

/**
 * Javabean задания.
 */
@Deprecated
public class RunTaskBean
    extends RunningTask
{}
