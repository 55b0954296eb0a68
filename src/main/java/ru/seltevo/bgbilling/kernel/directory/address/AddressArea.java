package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

/**
 * The address directory's Area under the name AddressDirectoryManager and its callers use.
 */
public class AddressArea
    extends Area
{
}
