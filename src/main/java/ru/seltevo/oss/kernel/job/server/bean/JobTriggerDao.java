/*
 * Keeps the JobScheduler given at construction and offers a static insertTrigger taking a
 * scheduler and JDBC connection.
 */
package ru.seltevo.oss.kernel.job.server.bean;

import java.sql.Connection;

import ru.seltevo.oss.kernel.job.server.JobScheduler;

public class JobTriggerDao {

  private final JobScheduler jobScheduler;

  public JobTriggerDao(final JobScheduler jobScheduler) {
    this.jobScheduler = jobScheduler;
  }

  public static long insertTrigger(JobScheduler jobScheduler, Connection con) {
    return 0;
  }
}
