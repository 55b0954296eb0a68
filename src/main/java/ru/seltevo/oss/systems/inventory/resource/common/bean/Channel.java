/*
 * Empty marker class that makes a channel a Resource without adding any state.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

public class Channel
    implements Resource
{
}
