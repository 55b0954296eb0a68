/*
 * Background thread that runs forever, once every 60 seconds. It reads per-IP traffic counters
 * from the manager's ScriptUtil, uses them to refresh or expire the manager's client sessions,
 * and, when enabled, sends RADIUS interim updates for every known client. The manager must be set
 * through init before the thread starts.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.common.model.Pair;

public class WiFiChecker extends Thread {
    private WiFiManager manager = null;
    private static Logger log = Logger.getLogger(WiFiChecker.class);

    public void init(WiFiManager ma) {
        manager = ma;
    }

    @Override
    public void run() {
        final GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        // An exception in a cycle is logged and followed by the same 60 s pause. An interrupt
        // during the normal sleep is caught as an ordinary exception, so only an interrupt during
        // the pause after an error ends the thread.
        while (true) {
            try {
                final Map<String, Pair<Long, Long>> ipCountMap = manager.getScriptUtil().getIpCountInfo();
                checkAndUpdateLiving(ipCountMap);
                if (cfg.isSendRadiusUpdates()) {
                    sendUpdateInfo(ipCountMap);
                }
                Thread.sleep(60000);
            } catch (Exception e) {
                log.error("", e);
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {
                    log.error("", e);
                    throw new RuntimeException("Thread was interrupted!");
                }
            }
        }
    }

    /**
     * Iterates the manager's live client map, not the counter map, so every known client gets an
     * update packet; a client with no counter entry is reported with in = 0 and out = 0. One
     * failing send aborts the rest of that cycle.
     */
    private void sendUpdateInfo(Map<String, Pair<Long, Long>> ipCountMap) {
        try {
            final Map<Integer, IpInfo> clients = manager.getIpHash();
            for (Map.Entry<Integer, IpInfo> entry : clients.entrySet()) {
                final int ip = entry.getKey();
                final IpInfo ipInfo = entry.getValue();
                final String strIp = WiFiUtil.getIp(ip);
                final Pair<Long, Long> pair = ipCountMap.get(strIp);
                long in = 0;
                long out = 0;
                if (pair != null) {
                    in = pair.getFirst();
                    out = pair.getSecond();
                }
                manager.getRadiusUtil().sendUpdatePacket(ipInfo.getLogin(), strIp, in, out, ipInfo.getAcctSessionId(), ipInfo.getStartDate());
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Builds probe IpInfo keys that carry only the IP and the current time, each paired with the
     * larger of the two counters. For example, a counter pair of (500, 0) gives 500 and refreshes
     * the client, while (0, 0) gives 0 and lets it age toward expiry.
     */
    private void checkAndUpdateLiving(Map<String, Pair<Long, Long>> ipCountMap) {
        try {
            Date currentDate = new Date();
            final Map<IpInfo, Long> updateMap = new HashMap<>();
            for (Map.Entry<String, Pair<Long, Long>> entry : ipCountMap.entrySet()) {
                final String ip = entry.getKey();
                final Pair<Long, Long> pair = entry.getValue();
                log.debug("ip = " + ip);
                final int intIp = WiFiUtil.getIp(ip);
                final IpInfo ipInfo = new IpInfo(intIp, currentDate.getTime(), null, null);
                updateMap.put(ipInfo, Math.max(pair.getFirst(), pair.getSecond()));
            }
            manager.updateLiveInfo(updateMap);
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
