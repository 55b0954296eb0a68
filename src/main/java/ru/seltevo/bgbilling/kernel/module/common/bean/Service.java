/*
 * A service entry: id and title from IdTitle, the owning module id, a using flag and a unit
 * number. DirectoryItem ties it to ServiceModifiedEvent for change notices and to ServiceService
 * for access.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.module.common.event.ServiceModifiedEvent;
import ru.seltevo.bgbilling.kernel.module.common.service.ServiceService;
import ru.seltevo.common.model.IdTitle;

@DirectoryItem(eventClass = ServiceModifiedEvent.class, serviceClass = ServiceService.class)
public class Service extends IdTitle {
    private int moduleId;
    private boolean using;
    private int unit;

    public Service() {
    }

    /**
     * XmlAttribute on the getters makes JAXB write these properties as XML attributes rather than
     * child elements.
     */
    @XmlAttribute
    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    @XmlAttribute
    public boolean isUsing() {
        return using;
    }

    public void setUsing(boolean using) {
        this.using = using;
    }

    @XmlAttribute
    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }
}
