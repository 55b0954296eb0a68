package ru.seltevo.bgbilling.server.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Репозитарий методов, работающих с сервлетами и результатами их работы.
 */
public class ServletUtils
{
    /**
     * Возвращает IP адрес клиентского приложения на основании данных из заголовка.
     * Параметр, содержащий имя заголовка, следует указать в конфигурационном файле.
     * В случае отсутствия параметра в конфигурационном файле или отсутствии в заголовке
     * информации об IP адресе, необходимо вернуть тот адрес, с которого пришел запрос.
     *
     * @param request запрос
     * @param setup настроечный файл
     * @return строку с IP адресом клиентского приложения
     */
    public static String getIpFromHeader( HttpServletRequest request, Setup setup )
    {
        // With no "header.name.remote.addr" setting the header is never consulted.
        String headerNameRemoteAddr = setup.get( "header.name.remote.addr", null );
        return getIpFromHeader(request, headerNameRemoteAddr);
    }
    
    public static String getIpFromHeader( HttpServletRequest request, String headerNameRemoteAddr )
    {
        String remoteAddr = null;
        if( headerNameRemoteAddr != null )
        {
            remoteAddr = request.getHeader( headerNameRemoteAddr );
        }        

        // If the header is not set or absent from the request, the socket peer address is used; a
        // present header value is returned as sent.
        if( remoteAddr == null )
        {
            remoteAddr = request.getRemoteAddr();
        }

        return remoteAddr;
    }
}
