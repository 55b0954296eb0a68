/*
 * Module-wide event saying that the directory of a given IdTitle class changed, without naming the
 * item. The protected no-argument constructor leaves the class null and lets JAXB create
 * instances.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.model.IdTitle;

@XmlRootElement
public final class DirectoryModifiedEvent extends Event {
    
    public final Class<? extends IdTitle> directoryClass;

    protected DirectoryModifiedEvent() {
        directoryClass = null;
    }

    public DirectoryModifiedEvent(int mid, Class<? extends IdTitle> directoryClass, int userId) {
        super(mid, CONTRACT_GLOBAL, userId);
        this.directoryClass = directoryClass;
    }

    public Class<? extends IdTitle> getDirectoryClass() {
        return directoryClass;
    }
}
