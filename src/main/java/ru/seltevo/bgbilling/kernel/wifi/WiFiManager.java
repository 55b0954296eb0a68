/*
 * Tracks captive-portal clients by IP address and serves the agent's UDP port. Each incoming
 * datagram is handed to a WiFiThread on a fixed pool of 10 threads, together with the shared
 * socket and the RADIUS secret. The concurrent ipHash is the shared session table: WiFiThreads,
 * the portal and WiFiChecker read it. The add and kill methods update it in step with the RADIUS
 * start and stop packets and the firewall stop script. init must run before start(), because run()
 * uses the socket and pool that init creates.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.kernel.wifi.util.RadiusUtil;
import ru.seltevo.bgbilling.kernel.wifi.util.ScriptUtil;

public class WiFiManager extends Thread {
    private static Logger log = Logger.getLogger(WiFiManager.class);

    private DatagramSocket socket = null;
    private ThreadPoolExecutor pool;
    /**
     * Keyed by the integer form of the client IP; concurrent because the UDP workers, the checker
     * thread and the portal use it at once.
     */
    private Map<Integer, IpInfo> ipHash = new ConcurrentHashMap<Integer, IpInfo>();
    private RadiusUtil radiusUtil = null;
    private ScriptUtil scriptUtil = null;
    /**
     * Defaults are 60,000 ms for radiusLiveTime and 2,400,000 ms (40 min) for clientLiveTime;
     * isIpAlive picks one, and updateLiveInfo expires clients against clientLiveTime.
     */
    private long radiusLiveTime;
    private long clientLiveTime;
    private String secret = null;
    private GlobalConfig cfg = null;

    public void init(int port) {
        cfg = GlobalConfig.getGlobalConfig();
        try {
            socket = new DatagramSocket(port);
            pool = new ThreadPoolExecutor(10, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            radiusUtil = new RadiusUtil();
            scriptUtil = new ScriptUtil();
            scriptUtil.runInitScript();

            final SetupData setup = GlobalConfig.getGlobalConfig().getSetup();
            radiusLiveTime = setup.getLong("wifi.agent.radius.live.time", 60000L);
            clientLiveTime = setup.getLong("wifi.agent.client.live.time", 2400000L);
            // The configured secret bytes are decoded as ISO-8859-1, which maps each byte to
            // exactly one char.
            secret = new String(cfg.getSecret(), "ISO-8859-1");
        } catch (Exception e) {
            log.error("", e);
            e.printStackTrace();
            // A failure here, such as the port already being in use, ends the whole agent.
            System.exit(1);
        }

    }

    @Override
    public void run() {
        while (true) {
            try {
                // A new buffer per datagram is needed because the whole 4096-byte array is handed
                // to a worker that runs later; reusing one buffer would let the next receive
                // overwrite it.
                byte[] buf = new byte[4096];
                DatagramPacket inPacket = new DatagramPacket(buf, buf.length);
                socket.receive(inPacket);

                log.info("manager: packet recieved");
                WiFiThread thread = new WiFiThread(this);
                thread.init(inPacket.getAddress().getHostAddress(), inPacket.getPort(), inPacket.getData(), socket, secret);
                // Polls every 200 ms while all 10 pool threads are busy, so datagrams wait in the
                // socket rather than in the pool's unbounded queue.
                while (pool.getMaximumPoolSize() == pool.getActiveCount()) {
                    Thread.sleep(200);
                    log.warn("Wating for free Thread..");
                }
                pool.execute(thread);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Returns true only if the IP is known, has a date, and was seen less than the limit ago. With
     * checkRadius true the limit is 60,000 ms, so 45,000 ms elapsed is alive and 70,000 ms is not.
     */
    public boolean isIpAlive(int ip, boolean checkRadius) {
        boolean result = false;
        IpInfo info = null;
        info = ipHash.get(ip);
        if (info == null) {
            return result;
        }
        Long date = info.getDate();
        Date currDate = new Date();
        log.info("alive check...");
        long limit = checkRadius ? radiusLiveTime : clientLiveTime;
        if (date != null) {
            log.info("alive: " + (currDate.getTime() - date) + ";limit=" + limit + ";checkRadius=" + checkRadius);
        }
        if (date != null && (currDate.getTime() - date) < limit) {
            result = true;
            log.info("alive - ok");
        }
        log.info("alive: " + result);
        return result;
    }

    /**
     * Runs in three passes. First, only probes with a positive count refresh the stored client's
     * date. Then every client idle longer than clientLiveTime is killed; for example, last seen
     * 2,460,000 ms ago exceeds 2,400,000. Last, with clear-chain on, the stop script runs for
     * every counted IP that has no session, including IPs just killed in the second pass.
     */
    public void updateLiveInfo(Map<IpInfo, Long> updateMap) {
        for (Map.Entry<IpInfo, Long> entry : updateMap.entrySet()) {
            final IpInfo newInfo = entry.getKey();
            final long count = entry.getValue();
            if (count > 0) {
                final IpInfo info = ipHash.get(newInfo.getIp());
                if (info != null) {
                    info.setDate(newInfo.getDate());
                }
            }
        }

        final long currentDate = new Date().getTime();
        // Calling kill while iterating is allowed because ConcurrentHashMap iterators tolerate
        // concurrent removal.
        for (Map.Entry<Integer, IpInfo> entry : ipHash.entrySet()) {
            if (((currentDate - entry.getValue().getDate() > clientLiveTime))) {
                kill(entry.getValue().getIp());
            }
        }

        if (cfg.isClearChain()) {
            for (Map.Entry<IpInfo, Long> entry : updateMap.entrySet()) {
                final IpInfo newInfo = entry.getKey();
                final IpInfo info = ipHash.get(newInfo.getIp());
                if (info == null) {
                    log.debug(" deleting unknown ip from iptables:");
                    scriptUtil.runStopScript(WiFiUtil.getIp(newInfo.getIp()));
                }
            }
        }
    }

    public Map<Integer, IpInfo> getIpHash() {
        return ipHash;
    }

    public RadiusUtil getRadiusUtil() {
        return radiusUtil;
    }

    public void setRadiusUtil(RadiusUtil radiusUtil) {
        this.radiusUtil = radiusUtil;
    }

    /**
     * An unknown IP is only logged. Otherwise the entry is removed before the stop script and the
     * RADIUS stop packet, which use the login, session id and start time saved from it.
     */
    public void kill(int ip) {
        String ipStr = WiFiUtil.getIp(ip);
        long startTime = 0;
        IpInfo info = ipHash.get(ip);
        if (ipHash.get(ip) == null) {
            log.info("trying to kill " + ipStr + "- it doesn't exists!!!");
            return;
        } else {
            startTime = ipHash.get(ip).getStartDate();
        }
        ipHash.remove(ip);
        log.debug("delete permission: " + ipStr);
        scriptUtil.runStopScript(ipStr);
        radiusUtil.sendStopPacket(info.getLogin(), ipStr, startTime, info.getAcctSessionId());
    }

    /**
     * Replaces any existing entry for the same IP without sending a stop for it, then sends the
     * RADIUS start packet.
     */
    public void add(final IpInfo info) {
        ipHash.put(info.getIp(), info);
        String ipStr = WiFiUtil.getIp(info.getIp());
        radiusUtil.sendStartPacket(info.getLogin(), ipStr, info.getAcctSessionId());
    }

    /**
     * Kills every current session, each with its stop script and RADIUS stop packet.
     */
    public void halt() {
        for (Map.Entry<Integer, IpInfo> entry : ipHash.entrySet()) {
            kill(entry.getValue().getIp());
        }
    }

    public IpInfo getInfo(int ip) {
        return ipHash.get(ip);
    }

    public ScriptUtil getScriptUtil() {
        return scriptUtil;
    }

}
