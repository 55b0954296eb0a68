/*
 * Declares a web-service operation returning log entries selected by a filter string with
 * positional parameters.
 */
package ru.seltevo.common.model;

import java.util.List;

import javax.jws.WebMethod;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Интерфейс для поддержки операций логирования.
 */
public interface LoggableService
{
    @WebMethod
    List<LogEntry> logList( String filter, Object... params )
        throws BGException;
}
