/*
 * Starts the DHCP relay. It creates one DHCPChecker, which restores saved leases, and starts a
 * listener on port 67. If dhcp.server.port is different, it starts a second listener on that port
 * sharing the same checker. It then starts the checker. run returns once the three threads are
 * started.
 */
package ru.seltevo.bgbilling.kernel.wifi.dhcp;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.SetupData;
import ru.seltevo.common.logging.NestedContext;

public class RelayAgent extends Thread {

   public static final String DHCP_LOG_NAME = "dhcp";

   private static Logger log = Logger.getLogger(RelayAgent.class);

   public static final int SERVER_PORT = 67;
   public static final int CLIENT_PORT = 68;

   @Override
   public void run() {
      NestedContext.push(DHCP_LOG_NAME);
      log.info("Starting DHCP Relay agent...");
      DHCPChecker checker = new DHCPChecker();

      DHCPListener listener = new DHCPListener();
      listener.init(SERVER_PORT, checker);
      listener.start();

      SetupData setup = GlobalConfig.getGlobalConfig().getSetup();
      int serverPort = setup.getInt("dhcp.server.port", 67);

      // With the default port there is one listener, which serves both client requests and server
      // replies.
      if (serverPort != SERVER_PORT) {
         listener = new DHCPListener();
         listener.init(serverPort, checker);
         listener.start();
      }

      checker.start();
      NestedContext.pop();
   }
}
