/*
 * Command-line entry point driven by the admin.port system property. With one argument, it starts
 * the application named by that argument together with a command port listener on that port. With
 * more arguments, it sends the rest as a command to an instance on the local host at that port.
 */
package ru.seltevo.bgbilling.server.run;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.naming.NamingException;
import javax.script.ScriptException;
import javax.xml.xpath.XPathExpressionException;

import ru.seltevo.bgbilling.kernel.application.server.CommandPortListener;

public class Application {
    public static void main(String args[]) throws FileNotFoundException, XPathExpressionException,
            IllegalArgumentException, ScriptException, InstantiationException, IllegalAccessException,
            InvocationTargetException, NamingException {
        // Exit codes: -1 for no arguments or any later failure, -2 for a missing or non-positive
        // port.
        if (0 == args.length) {
            System.err.println("Error: null arguments. Exit...");
            System.exit(-1);
        }
        // Читает порт из параметра среды "admin.port".
        int adminPort = -1;
        try {
            // When the property is absent, parseInt receives null and throws. The empty catch
            // keeps -1, so the check below exits.
            adminPort = Integer.parseInt(System.getProperty("admin.port"));
        } catch (Exception e) {
        }
        if (0 >= adminPort) {
            System.err.println("Error: incorrect admin.port. Exit...");
            System.exit(-2);
        }

        try {
            final String command = args[0];

            if (args.length > 1) {
                // это команда
                final String host = "127.0.0.1";
                // Example: arguments "app" and "status" send only "status"; the first argument is
                // not sent.
                String arguments[] = Arrays.copyOfRange(args, 1, args.length);
                CommandPortListener.sendCommand(host, adminPort, arguments);
            } else {
                // это запуск
                CommandPortListener commandPortListener = new CommandPortListener(null, adminPort);
                // Запуск данного приложения!
                new ru.seltevo.bgbilling.kernel.application.server.Application(command, commandPortListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
