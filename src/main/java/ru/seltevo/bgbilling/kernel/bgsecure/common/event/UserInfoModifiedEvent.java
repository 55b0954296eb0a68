/*
 * Event that carries the old and new UserInfo of a changed user. It is a JAXB root element, and
 * UserInfo is registered with JAXB so that both versions can be bound to XML.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.event;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;

@XmlRootElement
@XmlSeeAlso(UserInfo.class)
public class UserInfoModifiedEvent
 extends DirectoryItemModifiedEvent<UserInfo>
{
    /**
     * JAXB needs this no-argument constructor to create the event when unmarshalling.
     */
    public UserInfoModifiedEvent()
    {
    }

    public UserInfoModifiedEvent( int moduleId, int userId, UserInfo oldItem, UserInfo newItem )
    {
        // Module id, user id and both versions go to the parent event unchanged.
        super( moduleId, userId, oldItem, newItem );
    }
}
