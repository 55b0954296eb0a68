/*
 * Carries the move of one object from contract cid to contract cidTo, made by userId. The module
 * id passed to the base event is always 0.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.LocalEvent;

/**
 * Событие переноса объектов между договорами
 */
public class ObjectMoveEvent extends LocalEvent {
    private int objectId;
    private int toContractId;

    public ObjectMoveEvent(int userId, int cid, int objectId, int cidTo) {
        super(0, cid, userId);
        this.objectId = objectId;
        this.toContractId = cidTo;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getToContractId() {
        return toContractId;
    }
}
