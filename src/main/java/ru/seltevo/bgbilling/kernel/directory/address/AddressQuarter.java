package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

/**
 * The address directory's Quarter under the name AddressDirectoryManager and its callers use.
 */
public class AddressQuarter
    extends Quarter
{
}
