/*
 * Contract for Java event handlers: onEvent gets a typed event, the setup and database
 * connections, and may throw any exception.
 */
package ru.seltevo.bgbilling.kernel.script.server.dev;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

public interface EventScript<E extends Event> {

    void onEvent(E event, Setup setup, ConnectionSet connectionSet) throws Exception;
}
