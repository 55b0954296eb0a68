/*
 * Lets Area, Quarter and Street be handled alike by their city id.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

public interface CityItem
{
    int getCityId();
    
    void setCityId( int cityId );
}
