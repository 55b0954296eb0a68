package ru.seltevo.bgbilling.kernel.event.events.system;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Системное событие изменения лимита договора.
 */
@XmlRootElement
public class SystemLimitChangedEvent extends Event {

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(SystemLimitChangedEvent.class);

    /**
     * The limit is written to XML as an attribute.
     */
    @XmlAttribute
    private BigDecimal newLimit;

    /**
     * For internal use only (JAXB).
     */
    @SuppressWarnings("unused")
    protected SystemLimitChangedEvent() {}

    /**
     * Создает описатель события.
     *
     * @param cid
     *            договор, изменение в котором было зафиксировано
     * @param newLimit
     *            новый лимит договора
     */
    public SystemLimitChangedEvent(int cid, BigDecimal newLimit) {
        // Module and user are both 0, since the change is raised by the system and not by a user
        // or module.
        super(0, cid, 0);
        this.newLimit = newLimit;
    }

    public BigDecimal getNewLimit() {
        return newLimit;
    }
}
