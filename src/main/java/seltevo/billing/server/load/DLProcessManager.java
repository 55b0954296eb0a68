package seltevo.billing.server.load;

import seltevo.billing.server.DataLoader;
import seltevo.billing.server.util.manager.ProcessManager;

import ru.seltevo.common.Utils;

public class DLProcessManager
    extends ProcessManager
{
    private DataLoader dataLoader = null;

    /**
     * Конструктор класса <br>
     * 
     * @param dl - загрузчик данных <br>
     * @param port - порт для прослушивания <br>
     */
    public DLProcessManager( DataLoader dl, int port )
    {
        dataLoader = dl;
        this.port = port;

        System.out.println( "Starting DLProcessManager on " + port );
        start();
    }

    /**
     * Обработка управляющей команды <br>
     * 
     * @param command - имя команды <br>
     * @return возвратить результат <br>
     */
    protected String executeCommand( String command )
    {
        // Anything not matched below returns this text unchanged.
        String result = "DLProcessManager => Unknown command : " + command;

        if( command.equals( "stop" ) ) {
            // остановка загрузчика
            dataLoader.stopLoader();
            result = "ok";

            try {
                s.close();
            }
            catch( Exception e ) {
            }
            run = false;

        }
        else if( command.equals( "status" ) ) {
            // статус загрузчика
            result = dataLoader.getStatus();

        }
        else if( command.startsWith( "load" ) ) {
            // добавить задание на обработку
            result = dataLoader.addLoad( command );

        }
        else if( command.equals( "sysvar" ) ) {
            // системные переменные
            result = Utils.getSystemVariables();

        }
        else if( command.equals( "javavar" ) ) {
            // свойства java
            result = Utils.getJavaProperties();
        }
        return result;
    }
}
