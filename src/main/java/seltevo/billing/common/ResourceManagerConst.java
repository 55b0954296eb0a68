/*
 * Integer codes for resource types: 1 is a phone number and 2 is an IP address.
 */
package seltevo.billing.common;

public class ResourceManagerConst
{
    /**
     * Номер телефона.
     */
    public static final int RESOURCE_TYPE_NUMBER = 1;

    /**
     * IP адрес.
     */
    public static final int RESOURCE_TYPE_IP_ADDRESS = 2;
}
