/*
 * Kinds of entity a DeviceManagerMethod applies to; the annotation defaults to DEVICE.
 */
package ru.seltevo.oss.systems.inventory.resource.server;

public enum DeviceManagerMethodType
{
    DEVICE, CONNECTION
}
