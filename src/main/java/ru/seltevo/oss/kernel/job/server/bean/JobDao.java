/*
 * Declares a public bean class with no fields or methods.
 */
package ru.seltevo.oss.kernel.job.server.bean;

public class JobDao {
}
