/*
 * Base event carrying a directory item's state before and after a change, raised for a module
 * under the global contract marker. The protected no-argument constructor leaves both items null
 * and is meant for subclasses.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.common.SerialUtils;

public abstract class DirectoryItemModifiedEvent<I> extends Event {
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID(DirectoryItemModifiedEvent.class);

    protected final I oldItem;
    
    protected final I newItem;
    
    protected DirectoryItemModifiedEvent() {
        oldItem = null;
        newItem = null;
    }

    public DirectoryItemModifiedEvent(int moduleId, int userId, I oldItem, I newItem) {
        super(moduleId, CONTRACT_GLOBAL, userId);
        this.oldItem = oldItem;
        this.newItem = newItem;
    }
    
    public I getOldItem() {
        return oldItem;
    }
    
    public I getNewItem() {
        return newItem;
    }
}
