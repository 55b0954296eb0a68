package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * The address directory's House under the name AddressDirectoryManager and its callers use.
 */
public class AddressHouse
    extends House
{
}
