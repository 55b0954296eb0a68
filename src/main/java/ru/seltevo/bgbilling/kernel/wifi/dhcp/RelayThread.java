/*
 * Handles one received DHCP datagram, parsed into DHCPPacket. Message types 2, 5 and 6 are the
 * standard OFFER, ACK and NAK server replies; any other type is treated as a client message.
 * Client messages get a hop check and a relay address, then go to every configured server. A
 * server reply is accepted only if it comes from a configured server host. OFFER and ACK replies
 * install an ARP entry and register the lease with DHCPChecker before the reply is sent to client
 * port 68.
 */
package ru.seltevo.bgbilling.kernel.wifi.dhcp;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ext.dhcp.DHCPPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.kernel.wifi.util.ARPUtil;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public class RelayThread extends Thread {
	private byte[] data = null;
	private DatagramSocket socket = null;
	private static Logger log = Logger.getLogger(RelayThread.class);
	private byte[] agentHost = null;
	private DHCPChecker checker = null;
	private InetAddress sender = null;

	private List<Pair<String, Integer>> hostPorts = new ArrayList<Pair<String, Integer>>();

	/**
	 * This is the only overload that sets the sender. Without it, isFromServer returns false and
	 * every server reply is dropped.
	 */
	public void init(byte[] data, DatagramSocket socket, String agentHost, DHCPChecker checker, List<Pair<String, Integer>> hostPorts,
			InetAddress sender) {
		init(data, socket, agentHost, checker, hostPorts);
		this.sender = sender;
	}

	public void init(byte[] data, DatagramSocket socket, String agentHost, DHCPChecker checker, List<Pair<String, Integer>> hostPorts) {
		this.data = data;
		this.socket = socket;
		// The agent host string becomes the 4 bytes written into giaddr.
		this.agentHost = Utils.convertIntToBytes(WiFiUtil.getIp(agentHost));
		this.checker = checker;
		// The list is kept by reference, so every relay thread reads the listener's single list.
		this.hostPorts = hostPorts;
	}

	@Override
	public void run() {

		log.info("relay agent :  starting RelayThread.... ");

		ByteBuffer bb = ByteBuffer.wrap(data);
		log.debug("relay agent :  byte buffer recieved... ");
		DHCPPacket packet = DHCPPacket.getDHCPPacket(bb);
		log.debug("relay agent :  DHCP packet parsed... ");

		try {
			// получаем тип собщения
			byte messageType = packet.messageType;
			log.debug("relay agent : messageType = " + packet.getMessageTypeString());

			// 2, 5, 6 - ответы сервера
			if (messageType != 2 && messageType != 5 && messageType != 6) {
				// пакет от клиента - OK , перенаправляем
				log.debug("relay agent : recieved client request..Forwarding it to server ");
				// A packet arriving with hops 16 is forwarded with 17. One arriving with 17 is
				// dropped silently.
				if (packet.hops > 16) {
					// do nothing
					return;
				} else {
					packet.hops++;
				}
				log.debug("relay agent : hops checked ");

				IPUtils.convertLongIpToString(
						Utils.unsignedIntToLong(Utils.convertBytesToInt(packet.giaddr)));
				// giaddr tells servers where to send their reply. It is set only when no relay has
				// filled it, so the first relay's address is kept.
				if (!packet.isFromRelayAgent()) {
					log.debug("relay agent : agentHost ="
							+ IPUtils.convertLongIpToString(Utils.unsignedIntToLong(Utils.convertBytesToInt(agentHost))));
					packet.giaddr = new byte[4];
					System.arraycopy(agentHost, 0, packet.giaddr, 0, 4);
					log.debug("relay agent : setting giaddr ="
							+ IPUtils.convertLongIpToString(Utils.unsignedIntToLong(Utils.convertBytesToInt(packet.giaddr))));
				} else {
					log.debug("request from other relay agent(giaddr already exists");
				}

				// отсылаем всем серверам
				for (Pair<String, Integer> pair : hostPorts) {
					// The same modified packet is serialized once per server, so every server sees
					// identical hops and giaddr.
					this.sendPacket(packet, pair.getFirst(), pair.getSecond());
				}
			} else {
				// Replies from unlisted hosts are dropped before they can add ARP entries or
				// leases.
				if (!isFromServer()) {
					log.warn("relay agent : server answer from unknown host " + sender + " ignored");
					return;
				}
				// пакет от сервера - OK , перенаправляем
				log.debug("relay agent : recieved server answer..Sending it to client");
				// NAK (6) is relayed to the client but records nothing.
				if (messageType == 2 || messageType == 5) {
					// извлекаем из пакета макадрес
					String mac = ARPUtil.getMAC(packet.chaddr, packet.hlen);
					log.debug("relay agent :  mac = " + mac);

					// извлекаем из пакета айпи
					String ip = WiFiUtil.getIp(packet.yiaddr);
					log.debug("relay agent :  ip = " + ip);

					// извлекаем из пакета сроки аренды
					DHCPPacket.DHCPOption option = packet.getOption((byte) 0x33);
					if (option == null) {
						log.error("relay agent : can't find lease time option!!! ");
					}
					log.debug("relay agent :  option code =  " + option.code);

					// Option 0x33 is the standard lease time option. Its value, in seconds, is the
					// lease length given to addEntry.
					int leaseTime = WiFiUtil.byteToInt(option.value);

					// добавляем найденный адрес в ARP таблицу...
					ARPUtil.addRecord(ip, mac);

					// The checker later deletes this ARP record once the lease has expired.
					checker.addEntry(ip, mac, leaseTime);
				}

				// A negative flags value is taken as the broadcast bit being set. The reply is
				// then broadcast; otherwise it is unicast to the offered address yiaddr.
				if (packet.flags < 0) {
					// бродкаст 
					log.debug("sending brodcast ");
					this.sendPacket(packet, "255.255.255.255", RelayAgent.CLIENT_PORT);
				} else {
					// прямой ответ					
					log.debug("sending direct ");
					this.sendPacket(packet, WiFiUtil.getIp(packet.yiaddr), RelayAgent.CLIENT_PORT);
				}
			}
			log.debug("relay agent : RelayThread - OK ");
		} catch (Exception e) {
			e.printStackTrace();
			log.error("", e);
		}
	}

	private boolean isFromServer() {
		// A packet with no known source cannot be matched, so it is not treated as coming from a
		// server.
		if (sender == null) {
			return false;
		}
		for (Pair<String, Integer> pair : hostPorts) {
			try {
				// Each configured host is resolved by name and compared by address. Hosts that
				// fail to resolve are skipped, not treated as a match.
				if (sender.equals(InetAddress.getByName(pair.getFirst()))) {
					return true;
				}
			} catch (IOException e) {
				log.debug("relay agent : can't resolve server host " + pair.getFirst());
			}
		}
		return false;
	}

	private final void sendPacket(DHCPPacket packet, String host, int port) throws IOException {
		// Serializes the packet's current fields, so hops and giaddr changes made in run are
		// included.
		byte[] data = packet.serialize();
		InetAddress inetAddr = InetAddress.getByName(host);
		DatagramPacket dataPacket = new DatagramPacket(data, data.length, inetAddr, port);
		log.debug("sending packet to host=" + host + ";port=" + port);
		log.debug("inetAddr=" + inetAddr);
		log.debug("inetAddr.getHostAddress=" + inetAddr.getHostAddress());
		log.debug("inetAddr.getHostName=" + inetAddr.getHostName());
		log.debug("inetAddr.getAddress=" + inetAddr.getAddress());
		// The send goes out through the listener's shared socket, so its source port is the port
		// that listener is bound to.
		socket.send(dataPacket);
		log.debug("relay agent : sending packet - OK ");

	}
}
