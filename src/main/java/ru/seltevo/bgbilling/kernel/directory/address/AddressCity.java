package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.oss.kernel.directories.address.common.bean.City;

/**
 * The address directory's City under the name AddressDirectoryManager and its callers use.
 */
public class AddressCity
    extends City
{
}
