/*
 * Class with no fields or methods.
 */
package seltevo.billing.server.contract;

public class ContractData
{
}
