/*
 * Sends RADIUS requests over UDP to one server and pairs each reply with the request that caused
 * it. Callers build a packet with the create methods, optionally set the NAS and connection id,
 * then call sendAsync or send. sendAsync registers a PodFuture in one of four identifier-keyed
 * maps, chosen by request code, and starts a shared listener thread on first use. That thread
 * parses each reply, checks its authenticator against the stored request authenticator, and
 * completes the matching future. When a data logger and NAS are set, CoA and Disconnect requests
 * and their replies are also written to the connection log.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.bgbilling.kernel.log.server.bean.ConnectionLogEntryDao;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLogger;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.io.DatagramChannelListener;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class RadiusClient {
	private static Logger logger = Logger.getLogger(RadiusClient.class);

	private final String sourceHost;
	private final int sourcePort;
	private final InetAddress host;
	private final int port;
	private final byte[] secret;

	/**
	 * Wait in seconds used by send(packet); the overload with its own timeout ignores it.
	 */
	private final long timeout = 5;
	/**
	 * Cleared by the first destroy call so that later calls do nothing.
	 */
	private volatile boolean working = true;

	/**
	 * Passed to every PodFuture only to satisfy the FutureTask constructor; no future is ever run,
	 * so this is never called and each result comes from set.
	 */
	static final Callable<Boolean> nullCallable = new Callable<Boolean>() {
		@Override
		public Boolean call() throws Exception {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Completed only by the listener through set, never by run; it keeps the request time, device
	 * and log entry id so that the reply can be logged against the same entry.
	 */
	static final class PodFuture<V> extends FutureTask<V> {
		final Date time;
		final int deviceId;
		final long connectionId;
		final int connectionLogEntryId;
		/**
		 * Bytes 4 to 19 of the encoded request; stays null until sendAsync has registered the
		 * future, and takeFuture rejects a reply while it is null.
		 */
		volatile byte[] requestAuthenticator;

		public PodFuture(Callable<V> callable, Date time, int deviceId, long connectionId, int connectionLogEntryId) {
			super(callable);
			this.time = time;
			this.deviceId = deviceId;
			this.connectionId = connectionId;
			this.connectionLogEntryId = connectionLogEntryId;
		}

		@Override
		protected void done() {
			super.done();
		}

		/**
		 * Made public because FutureTask.set is protected and the listener must complete the
		 * future from outside.
		 */
		@Override
		public void set(V v) {
			super.set(v);
		}
	}

	/**
	 * One map per request kind, keyed by the 8-bit identifier; they hold weak references, so a
	 * future the caller has dropped can be collected and its entry is removed when a reply
	 * arrives.
	 */
	private final ConcurrentMap<Integer, WeakReference<PodFuture<Boolean>>> accessQueue = new ConcurrentHashMap<Integer, WeakReference<PodFuture<Boolean>>>(8, 0.75f, 8);
	private final ConcurrentMap<Integer, WeakReference<PodFuture<Boolean>>> accountingQueue = new ConcurrentHashMap<Integer, WeakReference<PodFuture<Boolean>>>(8, 0.75f, 8);
	private final ConcurrentMap<Integer, WeakReference<PodFuture<Boolean>>> modifyQueue = new ConcurrentHashMap<Integer, WeakReference<PodFuture<Boolean>>>(8, 0.75f, 8);
	private final ConcurrentMap<Integer, WeakReference<PodFuture<Boolean>>> disconnectQueue = new ConcurrentHashMap<Integer, WeakReference<PodFuture<Boolean>>>(8, 0.75f, 8);


	/**
	 * Receives every reply on the client's socket and runs on its own thread; it owns a
	 * ServerContext so that reply logging has a connection set to commit.
	 */
	class RadiusDatagramChannelListener extends DatagramChannelListener {
		private final ServerContext context;

		public RadiusDatagramChannelListener(String host, int port, int byteBufferCapacity, int socketRCVBUF) {
			super(host, port, byteBufferCapacity, socketRCVBUF);

			this.context = new ServerContext(Setup.getSetup(), moduleId, 0);
		}

		@Override
		public void run() {
			// Makes this listener's context the current thread context for the whole receive loop
			// and restores the previous one when the loop ends.
			ThreadContext parentContext = ThreadContext.push(context);
			try {
				super.run();
			} finally {
				ThreadContext.pop(context, parentContext);
			}
		}

		@Override
		public void onPacket(SocketAddress clientAddress, ByteBuffer data) {
			try {
				// Parsing advances the buffer position, which is why each branch rewinds it before
				// logging the raw reply.
				RadiusPacket response = RadiusPacket.parse(data);
				logger.info("Recieved from " + clientAddress + "\n" + response);
				switch (response.getCode()) {
				// Access-Accept, Access-Reject, Access-Challenge
				case RadiusPacket.ACCESS_ACCEPT:
				case RadiusPacket.ACCESS_REJECT:
				case RadiusPacket.ACCESS_CHALLENGE:
					// The reply code picks the map, so an Accounting-Response cannot complete an
					// Access-Request that shares its identifier.
					PodFuture<Boolean> future = takeFuture(accessQueue, Integer.valueOf(response.identifier), data);
					if (future == null) {
						break;
					}

					data.rewind();
					writeResponseLog(context, response, data, future.time, future.deviceId, future.connectionLogEntryId);

					future.set(Boolean.TRUE);
					break;

				// Accounting-Response
				case RadiusPacket.ACCOUNTING_RESPONSE:
					future = takeFuture(accountingQueue, Integer.valueOf(response.identifier), data);
					if (future == null) {
						break;
					}

					data.rewind();
					writeResponseLog(context, response, data, future.time, future.deviceId, future.connectionLogEntryId);

					future.set(Boolean.TRUE);
					break;

				// Disconnect-ACK, Disconnect-NAK
				case RadiusPacket.DISCONNECT_ACK:
				case RadiusPacket.DISCONNECT_NAK:
					future = takeFuture(disconnectQueue, Integer.valueOf(response.identifier), data);
					if (future == null) {
						break;
					}

					data.rewind();
					writeResponseLog(context, response, data, future.time, future.deviceId, future.connectionLogEntryId);

					// Disconnect-NAK and CoA-NAK complete the future with FALSE; the access and
					// accounting replies always give TRUE, whether they accept or reject.
					if (response.getCode() == RadiusPacket.DISCONNECT_ACK) {
						future.set(Boolean.TRUE);
					} else {
						future.set(Boolean.FALSE);
					}
					break;

				// CoA-ACK, CoA-NAK
				case RadiusPacket.CoA_ACK:
				case RadiusPacket.CoA_NAK:
					future = takeFuture(modifyQueue, Integer.valueOf(response.identifier), data);
					if (future == null) {
						break;
					}

					data.rewind();
					writeResponseLog(context, response, data, future.time, future.deviceId, future.connectionLogEntryId);

					if (response.getCode() == RadiusPacket.CoA_ACK) {
						future.set(Boolean.TRUE);
					} else {
						future.set(Boolean.FALSE);
					}
					break;
				}
				// Commits once per datagram, including datagrams that matched no future; recycle
				// runs even after a parse or logging error.
				context.commit();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				context.recycle();
			}
		}
	}

	/**
	 * Returns the pending future for this identifier only if it is still reachable and the reply's
	 * authenticator checks out; a failed check leaves the entry in place so a genuine reply can
	 * still complete it.
	 */
	private PodFuture<Boolean> takeFuture(ConcurrentMap<Integer, WeakReference<PodFuture<Boolean>>> queue, Integer id, ByteBuffer data) throws NoSuchAlgorithmException {
		WeakReference<PodFuture<Boolean>> futureRef = queue.get(id);
		if (futureRef == null) {
			return null;
		}
		PodFuture<Boolean> future = futureRef.get();
		if (future == null) {
			// The two-argument remove only deletes this exact reference, so an entry put by a
			// newer request with the same identifier survives.
			queue.remove(id, futureRef);
			return null;
		}
		if (!verifyResponseAuthenticator(data, future.requestAuthenticator)) {
			logger.warn("Response authenticator mismatch for identifier " + id);
			return null;
		}
		queue.remove(id, futureRef);
		return future;
	}

	/**
	 * Recomputes the reply authenticator as MD5 over code, identifier and length, then the request
	 * authenticator, then the attributes, then the shared secret, and compares it with bytes 4 to
	 * 19 of the reply.
	 */
	private boolean verifyResponseAuthenticator(ByteBuffer data, byte[] requestAuthenticator) throws NoSuchAlgorithmException {
		if (requestAuthenticator == null) {
			return false;
		}
		// A duplicate has its own position, so reading the whole packet here does not move the
		// caller's buffer.
		ByteBuffer buf = data.duplicate();
		buf.rewind();
		byte[] raw = new byte[buf.remaining()];
		buf.get(raw);
		if (raw.length < 20) {
			return false;
		}
		// Length is big-endian in bytes 2 and 3; for example 0x00 and 0x26 give 38, so attributes
		// are bytes 20 to 37, and a value below the 20-byte header or beyond the received bytes is
		// rejected.
		int length = ((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF);
		if (length < 20 || length > raw.length) {
			return false;
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(raw, 0, 4);
		md5.update(requestAuthenticator);
		md5.update(raw, 20, length - 20);
		md5.update(secret);
		// isEqual compares every byte rather than stopping at the first difference.
		return MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(raw, 4, 20));
	}

	/**
	 * Last identifier handed out; createRequest advances it, so the first request gets 1 and after
	 * 255 comes 0.
	 */
	private int identifier = 0;
	private final boolean logCoA;
	private final boolean logPoD;
	private final RadiusHourlyDataLogger dataLogger;
	private final int applicationId;
	private final int moduleId;
	private volatile Idable nas;
	private volatile long connectionId;

	private volatile RadiusDatagramChannelListener listener;

	public RadiusClient(InetAddress host, int port, byte[] secret) {
		this(null, -1, host, port, secret);
	}

	@Deprecated
	public RadiusClient(int sourcePort, InetAddress host, int port, byte[] secret) {
		this(null, sourcePort, host, port, secret);
	}

	public RadiusClient(String sourceHost, int sourcePort, InetAddress host, int port, byte[] secret) {
		this.sourceHost = sourceHost;
		this.sourcePort = sourcePort;
		this.host = host;
		this.port = port;
		this.secret = secret;

		// These constructors turn request and reply logging off, because both log methods return
		// at once when dataLogger is null.
		this.dataLogger = null;
		this.applicationId = 0;
		this.moduleId = 0;
		this.logCoA = false;
		this.logPoD = false;
	}

	public RadiusClient(InetAddress host, int port, byte[] secret, Setup setup,
						  RadiusHourlyDataLogger dataLogger, boolean logCoA, boolean logPoD) {
		this(null, -1, host, port, secret, setup, dataLogger, logCoA, logPoD);
	}

	@Deprecated
	public RadiusClient(int sourcePort, InetAddress host, int port, byte[] secret, Setup setup,
						  RadiusHourlyDataLogger dataLogger, boolean logCoA, boolean logPoD) {
		this(null, sourcePort, host, port, secret, setup, dataLogger, logCoA, logPoD);
	}

	public RadiusClient(String sourceHost, int sourcePort, InetAddress host, int port, byte[] secret, Setup setup,
						  RadiusHourlyDataLogger dataLogger, boolean logCoA, boolean logPoD) {
		this.sourceHost = sourceHost;
		this.sourcePort = sourcePort;
		this.host = host;
		this.port = port;
		this.secret = secret;

		this.dataLogger = dataLogger;
		this.applicationId = SetupParam.getApplicationId(setup);
		this.moduleId = SetupParam.getModuleId(setup);
		this.logCoA = logCoA;
		this.logPoD = logPoD;
	}

	public synchronized RadiusPacket createRequest(byte code) {
		// Identifiers wrap from 255 back to 0, so a new request can replace the queue entry of an
		// older one still pending with the same identifier. The counter is guarded by this client's lock.
		identifier = (identifier + 1) % 0x100;
		return new RadiusPacket(code, (byte) identifier);
	}

	public RadiusPacket createAccountingRequest() {
		// Accounting-Request
		return createRequest(RadiusPacket.ACCOUNTING_REQUEST);
	}

	public RadiusPacket createModifyRequest() {
		// CoA-Request
		return createRequest(RadiusPacket.CoA_REQUEST);
	}

	public RadiusPacket createDisconnectRequest() {
		// Disconnect-Request
		return createRequest(RadiusPacket.DISCONNECT_REQUEST);
	}

	public boolean send(RadiusPacket packet) throws InvalidKeyException, SocketException, NoSuchAlgorithmException, InterruptedException, ExecutionException, TimeoutException {
		// A completed future always holds TRUE or FALSE; the null check maps a missing value to
		// true.
		Boolean result = sendAsync(packet).get(timeout, TimeUnit.SECONDS);
		return result != null ? result.booleanValue() : true;
	}

	public boolean send(RadiusPacket packet, long timeout, TimeUnit unit) throws InvalidKeyException, SocketException, NoSuchAlgorithmException, InterruptedException, ExecutionException, TimeoutException {
		Boolean result = sendAsync(packet).get(timeout, unit);
		return result != null ? result.booleanValue() : true;
	}

	public Future<Boolean> sendAsync(RadiusPacket packet) throws InvalidKeyException, SocketException, NoSuchAlgorithmException {
		logger.info("Sending to " + host + ":" + port + "\n" + packet);

		// Encoded requests must fit in 4096 bytes.
		final ByteBuffer bb = ByteBuffer.wrap(new byte[4096]);

		// Writing with the secret fills in the request authenticator, which is read back from
		// bytes 4 to 19 once the buffer is flipped.
		packet.write(bb, secret);
		bb.flip();
		final byte[] requestAuthenticator = Arrays.copyOfRange(bb.array(), 4, 20);

		try {
			// Double-checked start of the listener: it is built and initialised in a local
			// variable and only then published to the volatile field, so other callers never see a
			// half-made listener.
			if (listener == null) {
				synchronized (this) {
					if (listener == null) {
						RadiusDatagramChannelListener listener = new RadiusDatagramChannelListener(sourceHost, sourcePort, 256 * 1024, 0);
						listener.init();
						this.listener = listener;
						new Thread(listener, "rds-clnt-" + host + "-" + port).start();
					}
				}
			}

			Date time = new Date();
			final int connectionLogEntryId = writeRequestLog(packet, bb, time);
			// Request logging may have read the buffer, so it is rewound before the same bytes are
			// sent.
			bb.rewind();
			int deviceId = nas != null ? nas.getId() : 0;

			byte code = packet.getCode();
			PodFuture<Boolean> result = null;
			// Only these four codes register a future; for any other code nothing waits for a
			// reply and null is returned after sending.
			switch (code) {

			// Access-Request
			case RadiusPacket.ACCESS_REQUEST: {
				result = new PodFuture<Boolean>(nullCallable, time, deviceId, connectionId, connectionLogEntryId);
				accessQueue.put(Integer.valueOf(packet.identifier), new WeakReference<PodFuture<Boolean>>(result));
				break;
			}
			// Accounting-Request
			case RadiusPacket.ACCOUNTING_REQUEST: {
				result = new PodFuture<Boolean>(nullCallable, time, deviceId, connectionId, connectionLogEntryId);
				accountingQueue.put(Integer.valueOf(packet.identifier), new WeakReference<PodFuture<Boolean>>(result));
				break;
			}
			// CoA-Request
			case RadiusPacket.CoA_REQUEST: {
				result = new PodFuture<Boolean>(nullCallable, time, deviceId, connectionId, connectionLogEntryId);
				modifyQueue.put(Integer.valueOf(packet.identifier), new WeakReference<PodFuture<Boolean>>(result));
				break;
			}
			// Disconnect-Request
			case RadiusPacket.DISCONNECT_REQUEST: {
				result = new PodFuture<Boolean>(nullCallable, time, deviceId, connectionId, connectionLogEntryId);
				disconnectQueue.put(Integer.valueOf(packet.identifier), new WeakReference<PodFuture<Boolean>>(result));
				break;
			}
			}

			// The authenticator is set before the datagram leaves, so a reply cannot reach
			// takeFuture before it is there.
			if (result != null) {
				result.requestAuthenticator = requestAuthenticator;
			}

			listener.send(new InetSocketAddress(host, port), bb);
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public void setNas(Idable nas) {
		this.nas = nas;
	}

	public void setConnectionId(long connectionId) {
		this.connectionId = connectionId;
	}

	/**
	 * Returns the new connection log entry id, or 0 when logging is off, the request kind is not
	 * enabled for logging, or writing fails; that id is stored in the future so the reply can be
	 * attached to the same entry.
	 */
	protected int writeRequestLog(RadiusPacket packet, ByteBuffer data, Date time) {
		if (dataLogger == null || nas == null) {
			return 0;
		}

		final int logType;
		// CoA-Request / Disconnect-Request
		if (logCoA && packet.getCode() == RadiusPacket.CoA_REQUEST) {
			// Type 3 marks CoA requests and 4 Disconnect requests; every other code is not logged
			// here.
			logType = 3;
		} else if (logPoD && packet.getCode() == RadiusPacket.DISCONNECT_REQUEST) {
			logType = 4;
		} else {
			return 0;
		}

		try {
			// Runs on the caller's thread, so its current context must be a DefaultContext;
			// otherwise the cast fails and the catch returns 0.
			final DefaultContext context = (DefaultContext) ThreadContext.get();
			final ConnectionSet connectionSet = context.getConnectionSet();
			final int[] coords = new int[3];
			// writeRecord stores the raw packet and fills coords with the data log id, chunk id
			// and position that the entry then records for the request.
			dataLogger.writeRecord(nas, coords, data, time.getTime());

			final ConnectionLogEntry entry = new ConnectionLogEntry();
			entry.setApplicationId(applicationId);
			entry.setDeviceId(nas.getId());
			// NAS-Port
			entry.setDevicePort(packet.getIntAttribute(-1, RadiusDictionary.NAS_Port, Integer.valueOf(0)));
			entry.setTime(time);
			// Acct-Session-Id
			entry.setAcctSessId(packet.getStringAttribute(-1, RadiusDictionary.Acct_Session_Id, ""));
			entry.setConnectionId(connectionId);
			entry.setLogType(logType);
			entry.setRequestDataLogId(coords[0]);
			entry.setRequestChunkId(coords[1]);
			entry.setRequestPosition(coords[2]);

			final ConnectionLogEntryDao connectionLogEntryDao = new ConnectionLogEntryDao(connectionSet, moduleId);
			connectionLogEntryDao.update(entry);
			connectionLogEntryDao.recycle();

			connectionSet.commit();

			return entry.getId();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return 0;
	}

	/**
	 * Called on the listener thread with the time, device and entry id kept from the request, so
	 * the reply's stored coordinates are added to that entry rather than a new one.
	 */
	protected void writeResponseLog(ServerContext context, RadiusPacket packet, ByteBuffer data, Date time, int deviceId, int connectionLogEntryId) {
		if (dataLogger == null || nas == null) {
			return;
		}

		try {
			final ConnectionSet connectionSet = context.getConnectionSet();
			final int[] coords = new int[3];
			dataLogger.writeRecord(nas, coords, data, time.getTime());

			final ConnectionLogEntryDao connectionLogEntryDao = new ConnectionLogEntryDao(connectionSet, moduleId);
			connectionLogEntryDao.updateResponseCoords(time, deviceId, connectionLogEntryId, coords);

			connectionLogEntryDao.recycle();

			connectionSet.commit();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	protected void beforeReceive(ByteBuffer bb) {
	}

	/**
	 * Synchronized with the listener start in sendAsync, and guarded by working so that the
	 * listener is shut down at most once.
	 */
	public synchronized void destroy() {
		if (working) {
			working = false;
			if (listener != null)
				listener.shutdown();
		}
	}

	/**
	 * Shuts down the listener if the client is collected without an explicit destroy.
	 */
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
}
