/*
 * Answers DHCP requests that arrive through relay agents: the relay address (giaddr) selects a
 * gate, and one byte of an option 82 sub-option selects a port whose bound address is offered and
 * acknowledged. Gates and their port bindings live in maps that request handling reads without
 * locking, while changes arrive as XML admin commands parsed by CommandHandler. The same handler
 * replays the saved dhcp.data file in init, and saveTask rewrites that file on a timer, so
 * bindings come back after a restart. Reply options are computed for each response from the gate's
 * parameters, overlaid by the first matching net.N subnet block.
 */
package seltevo.billing.server.ext.dhcp;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xml.serializer.ToXMLStream;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.bootstrap.Shutdown;

public class DHCPRelayProcessor extends DHCPProcessor {
	/**
	 * Set when the processor is built; the status admin command reports uptime from it.
	 */
	private final Date startTime;

	/**
	 * Code of the option 82 sub-option whose bytes carry the port; read in init from
	 * dhcp.82.key.option.code, default 1.
	 */
	protected byte option_82 = 0;
	/**
	 * Zero-based index of the byte in that sub-option value that is taken as the port number,
	 * default 5.
	 */
	protected int position_82 = 0;

	public DHCPRelayProcessor(DHCPSetup setup, DatagramChannel channel) {
		super(setup, channel);
		startTime = new Date();
		log.info("Starting BGDhcpIPN (BGBilling DHCP server/gate for IPN)...");
	}

	/**
	 * Контрагент.
	 */
	protected static class DHCPGate extends DHCPOptionSet {
		/**
		 * Key in gateIdMap; occupyIP copies it into the client record so renewingIP can find the
		 * gate again.
		 */
		private String id;
		/**
		 * Relay address matched against a request's giaddr through gateIpMap.
		 */
		private DHCPIpAddress address;

		/**
		 * Port number (0..255 as produced by getIpAddress) to the IPv4 bytes handed to the client
		 * on that port; a new binding for a port replaces the old one.
		 */
		protected ConcurrentHashMap<Integer,byte[]> clientIpMap = new ConcurrentHashMap<Integer,byte[]>();
		/**
		 * Port to a map of MAC string to address; filled by portMac, cleared by removePort and
		 * written out by saveTask.
		 */
		protected ConcurrentHashMap<Integer, Map<String, byte[]>> clientPortMacIpMap = new ConcurrentHashMap<Integer,Map<String, byte[]>>();

		/**
		 * Tree built from nested gate elements inside gates; setGateParams walks parent links to
		 * inherit values a gate does not set itself.
		 */
		protected DHCPGate parent;
		protected List<DHCPGate> children;
	}

	/**
	 * Набор параметров.
	 */
	protected static class DHCPOptionSet {
		/**
		 * The byte fields are decoded from parameters by updateOption or updateGates; this one is
		 * the option 51 value in seconds.
		 */
		protected byte[] ipAddressLeaseTime;
		/**
		 * Milliseconds, e.g. 43200 s gives 43,200,000; added to the current time to get a lease
		 * expiry.
		 */
		protected long ipAddressLeaseTimeLong;
		protected byte[] subnetMask;
		protected byte[] domainNameServer;
		protected byte[] router;
		protected byte[] domainName;
		protected byte[] timeOffset;
		/**
		 * Raw string settings such as dhcp.dns or dhcp.option.43; every derived field above is
		 * computed from these.
		 */
		protected Map<String, String> parameters = new HashMap<String, String>();

		/**
		 * Extra options from dhcp.option.N keys, set by updateOption and searched by setOptions
		 * for requested codes outside the fixed list.
		 */
		protected DHCPPacket.DHCPOption []options;

		/**
		 * Returns def when the key is absent or maps to null.
		 */
		protected String getParam(String id, String def) {
			String result = parameters.get(id);
			return result!=null?result:def;
		}

		/**
		 * Copies every entry of _gate over this set, overwriting equal keys but keeping keys only
		 * this set has.
		 */
		public void copyParams(DHCPOptionSet _gate) {
			for(Map.Entry<String, String> e : _gate.parameters.entrySet()) {
				parameters.put(e.getKey(),e.getValue());
			}
		}

	}

	/** Контрагенты в виде ip-адреса (id контрагента не сохраняется). <b>Внимание!</b> Используется только на чтение. */
	protected volatile Map<DHCPIpAddress, DHCPGate> gateIpMap = new HashMap<DHCPIpAddress, DHCPGate>();

	/** Контрагенты в виде id контрагента. <b>Внимание!</b> Используется только на чтение. */
	protected volatile Map<String, DHCPGate> gateIdMap = new HashMap<String, DHCPGate>();

	/**
	 * Subnet blocks from net.N.* settings, index N-1 holding block N; each block's ip and bits
	 * params choose the addresses it applies to.
	 */
	List<DHCPOptionSet> netOptions = new ArrayList<DHCPRelayProcessor.DHCPOptionSet>();

	@Override
	public void init() {
		super.init();
		// saveTask is handed to Shutdown as a hook as well as to the timer below.
		Shutdown.addShutdownHook(saveTask);
		// Settings are seconds; multiplying by 1000 gives milliseconds, so the default 3600
		// becomes 3,600,000.
		long delay = setup.getInt("dhcp.data.save.delay", 3600)*1000;
		long period = setup.getInt("dhcp.data.save.period", 3600)*1000;

		// Subnet blocks and the option 82 settings are read before the saved state is replayed
		// below.
		loadNetConfig();
		option_82 = (byte) setup.getInt("dhcp.82.key.option.code",1);
		position_82 = setup.getInt("dhcp.82.key.position",5);
		log.info("option_82=" + option_82);
		log.info("position_82="+position_82);

		log.info("dhcp.data.save.delay="+delay);
		log.info("dhcp.data.save.period="+period);

		// Daemon timer, so it does not keep the JVM alive; first run after delay, then every
		// period.
		new Timer("saveDHCPDataThread", true).scheduleAtFixedRate(saveTask, delay, period);

		try {
			// The path setting is prefixed as is, so it must end with a separator: "/data/" gives
			// "/data/dhcp.data".
			File file = new File(setup.get("dhcp.data.save.path", "") + "dhcp.data");
			if (file.exists()) {
				log.info("Load data from file.");
				// Replays the saved gate, port and portMac elements with no socket, writing the
				// answer to System.out; a failure is printed and startup goes on.
				XMLUtils.parseDocument(new InputSource(new FileInputStream(file)), new CommandHandler(System.out, null));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void loadNetConfig() {
		ParameterMap values = setup.sub("net.");
		for(Map.Entry<String, String> entry:values.entrySet()){
			String longKey=entry.getKey();
			String key = longKey.substring(0, longKey.indexOf("."));
			Integer  idx=Integer.valueOf(key);
			// Pads with empty sets so get(idx-1) exists whatever order the blocks arrive in.
			if (netOptions.size()<idx) {
				for (int i = netOptions.size(); i < idx; i++) {
					netOptions.add(new DHCPOptionSet());
				}
			}
			DHCPOptionSet optionSet = netOptions.get(idx-1);
			key=longKey.substring(longKey.indexOf(".")+1);
			optionSet.parameters.put(key,entry.getValue());
		}
	}

	/**
	 * Main BGDhcpIPN.
	 */
	@Override
	public void processRequest(InetSocketAddress requestAddress, DHCPPacket request) {
		byte messageType = request.messageType;
		DHCPPacket.DHCPSubOption agentInformation=request.optionAgentInformation;
		log.debug("processing request");
		// Only BOOTREQUEST (op 1) is handled; any other op gets no reply.
		if (request.op == 1) {
			log.debug("OP_BOOT_REQUEST");
			// Without option 82 only a renewal is answered.
			if(agentInformation==null){
				log.debug("agent information is not found");
				// не релеевое подключение
				// надо проверить IP адрес
				DHCPPacket.DHCPOption requestedIP = request.getOption((byte) 50);
				DHCPPacket.DHCPOption serverIdentifier = request.getOption((byte) 54);
				log.debug("trying to renew ip");
				// Renewal form: DHCPREQUEST (3) with ciaddr set and neither requested IP (50) nor
				// server identifier (54). renewingIP needs a client record stored under ciaddr in
				// occupiedIPs whose gateId names a registered gate, and occupyIP is where gateId
				// is set.
				if (messageType == 3 && requestedIP == null && serverIdentifier == null &&!notFilled(request.ciaddr)) {
					DHCPPacket response = request.createResponse();
					DHCPIpAddress ip=new DHCPIpAddress(request.ciaddr);
					response.setOption((byte) 54, this.serverIdentifier);
					if (renewingIP(ip,request,response,occupiedIPs.get(ip))) {
						sendResponse(request, response);
					}
				}
			}
			else{
				log.debug("agent information  found!");
				// релеевое подключение
				if (messageType == 3 || messageType == 1) {
					log.debug("DHCP_REQUEST or  DHCP_DISCOVER");
					if (log.isDebugEnabled())
						log.debug("request.giaddr =" + IPUtils.convertIpToString(new DHCPIpAddress(request.giaddr).addressInt));
					DHCPPacket response = request.createResponse();
					// Reads the volatile map without locking; setGate swaps in whole new maps, so
					// the lookup sees a complete one.
					DHCPGate gate = gateIpMap.get(new DHCPIpAddress(request.giaddr));
					if (gate != null) {
						if (log.isDebugEnabled())
							log.debug("gateId = " + gate.id);
						DHCPClientIdentifier client = getDHCPClientIdentifier(request);
						DHCPIpAddress ip= getIpAddress(gate,request,client);
						if (ip != null) {
							if (log.isDebugEnabled())
								log.debug("ip = " + IPUtils.convertIpToString(ip.addressInt));
							// Выбранный адрес сервера.
							response.setOption((byte) 54, serverIdentifier);
							switch (messageType) {
								case 1: {
									log.debug("DHCP_DISCOVER");
									// DISCOVER is answered with OFFER (2).
									response.messageType = 2;
									offerIP(gate,ip, request, response,client);
									break;
								}
								case 3: {
									log.debug("DHCP_REQUEST");
									DHCPPacket.DHCPOption requestedIP = request.getOption((byte) 50);
									// ACK (5) when the client asks for no particular address or
									// for exactly the bound one; any other requested address gets
									// NAK (6) with the broadcast flag.
									if (requestedIP == null || Arrays.equals(requestedIP.value, ip.address)) {
										// Согласие выделить IP адрес.
										log.debug("DHCP_ACK");
										response.messageType = 5;
										occupyIP(gate,ip, request, response,client);
									} else {
										// Запрропоновали уже занятый адрес
										log.info("requestedIP="+IPUtils.convertIpToString(new DHCPIpAddress(requestedIP.value).addressInt));
										response.messageType = 6;
										response.flags = FLAG_BROADCAST; // broadcast
									}
									break;
								}
								// Cannot be reached while the outer test admits only types 1 and
								// 3.
								default: {
									return;
								}
							}
							sendResponse(request, response);
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the port from a single byte: with position 5 and sub-option value 00 04 00 0A 01 17,
	 * value[5]=0x17 gives port 23, then clientIpMap.get(23). Masking with 0xFF keeps ports 128–255
	 * positive. Returns null when the sub-option is missing or too short or the port is unbound;
	 * the client identifier plays no part.
	 */
	protected DHCPIpAddress getIpAddress(DHCPGate gate, DHCPPacket request, DHCPProcessor.DHCPClientIdentifier client) {
		if (request.optionAgentInformation == null || request.optionAgentInformation.getSubOption(option_82) == null) {
			log.debug("option 82 sub-option " + option_82 + " is not found");
			return null;
		}
		byte[] value = request.optionAgentInformation.getSubOption(option_82).value;
		if (value == null || position_82 < 0 || position_82 >= value.length) {
			log.debug("option 82 sub-option " + option_82 + " is too short for position " + position_82);
			return null;
		}
		int port = value[position_82] & 0xFF;
		log.debug("port="+port);
		byte []address= gate.clientIpMap.get(port);
		return address !=null?new DHCPProcessor.DHCPIpAddress(address):null;
	}

	/**
	 * Заполнение необходимых опций из пришедшего запроса в ответ.
	 * @param gate настройки контрагента
	 * @param response ответ
	 * @param ip выделенный адрес, по которому подбираются настройки подсети
	 */
	protected void setOptions(DHCPGate gate, DHCPPacket response, DHCPIpAddress ip) {
		// Builds a new option set for each response from the gate's own parameters (not its
		// ancestors'), overwritten by the first matching subnet block, then decoded by
		// updateOption; the gate's stored fields stay unchanged.
		DHCPOptionSet gate1 = new DHCPOptionSet();
		gate1.copyParams(gate);
		if (netOptions.size()>0) {
			// The address as an unsigned 32-bit long, so the mask comparison in updateNetOption
			// also holds for addresses above 127.255.255.255.
			Long ipl = Utils.unsignedIntToLong(Utils.convertBytesToInt(ip.address));
			updateNetOption(ipl, gate1);
		}
		updateOption(gate1);

		// When the client sent a parameter request list, only listed options are added, plus lease
		// time (51) whenever known; otherwise all six standard options that have values.
		if (response.parameterRequestListOption != null) {
			if (gate1.ipAddressLeaseTime != null) {
				response.setOption((byte) 51, gate1.ipAddressLeaseTime);
			}
			for (int i = 0; i < response.parameterRequestListOption.length; i++) {
				switch (response.parameterRequestListOption[i]) {

					case 3: {
						if (gate1.router != null) {
							response.setOption((byte) 3, gate1.router);
						}
						break;
					}
					case 1: {
						if (gate1.subnetMask != null) {
							response.setOption((byte) 1, gate1.subnetMask);
						}
						break;
					}
					case 6: {
						if (gate1.domainNameServer != null) {
							response.setOption((byte) 6, gate1.domainNameServer);
						}
						break;
					}
					case 15: {
						if (gate1.domainName != null) {
							response.setOption((byte) 15, gate1.domainName);
						}
						break;
					}
					case 2: {
						if(gate1.timeOffset != null) {
							response.setOption((byte) 2, gate1.timeOffset);
						}
						break;
					}
					case 51: {
						// уже заполнено выше
						break;
					}
					// gate1.options is always assigned by updateOption above, so this loop needs
					// no null check; every entry with a matching code is added.
					default:
						/**
						 * Для пользовательских. оптинов в списке запрашиваемых параметров, пытаемся найти их в нашистх. перечислениях
						 * и в случае удачи добавляем к ответу сервера
						 */
						for(int j=0;j<gate1.options.length;j++){
							if(gate1.options[j].code==response.parameterRequestListOption[i]){
								response.setOption(gate1.options[j]);
							}
						}
				}
			}
		} else {
			if (gate1.ipAddressLeaseTime != null) {
				response.setOption((byte) 51, gate1.ipAddressLeaseTime);
			}
			if (gate1.subnetMask != null) {
				response.setOption((byte) 1, gate1.subnetMask);
			}
			if (gate1.domainNameServer != null) {
				response.setOption((byte) 6, gate1.domainNameServer);
			}
			if (gate1.router != null) {
				response.setOption((byte) 3, gate1.router);
			}
			if (gate1.domainName != null) {
				response.setOption((byte) 15, gate1.domainName);
			}
			if (gate1.timeOffset != null) {
				response.setOption((byte) 2, gate1.timeOffset);
			}
		}
	}

	private void updateNetOption(long ip,DHCPOptionSet gate) {
		DHCPOptionSet result=null;
		for(DHCPOptionSet opt: netOptions){
			long ipNet = IPUtils.convertStringIPtoLong(opt.getParam("ip","0.0.0.0"),0);
			int bits = Utils.parseInt(opt.getParam("bits","0"),0);
			if (ipNet>0&&bits > 0) {
				long mask = 0xFFFFFFFFL<<(32-bits);
				if((ip&mask)==(ipNet&mask)) {
					result = opt;
					break;
				}
			}
		}
		if (result!=null) gate.copyParams(result);
	}

	/**
	 * Сделать выделение ip адреса для device.
	 * @param request пришедшее сообщение
	 * @param response сообщение-ответ
	 */
	protected boolean occupyIP(DHCPGate gate, DHCPIpAddress ip, DHCPPacket request, DHCPPacket response, DHCPProcessor.DHCPClientIdentifier client) {
		// Lease records are changed only under the occupiedIPs lock, which offerIP and renewingIP
		// take as well.
		synchronized (occupiedIPs) {
			if (ip == null)
				return false;
			client.gateId = gate.id;		// для поиска гейта при возвращении по id после рестарта. Возможно не правильно
			occupiedIPs.put(ip, client);	// не хорошо, что в occupiedIPs в поле ip - введено число
			// Сохраняем время истечения аренды.
			OccupiedIP occupiedIP = new OccupiedIP(ip, gate.ipAddressLeaseTimeLong + System.currentTimeMillis(), request.xid);
			occupiedIPQueue.remove(occupiedIP);
			occupiedIPQueue.offer(occupiedIP);
			response.yiaddr = ip.address;
			setOptions(gate, response, ip); // проставим остальные опции
			return true;
		}
	}

	/**
	 * Returns false, and so no reply is sent, when the stored client is missing or its gateId is
	 * not in gateIdMap.
	 */
	protected boolean renewingIP(DHCPIpAddress ip, DHCPPacket request, DHCPPacket response, DHCPClientIdentifier client) {
		synchronized(occupiedIPs) {
			if (ip==null || client==null) return false;
			DHCPGate gate = gateIdMap.get(client.gateId);
			if (gate==null) return false;
			occupiedIPs.put(ip, client);	// не хорошо, что в occupiedIPs в поле ip - введено число
			occupiedIPQueue.offer(new OccupiedIP(ip, gate.ipAddressLeaseTimeLong + System.currentTimeMillis(), request.xid));
			response.yiaddr=ip.address;
			setOptions(gate, response, ip); // проставим остальные опции
			return true;
		}
	}

	/**
	 * Records the offer under the address like occupyIP but does not set client.gateId.
	 */
	protected boolean offerIP(DHCPGate gate, DHCPIpAddress ip, DHCPPacket request, DHCPPacket response, DHCPProcessor.DHCPClientIdentifier client) {
		synchronized(occupiedIPs) {
			if (ip == null)
				return false;

			occupiedIPs.put(ip, client);
			occupiedIPQueue.offer(new OccupiedIP(ip, gate.ipAddressLeaseTimeLong + System.currentTimeMillis(), request.xid));
			response.yiaddr = ip.address;
			setOptions(gate, response, ip); // проставим остальные опции
			return true;
		}
	}

	/**
	 * Заменяет контрагентов новыми. <b>Доступно синхронно.</b>
	 */
	public synchronized void updateGates(DHCPGate root) {
		// Decodes the root's own settings with a default lease of 43200 s, then setGateParams
		// fills every descendant; synchronized on the processor like setGate.
		if(root!=null){
			int leaseTime = Utils.parseInt(root.getParam("dhcp.ipAddressLeaseTime",null), 43200); // в секундах
			root.ipAddressLeaseTimeLong = leaseTime*1000;
			root.ipAddressLeaseTime = Utils.convertIntToBytes(leaseTime);
			root.subnetMask = convertStringToIP4(root.getParam("dhcp.subnetMask", null));
			root.domainNameServer = convertStringToIP4List(root.getParam("dhcp.dns", null));
			root.router = convertStringToIP4List(root.getParam("dhcp.router",null));
			String domainName=root.getParam("dhcp.domain",null);
			if (domainName!=null) root.domainName = domainName.getBytes();
			root.timeOffset = Utils.convertIntToBytes(Utils.parseInt(root.getParam("dhcp.timeOffset", null), 0));
			setGateParams(root);
		} else log.warn("Null DHCPGate for update!"); // В принципе, фигня.
	}

	/**
	 * Заменяет контрагента новым.
	 */
	public synchronized void updateOption(DHCPOptionSet root) {
		// Used for gates loaded as flat gate elements and for the per-response set in setOptions;
		// unlike updateGates it also builds the custom options array.
		if(root!=null){
			int leaseTime = Utils.parseInt(root.getParam("dhcp.ipAddressLeaseTime",null), 43200); // в секундах
			root.ipAddressLeaseTimeLong = leaseTime*1000;
			root.ipAddressLeaseTime = Utils.convertIntToBytes(leaseTime);
			root.subnetMask = convertStringToIP4(root.getParam("dhcp.subnetMask", null));
			root.domainNameServer = convertStringToIP4List(root.getParam("dhcp.dns", null));
			root.router = convertStringToIP4List(root.getParam("dhcp.router",null));
			String domainName=root.getParam("dhcp.domain",null);
			if (domainName!=null) root.domainName = domainName.getBytes();
			root.timeOffset = Utils.convertIntToBytes(Utils.parseInt(root.getParam("dhcp.timeOffset", null), 0));
			/**
			 * Параметрами для опций услуг задаются в формате
			 * dhcp.option.xx=yyyyyyyyyyyyyyyyyyyyyyyyyyyy
			 * где xx - номер опции, yyyyyyyyyyyyyyyyyyyyyyyyyy - hex код
			 */
			List<DHCPPacket.DHCPOption> options=new ArrayList<DHCPPacket.DHCPOption>(5);
			for(Map.Entry<String, String> e : root.parameters.entrySet()){
				String key=e.getKey();
				if (key.startsWith("dhcp.option.")){
					// 12 is the length of "dhcp.option.", so "dhcp.option.43" leaves "43".
					key = key.substring(12);
					try {
						int code = Integer.parseInt(key);
						// The value is sent as the bytes its hex digits spell; for example "0001"
						// gives 00 01. Keys or values that do not parse are ignored.
						options.add(new DHCPPacket.DHCPOption((byte) (code & 0xFF),Utils.hexStringToBytes(e.getValue())));
					}catch (Exception ex){/*NHP*/}
				}
			}
			// Always assigned, possibly empty.
			root.options=options.toArray(new DHCPPacket.DHCPOption[options.size()]);
		} else log.warn("Null DHCPGate for update!"); // В принципе, фигня.
	}

	/**
	 * Depth-first over the tree: each child takes lease, mask, DNS, router and domain from its own
	 * param or else from the nearest ancestor that has a value. A parent is filled before its
	 * children, so a value inherited by the parent passes down in turn. Time offset is not set
	 * here.
	 */
	private void setGateParams(DHCPGate root) {
		for(DHCPGate n: root.children){
			int leaseTime = Utils.parseInt(n.getParam("dhcp.ipAddressLeaseTime",null), 0); // в секундах
			// A lease of 0 or an unparsable value counts as unset here and is inherited, whereas
			// the root falls back to 43200.
			if (leaseTime>0){
				n.ipAddressLeaseTimeLong = leaseTime*1000;
				n.ipAddressLeaseTime = Utils.convertIntToBytes(leaseTime);
			} else {
				DHCPGate parent = n;
				while((parent = parent.parent)!=null) {
					if (parent.ipAddressLeaseTime!=null) {
						n.ipAddressLeaseTime = parent.ipAddressLeaseTime;
						n.ipAddressLeaseTimeLong = parent.ipAddressLeaseTimeLong;
						break;
					}
				}
			}

			n.subnetMask = convertStringToIP4(n.getParam("dhcp.subnetMask", null));
			if (n.subnetMask==null){
				DHCPGate parent=n;
				while ((parent = parent.parent) != null) {
					if (parent.subnetMask!=null) {
						n.subnetMask = parent.subnetMask;
						break;
					}
				}
			}
			n.domainNameServer = convertStringToIP4List(n.getParam("dhcp.dns", null));
			if (n.domainNameServer==null) {
				DHCPGate parent=n;
				while ((parent = parent.parent) != null) {
					if (parent.domainNameServer!=null) {
						n.domainNameServer = parent.domainNameServer;
						break;
					}
				}
			}

			n.router = convertStringToIP4List(n.getParam("dhcp.router",null));
			if (n.router==null) {
				DHCPGate parent=n;
				while ((parent = parent.parent) != null) {
					if (parent.router!=null) {
						n.router = parent.router;
						break;
					}
				}
			}

			String domainName=n.getParam("dhcp.domain",null);
			if (domainName==null) {
				DHCPGate parent=n;
				while ((parent = parent.parent) != null) {
					if (parent.domainName!=null) {
						n.domainName = parent.domainName;
						break;
					}
				}
			} else n.domainName = domainName.getBytes();

			setGateParams(n);
		}
	}

	/**
	 * Устанавливает контрагента.
	 */
	public synchronized void setGate(DHCPGate _gate) {
		if (log.isDebugEnabled()) log.debug("set gate " + _gate.id + " " + convertIPToString(_gate.address.address));
		DHCPGate gate = gateIdMap.get(_gate.id);
		// The maps are never changed in place: a new gate goes into fresh copies that are then
		// swapped into the volatile fields.
		if (gate==null) {
			gate=_gate;

			// При добавлении контрагента производим копирование Map.
			Map<String, DHCPGate> gateIdMap = new HashMap<String, DHCPGate>(this.gateIdMap);
			Map<DHCPIpAddress, DHCPGate> gateIpMap = new HashMap<DHCPIpAddress, DHCPGate>(this.gateIpMap);
			gateIdMap.put(gate.id, gate);
			gateIpMap.put(gate.address, gate);
			this.gateIdMap=gateIdMap;
			this.gateIpMap=gateIpMap;
		} else {
			// При смене адреса существующего контрагента gateIpMap строится заново.
			if (!gate.address.equals(_gate.address)) {
				gate.address = _gate.address;
				// Rebuilt from all gates by id, so the old address no longer maps to this gate.
				Map<DHCPIpAddress, DHCPGate> gateIpMap = new HashMap<DHCPIpAddress, DHCPGate>();
				for (DHCPGate n : this.gateIdMap.values()) {
					gateIpMap.put(n.address, n);
				}
				this.gateIpMap = gateIpMap;
			}
			// The stored object is kept, so its port bindings and parent/children stay as they
			// were; new parameters are merged over the old ones, and keys absent from _gate
			// remain.
			gate.copyParams(_gate);
		}
	}

	/**
	 * Привязка ip-адреса к порту (port не отрицательный, address не null)
	 */
	public String setGatePortIp(String gateId, int port, byte[] address) {
		// Returns null on success and "error\n" on bad input or an unknown gate; CommandHandler
		// passes -1 as the port when id is missing or not a number, and that is refused here.
		log.info("setGatePortIp:  gateId =   " + gateId+";port="+port+";adress="+ IPUtils.convertIpToString(Utils.convertBytesToInt(address)));
		if (port<0||address==null) {
			log.warn("Bad port or ip to gateId=" + gateId);
			return "error\n";
		}
		DHCPGate gate = gateIdMap.get(gateId);
		if (gate!=null) {
			gate.clientIpMap.put(port, address);
			return null;
		} else {
			log.warn("Bad port or ip to gateId=" + gateId);
			return "error\n";
		}
	}

	/**
	 * Привязка к порту и мак-адресу порта (port не отрицательный, address и mac не null)
	 */
	public String setGatePortMac(String gateId, int port, byte[] address, String mac) {
		// Creates the per-port MAC map on first use; a MAC repeated on the same port replaces its
		// address.
		log.info("setGatePortMacIp:  gateId =   " + gateId+";port="+port+";adress="+
				IPUtils.convertIpToString(Utils.convertBytesToInt(address))+";mac="+mac);
		if (mac==null||port < 0 || address == null) {
			log.warn("Bad port or ip to gateId or mac=" + gateId);
			return "error\n";
		}
		DHCPGate gate = gateIdMap.get(gateId);
		if (gate != null) {
			Map<String, byte[]> map = gate.clientPortMacIpMap.get(port);
			if (map==null){
				map= new HashMap<String, byte[]>();
				gate.clientPortMacIpMap.put(port,map);
			}
			map.put(mac,address);
			return null;
		} else {
			log.warn("Bad port or ip to gateId or mac=" + gateId);
			return "error\n";
		}
	}

	/**
	 * Clears both the IP binding and all MAC bindings of the port; the address must be non-null
	 * but is not compared with the stored one.
	 */
	public String removeGatePortIp (String gateId, int port, byte[] address) {
		log.info("removeGatePortIp:  gateId =   " + gateId+";port="+port+";adress="+ IPUtils.convertIpToString(Utils.convertBytesToInt(address)));
		if (port<0||address==null) {
			log.warn("Bad port or ip to gateId=" + gateId);
			return "error\n";
		}
		DHCPGate gate = gateIdMap.get(gateId);
		if (gate!=null) {
			gate.clientIpMap.remove(port);
			gate.clientPortMacIpMap.remove(port);
			return null;
		} else {
			log.warn("Bad port or ip to gateId=" + gateId);
			return "error\n";
		}
	}

	/**
	 * Обработчик парсера команд администрирования. Здесь необходимо обрабатывать получаемые данные.
	 */
	private class CommandHandler extends DefaultHandler {
		/**
		 * Null when the saved file is replayed; then nothing is closed and a stop is not refused.
		 */
		private final Socket socket;
		private final PrintWriter out;
		/**
		 * Written as one line when the root element closes; stays "ok" unless status or a refused
		 * stop changes it.
		 */
		private String answer = "ok";
		/**
		 * Element depth: startElement tests it before incrementing and endElement decrements
		 * first, so the root element is depth 0 in both.
		 */
		private int deep = 0;
		/**
		 * Set by an accepted stop; later gate and param elements are ignored and the process exits
		 * once the answer is sent.
		 */
		private boolean stop = false;
		/**
		 * True inside a gates element, which enables the nested gate-tree branches.
		 */
		private boolean gates = false;
		/**
		 * Gates directly under gates; each is decoded and registered when gates closes.
		 */
		private final List<DHCPGate> roots = new ArrayList<DHCPGate>();
		/**
		 * Gate whose params are being read; moves to its parent when a nested gate closes.
		 */
		private DHCPGate current;
		public CommandHandler(OutputStream out, Socket socket) {
			this.socket = socket;
			this.out = new PrintWriter(out);
		}
		/**
		 * Registers a gate and then all its descendants, parents first.
		 */
		private void registerGates(DHCPGate gate) {
			if (gate == null) return;
			setGate(gate);
			for (DHCPGate n : gate.children) {
				registerGates(n);
			}
		}
		@Override
		public void endDocument() throws SAXException {
		}
		/**
		 * A flat gate at depth 1, as saveTask writes them, is decoded with updateOption and
		 * registered alone; a gates element has its whole collected tree decoded with updateGates
		 * and then registered.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				deep--;
				switch (deep) {
					case 1:
						if (!stop && "gates".equals(qName)) {
							gates = false;
							for (DHCPGate root : roots) {
								updateGates(root);
								registerGates(root);
							}
						} else if (!stop && "gate".equals(qName)) {
							updateOption(current);
							setGate(current);
							current=null;
						}
						break;
					default:
						if (!stop && deep > 1 && gates && "gate".equals(qName)) {
							current = current.parent;
						}
				}
				// Depth 0 means the root element has closed; the answer is written and the socket
				// closed whatever the command was.
				if (deep == 0) {
					/**
					 * По окончании разбора получим ответ в строке <i>answer</i> и отошлем его
					 * в ответ.
					 */
					PrintWriter pw = new PrintWriter(out);
					pw.println(answer);
					pw.flush();
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Exits only after the answer is flushed and the socket closed, so the caller
					// still receives "ok".
					if (stop) System.exit(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Depth 0 is the command itself (stop, status, or a wrapper such as sync); depth 1 holds
		 * single commands and flat gates; deeper elements belong to a gate tree under gates.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
			try {
				switch (deep) {
					case 0:
						// A stop over a socket is refused unless the peer is a loopback address; a
						// null socket (file replay) passes.
						if ("stop".equals(qName) && socket != null && !socket.getInetAddress().isLoopbackAddress()) {
							// stop only from the local host, as the billing server's admin port
							answer = "error";
						} else if ("stop".equals(qName)) {
							answer = "ok";
							log.info("Admin command: stop.");
							stop = true;
							break;
						} else if ("status".equals(qName)) {
							VersionInfo vi = VersionInfo.getVersionInfo("ipn.dhcp");
							StringBuilder status = new StringBuilder();
							status.append("BGDhcpIPN v ");
							status.append(vi.getVersionString());
							status.append("\n");
							status.append(ServerUtils.uptimeStatus(startTime));
							status.append("\n");
							status.append(Utils.memoryStatus());
							status.append("\n");
							answer=status.toString();
							log.info("Admin command: status.");
							break;
						}
						break;
					case 1:
						if (!stop && "gates".equals(qName)) {
							gates = true;
						} else if ("port".equals(qName)) {
							setGatePortIp(attrs.getValue("gateId"), Utils.parseInt(attrs.getValue("id"), -1), convertStringToIP4_x16(attrs.getValue("ip")));
						} else if ("portMac".equals(qName)) {
							setGatePortMac(attrs.getValue("gateId"), Utils.parseInt(attrs.getValue("id"), -1), convertStringToIP4_x16(attrs.getValue("ip")), attrs.getValue("mac"));
						} else if ("removePort".equals(qName)) {
							removeGatePortIp(attrs.getValue("gateId"), Utils.parseInt(attrs.getValue("id"), -1), convertStringToIP4_x16(attrs.getValue("ip")));
						} else if ("list".equals(qName)) {
							try {
								DHCPGate gate = gateIdMap.get(attrs.getValue("gateId"));
								if (gate != null) {
									for (Map.Entry<Integer, byte[]> e : gate.clientIpMap.entrySet()) {
										out.print(e.getKey());
										out.print('\t');
										out.print(convertIPToString(e.getValue()));
										out.println();
									}
								}
								out.println();
								out.flush();
							} catch (Throwable t) {
								t.printStackTrace();
							}
						} else if ("listGates".equals(qName)) {
							try {
								for (DHCPGate gate : gateIdMap.values()) {
									out.print(gate.id);
									out.print('\t');
									out.print(convertIPToString(gate.address.address));
									out.println();
								}
								out.println();
								out.flush();
							} catch (Throwable t) {
								t.printStackTrace();
							}
						} else if(!stop && "gate".equals(qName)){
							DHCPGate gate = new DHCPGate();
							gate.parent = current;

							gate.id = attrs.getValue("id");
							gate.address = new DHCPIpAddress(convertStringToIP(attrs.getValue("host")));
							gate.parameters=new HashMap<String, String>();
							gate.children=new ArrayList<DHCPGate>(0);

							current=gate;
						}
						break;
					case 2:
						// A param at depth 2 belongs to a flat gate; inside gates the params of a
						// gate at depth 2 arrive at depth 3 and are handled below.
						if (!stop && current != null && "param".equals(qName)) {
							current.parameters.put(attrs.getValue("id"),attrs.getValue("value"));
						}
						// falls through so that a gate directly under <gates> is created below
					default:
						if (!stop && deep > 1 && gates && "gate".equals(qName)) {
							DHCPGate gate = new DHCPGate();
							gate.parent = current;

							gate.id = attrs.getValue("id");
							gate.address = new DHCPIpAddress(Utils.convertIntToBytes(IPUtils.convertStringIPtoInt(attrs.getValue("host"))));
							gate.parameters=new HashMap<String, String>();
							gate.children=new ArrayList<DHCPGate>();

							if (current!=null){
								current.children.add(gate);
							}
							current=gate;
							// Each gate without a parent (directly under <gates>) is a root passed
							// to updateGates, so its sibling gates are registered too.
							if (gate.parent==null) {
								roots.add(gate);
							}
						} else if (!stop && deep > 2 && gates && current!=null) {
							if ("param".equals(qName)){
								current.parameters.put(attrs.getValue("id"),attrs.getValue("value"));
							}
						}
				}
				// Incremented for every element, including ignored ones, so depth stays in step
				// with endElement.
				deep++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Разбор и обработка строки команды.
	 */
	@Override
	public void adminCommand(DHCPAdminSocketThread thread) {
		// The admin connection's input is parsed as one XML document; the handler writes the
		// answer and closes the socket when the root element ends.
		log.debug("admin command ");
		/**
		 * Для разбора строки команды используем обычный SAX парсер.
		 */
		XMLUtils.parseDocument(new InputSource(thread.getIn()), new CommandHandler(thread.getOut(), thread.getSocket()));
	}

	/**
	 * Сохранение данных.
	 */
	private final TimerTask saveTask = new TimerTask() {
		// Synchronized on the task, so two runs never write dhcp.data.new at the same time.
		@Override
		public synchronized void run() {
			try {
				// Written to dhcp.data.new first; only after the stream is closed is dhcp.data
				// moved to dhcp.data.old and the new file renamed in, so a failed write leaves the
				// previous file in place.
				File newFile = new File(setup.get("dhcp.data.save.path", "") + "dhcp.data.new");
				ToXMLStream stream = new ToXMLStream();
				stream.setOutputStream(new FileOutputStream(newFile));
				stream.setEncoding("UTF-8");
				stream.startDocument();
				stream.startElement("sync");
				// Gates are written flat, each with only its own params and no parent link, and
				// init replays them through the depth-1 gate branch.
				for(DHCPGate gate: gateIdMap.values()){
					stream.startElement("gate");
					stream.addAttribute("id", gate.id);
					stream.addAttribute("host", convertIPToString(gate.address.address));
					for(Map.Entry<String, String> e : gate.parameters.entrySet()){
						stream.startElement("param");
						stream.addAttribute("id", e.getKey());
						stream.addAttribute("value", e.getValue());
						stream.endElement("param");
					}
					stream.endElement("gate");
				}
				// Port bindings come after all gates, so on replay each gate is already in
				// gateIdMap when its ports are bound.
				for(DHCPGate gate : gateIdMap.values()) {
					for(Map.Entry<Integer, byte[]> e : gate.clientIpMap.entrySet()) {
						stream.startElement("port");
						stream.addAttribute("gateId", gate.id);
						stream.addAttribute("id", String.valueOf(e.getKey()));
						// Written with the _x16 form that convertStringToIP4_x16 reads back in
						// CommandHandler.
						stream.addAttribute("ip", convertIPToString_x16(e.getValue()));
						stream.endElement("port");
					}
					for(Map.Entry<Integer, Map<String, byte[]>> e : gate.clientPortMacIpMap.entrySet()) {
						Map<String, byte[]> map=e.getValue();
						for(Map.Entry<String, byte[]> e1 : map.entrySet()) {

							stream.startElement("portMac");
							stream.addAttribute("gateId", gate.id);
							stream.addAttribute("id", String.valueOf(e.getKey()));
							stream.addAttribute("ip", convertIPToString_x16(e1.getValue()));
							stream.addAttribute("mac", e1.getKey());
							stream.endElement("portMac");
						}
					}

				}
				stream.endElement("sync");
				stream.getWriter().close();
				stream.close();

				File file = new File(setup.get("dhcp.data.save.path", "") + "dhcp.data");
				if (file.exists()) {
					file.renameTo(new File(setup.get("dhcp.data.save.path", "") + "dhcp.data.old"));
				}
				newFile.renameTo(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
