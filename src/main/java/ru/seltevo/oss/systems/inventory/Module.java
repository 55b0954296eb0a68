package ru.seltevo.oss.systems.inventory;

import seltevo.billing.server.ModuleBase;

/**
 * Server part of the inventory module.
 */
public class Module
    extends ModuleBase
{
    @Override
    public String[] getServerPackages()
    {
        // Returns null, not an empty array.
        return null;
    }
}
