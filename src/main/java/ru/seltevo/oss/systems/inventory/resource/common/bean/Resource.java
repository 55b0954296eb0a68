package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * Marker interface with no members.
 */
public interface Resource
{
}
