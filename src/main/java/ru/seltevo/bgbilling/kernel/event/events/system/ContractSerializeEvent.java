package ru.seltevo.bgbilling.kernel.event.events.system;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие сериализации договора.
 */
public class ContractSerializeEvent extends LocalEvent {

    /**
     * Listeners append their data into this element, so all of them write into the same shared DOM
     * node.
     */
    private Element tables;

    /**
     * Создает описатель события сериализации договора.
     * 
     * @param userId идентификатор пользователя
     * @param cid номер сериализуемого договора
     * @param tables XML-фрагмент, куда производится сериализация
     */
    public ContractSerializeEvent(int userId, int cid, Element tables) {
        // Module id 0 makes this event not bound to any particular module.
        super(0, cid, userId);
        this.tables = tables;
    }

    /**
     * XML-фрагмент, куда производится сериализация.
     */
    public Element getTables() {
        return tables;
    }
}
