package ru.seltevo.bgbilling.kernel.dynamic.server.event;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

/**
 * Событие обновления динамических классов (рассылается всем после успешной компиляции),
 * получатели сбрасывают кэш загруженных классов.
 */
@XmlRootElement
public class ScriptUpdatedEvent extends Event {
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(ScriptUpdatedEvent.class);

    /**
     * Имена перекомпилированных классов.
     */
    private List<String> classNames;

    /**
     * No-argument constructor for XML binding. It starts with an empty list, so instances built
     * this way never return a null list.
     */
    protected ScriptUpdatedEvent() {
        classNames = new ArrayList<String>();
    }

    /**
     * Not bound to any module or contract.
     * @param classNames имена перекомпилированных классов
     */
    public ScriptUpdatedEvent(List<String> classNames) {
        super(0, CONTRACT_GLOBAL, -1);
        // The list is stored as given, not copied. A null argument makes getClassNames return
        // null.
        this.classNames = classNames;
    }

    public List<String> getClassNames() {
        return classNames;
    }
}
