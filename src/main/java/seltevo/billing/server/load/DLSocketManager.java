/*
 * Command-line front end for the data loader's control port. The constructor sets the default port
 * 9033 and hands the arguments to SocketManager's executeCommand. getHelpMessage supplies the
 * usage text, and startApplication launches a DataLoader on the current port value.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.DataLoader;
import seltevo.billing.server.util.manager.SocketManager;

public class DLSocketManager
    extends SocketManager
{
    /**
     * Конструктор класса <br>
     */
    public DLSocketManager( String[] args )
    {
        // Set before executeCommand runs, so the default is already in place when the arguments
        // are processed.
        port = 9033;
        executeCommand( args );
    }

    /**
     * Формирование сообщения помощи <br>
     * 
     * @return сообщение помощи <br>
     */
    protected String getHelpMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "\nUsage: [-?|-help] [-h<host>] [-p<port>] -e<command>" );
        sb.append( "\nParametrs:" );
        sb.append( "\n\t -?|-help        show this help" );
        sb.append( "\n\t -e<command>   execution one of the following commands:" );
        sb.append( "\n\t\t start                           - starting the BGDataLoader" );
        sb.append( "\n\t\t stop                            - stopping the BGDataLoader" );
        sb.append( "\n\t\t status                          - current status of debug, load and process" );
        // The load argument joins date, hour and source id with dashes. In Example3 the last
        // field, 15, is the source id, and the field before it is the hour.
        sb.append( "\n\t\t load=yyyy-MM-dd-HH-<source_id>  - add task load" );
        sb.append( "\n\t\t sysvar                          - show system variables" );
        sb.append( "\n\t\t javavar                         - show java properties" );
        sb.append( "\n\t\t conpool                         - show connection pool trace, need option db.trace=1 in data.properties" );
        sb.append( "\n\nExample1: data_loader.sh -estart" );
        sb.append( "\nExample2: data_loader.sh -estop" );
        sb.append( "\nExample3: data_loader.sh -eload=2006-12-14-10-15 - add to load log for 15 source" );
        return sb.toString();
    }

    /**
     * Отпределяем как мы будем стартовать приложение <br>
     */
    protected void startApplication()
    {
        // The DataLoader is created with whatever the port field holds at this point.
        new DataLoader( port );
    }
}
