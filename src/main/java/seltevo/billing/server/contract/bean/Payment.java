/*
 * Deprecated empty subclass exposing the kernel Payment bean under this package.
 */
package seltevo.billing.server.contract.bean;

@Deprecated
public class Payment extends ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment {}
