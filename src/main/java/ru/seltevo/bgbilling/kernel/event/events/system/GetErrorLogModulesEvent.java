/*
 * Collects the modules that are candidates for error-log checking. Each module calls addListener
 * once. Every time this event is processed, each registered listener appends its module to the
 * event's list, and the requester then reads the result through getModulesList.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Событие заполнения списка модулей-кандидатов проверки лога ошибок
 */
public class GetErrorLogModulesEvent extends LocalEvent {

    private List<BGModule> modules = new ArrayList<BGModule>();

    public List<BGModule> getModulesList() {
        return modules;
    }

    /**
     * Registering the same module twice adds two listeners, so that module would appear twice in
     * the list for each event.
     */
    public static final void addListener(final BGModule module) throws BGException {
        EventProcessor.getInstance().addListener(new EventListener<GetErrorLogModulesEvent>() {
            @Override
            public void notify(GetErrorLogModulesEvent e, EventListenerContext ctx)
                    throws BGException {
                e.getModulesList().add(module);
            }
        }, GetErrorLogModulesEvent.class);
    }
}
