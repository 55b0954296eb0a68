package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * The address directory's Street under the name AddressDirectoryManager and its callers use.
 */
public class AddressStreet
    extends Street
{
}
