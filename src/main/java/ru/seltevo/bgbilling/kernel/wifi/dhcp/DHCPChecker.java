/*
 * Tracks when each DHCP lease handed out through the relay runs out and drops its ARP entry once
 * it has expired. Relay threads call addEntry with a lease time; it stores the expiry moment per
 * MAC and rewrites the whole map to the file "leaseInfo", which the constructor reads back. The
 * run loop polls the ARP table every 10 seconds. For a listed MAC whose expiry has passed, it
 * removes the map entry and deletes the ARP record for that IP. It then sweeps the map for expired
 * MACs no longer present in ARP. The map is shared by the relay threads and this thread.
 */
package ru.seltevo.bgbilling.kernel.wifi.dhcp;

import seltevo.billing.common.TimeUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.util.ARPUtil;

/**
 * Поток отслеживает ARP записи, у которых истекло время аренды.
 */
public class DHCPChecker extends Thread {
	private static Logger log = Logger.getLogger(DHCPChecker.class);
	/**
	 * Maps MAC to lease expiry in Unix seconds. A ConcurrentHashMap lets relay threads add entries
	 * while run iterates and removes from the same map.
	 */
	private Map<String, Integer> macHash = new ConcurrentHashMap<String, Integer>();
	ARPUtil arpUtil = new ARPUtil();
	/**
	 * таймаут для переноса времени, сек
	 */
	private static int TIME_DELTA = 0;

	public DHCPChecker() {
		// Leases are reloaded before the thread starts. A missing or malformed file leaves the map
		// empty.
		restoreData();
	}

	/**
	 * добавляет новую мак/айпи с переданным временем аренды.
	 * После чего начинаем следить, когда там время истечет
	 * 
	 * @param ip
	 * @param mac
	 * @param leaseTime
	 */
	public void addEntry(String ip, String mac, Integer leaseTime) {

		// Epoch seconds are cut to int. For example, now=1000 with leaseTime=3600 gives
		// until=4600.
		int now = (int) (new Date().getTime() / 1000);
		int until = now + leaseTime;
		// A second offer or ack for the same MAC overwrites the earlier expiry, so a renewal moves
		// the deadline forward.
		macHash.put(mac, until);
		log.debug(
				"DHCPChecker: added new ip=" + ip + ",mac = " + mac + ", leaseTime(sec)=" + leaseTime + " (until " + showTime(until) + ")");

		// The whole map is written again on every add. Removals made in run reach the file only at
		// the next add.
		saveData();

	}

	/**
	 * The file holds a count line, then for each entry a MAC line followed by an expiry line.
	 * Lines are read strictly in that order.
	 */
	private void restoreData() {
		macHash.clear();
		log.info("DHCPChecker: restoting lease info..");
		BufferedReader reader = null;

		try {
			FileInputStream stream = new FileInputStream("leaseInfo");
			reader = new BufferedReader(new InputStreamReader(stream));
			int count;
			byte[] buf = new byte[4];
			count = readInt(reader, buf);
			log.info("DHCPChecker: restored count =  " + count);
			int readCount = 0;

			while (readCount < count) {
				String mac = reader.readLine();
				int leaseTime = readInt(reader, buf);
				log.info("DHCPChecker: restored mac =  " + mac + ";leaseTime=" + leaseTime + " (until " + showTime(leaseTime) + ")");
				macHash.put(mac, leaseTime);
				readCount++;
			}
		} catch (Exception e) {
			log.info("DHCPChecker: restoring failed.");
			// Any failure, such as a missing file or a non-numeric line, empties the map so no
			// half-read state survives.
			macHash.clear();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void saveData() {
		log.info("DHCPChecker: saving lease info..");
		OutputStreamWriter writer = null;

		try {
			// Opening the file truncates it. The count line is written first, and the reader
			// depends on it to know how many pairs follow.
			FileOutputStream stream = new FileOutputStream("leaseInfo");
			writer = new OutputStreamWriter(stream);
			writer.write(Integer.valueOf(macHash.size()).toString() + "\n");
			for (Map.Entry<String, Integer> entry : macHash.entrySet()) {
				writer.write(entry.getKey() + "\n");
				writer.write(entry.getValue() + "\n");
				log.info("DHCPChecker: saving mac =  " + entry.getKey() + ";leaseTime(sec)=" + entry.getValue() + " (until "
						+ showTime(entry.getValue()) + ")");
			}
		} catch (Exception e) {
			log.info("DHCPChecker: saving failed");
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void run() {
		log.debug("DHCPChecker starting...");
		while (true) {
			try {
				Map<String, String> data = ARPUtil.getMACs();
				for (Map.Entry<String, String> entry : data.entrySet()) {
					String ip = entry.getKey();
					String mac = entry.getValue();
					Integer leaseTime = macHash.get(mac);
					long now = new Date().getTime() / 1000;
					// TIME_DELTA is 0, so an entry expires as soon as now passes its stored time.
					// For example, until=4600 and now=4601 removes the MAC and the ARP record for
					// that IP.
					if (leaseTime != null && now > (leaseTime + TIME_DELTA)) {
						log.debug("DHCPChecker: deleting record from arp and hash..");
						log.debug("DHCPChecker: now(sec)=" + now+ " (" + showTime(now) + ")");
						log.debug("DHCPChecker: leaseTime(sec)=" + leaseTime + " (until " + showTime(leaseTime) + ")");
						// время вышло..удаляем
						macHash.remove(mac);
						ARPUtil.deleteRecord(ip);
					}
				}
				/* Если данные не обновлялись какое-то время... (проблемы с обновлением ARP таблицы)
				   то произойдет следующее... все данные в нашей хеше становятся протухшими
				   (время истекло, но не удалилось т.к. данные не обновились)
				   Тогда начинаем чистить хеш
			     */
				for (Map.Entry<String, Integer> entry : macHash.entrySet()) {
					long now = new Date().getTime() / 1000;
					String mac = entry.getKey();
					Integer leaseTime = macHash.get(mac);

					if (leaseTime != null && now > (leaseTime + TIME_DELTA)) {
						// This handles MACs that have left the ARP table. Only the map entry goes,
						// since there is no IP to delete. Removing while iterating is allowed by
						// the ConcurrentHashMap iterator.
						macHash.remove(mac);
					}
				}
				Thread.sleep(10 * 1000);
			} catch (InterruptedException ex) {
				// The interrupt flag is restored and the method returns, which is the only way
				// this loop ends.
				Thread.currentThread().interrupt();
				return;
			} catch (Exception ex) {
				// Any other error is logged, and the loop waits the same 10 seconds before polling
				// again.
				log.error("", ex);
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private int readInt(BufferedReader reader, byte[] buf) throws IOException {
		// Parses a whole line as a decimal int. A non-numeric line, or null at end of file, throws
		// NumberFormatException, which restoreData catches.
		return Integer.valueOf(reader.readLine());
	}

	private String showTime(long seconds) {
		// Turns epoch seconds into readable local time, used only in log messages.
		return TimeUtils.format(new Date(seconds * 1000), "dd.MM.yyyy HH:mm:ss");
	}

}
