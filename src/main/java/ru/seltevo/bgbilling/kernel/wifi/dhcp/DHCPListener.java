/*
 * Receives UDP datagrams on one port and hands each one to a RelayThread on a thread pool. init
 * must run before start. It binds the socket, sizes the pool from dhcp.minThreadCount and
 * dhcp.maxThreadCount, and reads the agent host. It also builds the upstream server list from
 * dhcp.servers.N.host/port keys, or from dhcp.server.host/port when none are given. If binding
 * fails, the socket stays null and run exits at once. Every RelayThread shares this socket, the
 * checker and the hostPorts list.
 */
package ru.seltevo.bgbilling.kernel.wifi.dhcp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.SetupData;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public class DHCPListener extends Thread {
  private static Logger log = Logger.getLogger(DHCPListener.class);

  private DatagramSocket socket = null;
  private ThreadPoolExecutor pool;
  private String agentHost = null;
  private DHCPChecker checker = null;
  /**
   * The list is 1-based by configuration index: dhcp.servers.1.* lands at position 0.
   */
  private List<Pair<String, Integer>> hostPorts = new ArrayList<Pair<String, Integer>>();

  public void init(int agentPort, DHCPChecker checker) {
    SetupData setup = GlobalConfig.getGlobalConfig().getSetup();

    try {
      this.socket = new DatagramSocket(agentPort);

      int minCount = setup.getInt("dhcp.minThreadCount", 10);
      int maxCount = setup.getInt("dhcp.maxThreadCount", 10);
      pool = new ThreadPoolExecutor(minCount, maxCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

      agentHost = setup.get("dhcp.agent.host", null);

      ParameterMap values = setup.sub("dhcp.servers.");
      for (Map.Entry<String, String> value : values.entrySet()) {
        String longKey = value.getKey();
        // A key such as "2.host" gives index 2 and suffix "host".
        String key = longKey.substring(0, longKey.indexOf("."));
        Integer idx = Integer.valueOf(key);
        // The list is padded with empty pairs so indices can arrive in any order. For example, if
        // "3.port" comes first, three pairs are created and it fills the third.
        if (hostPorts.size() < idx) {
          for (int i = hostPorts.size(); i < idx; i++) {
            Pair<String, Integer> pair = new Pair<String, Integer>();
            hostPorts.add(pair);
          }
        }
        Pair<String, Integer> pair = hostPorts.get(idx - 1);

        String suffix = longKey.substring(longKey.indexOf(".") + 1);
        if (suffix.equals("host")) {
          pair.setFirst(value.getValue());
        } else if (suffix.equals("port")) {
          // Utils.parseInt is called with 67, the standard DHCP server port, as its fallback
          // argument.
          pair.setSecond(Utils.parseInt(value.getValue(), 67));
        }
      }
      // With no numbered servers configured, a single pair is built from dhcp.server.host and
      // dhcp.server.port.
      if (hostPorts.size() == 0) {
        Pair<String, Integer> pair = new Pair<String, Integer>(
                setup.get("dhcp.server.host", null),
                setup.getInt("dhcp.server.port", 67));
        hostPorts.add(pair);
      }
      this.checker = checker;
    } catch (SocketException e) {
      log.error("", e);
    }
  }

  @Override
  public void run() {
    if (this.socket == null) {
      // init could not bind the port, so there is nothing to listen on.
      return;
    }
    while (true) {
      try {
        // A fresh buffer is needed per packet because the RelayThread keeps a reference to it and
        // runs later. A shared buffer would be overwritten by the next receive.
        byte[] buf = new byte[4096];

        DatagramPacket inPacket = new DatagramPacket(buf, buf.length);
        socket.receive(inPacket);
        log.info(" packet recieved");

        RelayThread thread = new RelayThread();
        thread.init(buf, socket, agentHost, checker, hostPorts, inPacket.getAddress());

        // The work queue is unbounded, so this 200 ms poll while every pool thread is busy is what
        // slows down intake.
        while (pool.getMaximumPoolSize() == pool.getActiveCount()) {
          Thread.sleep(200);
          log.warn("Relay agent : Wating for free Thread..");
        }
        pool.execute(thread);
      } catch (Exception e) {
        // Errors are printed and the loop keeps receiving.
        e.printStackTrace();
      }
    }
  }

}
