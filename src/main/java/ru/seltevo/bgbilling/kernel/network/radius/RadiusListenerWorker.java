/*
 * Handles one received RADIUS datagram per instance. runImpl parses the buffered packet, finds the
 * sending NAS, checks and decrypts it, then routes Access-Requests and Accounting-Requests to the
 * shared RadiusProcessor and sends the encoded reply back to clientAddress. Under overload, stale
 * packets and then interim updates are dropped before the NAS lookup. Database work for each
 * request runs on a ConnectionSet taken from the worker context; it is committed after processing
 * and recycled in a finally block. When ConnectionLogEntry.coordEnable is set, raw request and
 * response bytes also go to the hourly data log through RadiusListenerWorkerContext and are
 * indexed by a connection log entry.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.radius.Antispam;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.log.common.bean.ConnectionLogEntry;
import ru.seltevo.bgbilling.kernel.log.server.bean.ConnectionLogEntryDao;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorRequest;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * N is the NAS type used by the listener's processor. The processor receives this worker itself as
 * an argument, so the state set through the public setters belongs to this one request.
 */
public class RadiusListenerWorker<N extends Nas<?,?,?>> extends ProcessorRequest<RadiusListenerWorkerContext> {

    final protected static Logger logger = Logger.getLogger(RadiusListenerWorker.class);
    /**
     * Separate ".update" logger category, used only for interim-update requests and responses, so
     * their volume can be leveled apart from the main logger.
     */
    final protected static Logger loggerUpdate = Logger.getLogger( RadiusListenerWorker.class.getName()+".update");

    private final RadiusListener.Mode mode;
    protected final RadiusProcessor<?, N, ?> processor; 

    /**
     * Fixed at construction: 0 processes everything, above 0 drops packets older than 5 seconds,
     * above 1 also drops interim updates.
     */
    protected final int overloadLevel;

    /**
     * Null until processPacket parses the data; response also stays null when the packet is
     * dropped or fails the NAS or authenticator checks.
     */
    protected RadiusPacket request;
    protected RadiusSession<N, ?> radiusSession;
    protected N nas;
    protected int agentDeviceId;
    protected Object agentDevice;
    protected int accessCode;
    protected byte[] ipAddress;
    protected int ipResourceId;

    protected RadiusPacket response;
    private boolean connectionModified;
    private Object circuitId;
    
    public RadiusListenerWorker(RadiusListener<N> listener,SocketAddress clientAddress,
            long millis, ByteBuffer data, int overloadLevel) {
        super(listener, clientAddress, millis, data);
        this.mode = listener.mode;
        processor = listener.processor;
        this.overloadLevel = overloadLevel;
    }

    public int getAgentDeviceId() {
        return agentDeviceId;
    }

    public void setAgentDeviceId(int agentDeviceId) {
        this.agentDeviceId = agentDeviceId;
    }

    public Object getAgentDevice() {
        return agentDevice;
    }

    public void setAgentDevice(Object agentDevice) {
        this.agentDevice = agentDevice;
    }
    
    public boolean isConnectionModified() {
        return connectionModified;
    }

    public void setConnectionModified(boolean connectionModified) {
        this.connectionModified = connectionModified;
    }   

    public byte[] getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress( byte[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getIpResourceId() {
        return ipResourceId;
    }

    public void setIpResourceId(int ipResourceId) {
        this.ipResourceId = ipResourceId;
    }

    public Object getCircuitId() {
        return circuitId;
    }

    public void setCircuitId(Object circuitId) {
        this.circuitId = circuitId;
    }

    
    
    /**
     * Any exception, including a parse failure, is logged and swallowed here, so that packet gets
     * no reply.
     */
    @Override
    public void runImpl() {
        try {
            processPacket();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void processPacket() throws Exception {

        int accountingStatusType = -1;
        boolean isAccountingUpdate = false;

        // this.millis is the receipt time given to the constructor. For example, a packet received
        // at t and processed at t+6000 gives 6000 > 5000 and is dropped without a reply.
        if (overloadLevel > 0) {

            long millis = System.currentTimeMillis();

            // process packets recieved < 5 sec ago
            if (millis - this.millis > 5000) {
                logger.warn("Due to high load skip packet processing what was recieved > 5 sec ago.");
                return;
            }

            request = RadiusPacket.parse(data);

            // attribute 40 - Acct-Status-Type, value 3 - interim update
            accountingStatusType = request.getIntAttribute(-1, RadiusDictionary.Acct_Status_Type, -1);
            isAccountingUpdate = accountingStatusType == 3;

            // This drop happens before the NAS lookup and sends no reply; it is only counted in
            // accountingUpdateIgnoreCount.
            if (overloadLevel > 1) {
                if (request.getCode() == RadiusPacket.ACCOUNTING_REQUEST && isAccountingUpdate) {
                    // skip updates
                    logger.warn("Update packet skipping.");
                    processor.accountingUpdateIgnoreCount.addRequestCount();
                    return;
                }
            }

        } else {
            // Same parsing as the overload branch, so both paths leave request,
            // accountingStatusType and isAccountingUpdate set before the shared code below.
            request = RadiusPacket.parse(data);
            accountingStatusType = request.getIntAttribute(-1, RadiusDictionary.Acct_Status_Type, -1);
            isAccountingUpdate = accountingStatusType == 3;
        }

        byte packetType = request.getCode();
        nas = processor.getNas(clientAddress, request);

        if (nas == null) {
            logger.error("NAS not found for packet: " + request.toString());
        } else if (request.authenticator == null) {
            logger.error("Incorrect request auth!!!");
        } else {

            request.vendorCode = nas.getVendorCode();

            // Message-Authenticator is verified only when EAP-Message or Digest-URI is present; a
            // result of 0 or less drops the packet without a reply.
            if (request.getAttribute(-1, RadiusDictionary.EAP_Message) != null || request.getAttribute(-1, RadiusDictionary.Digest_URI) != null) {

                int checkResult = RadiusUtils.checkMessageAuthenticator(request, data, nas.getSecret());
                if (checkResult <= 0) {
                    logger.warn("Check message authenticator fault for packet " + request.toString());
                    return;
                }
            }

            // The password is decrypted in place with the NAS secret before any handler sees the
            // request.
            RadiusUtils.decryptPassword(request, nas.getSecret());

            response = request.createResponse();

            assert this.millis != 0;
            Date time = new Date(this.millis);

            // Code 1 is Access-Request; it is handled only by an authentication or both listener,
            // otherwise it falls through to the error log below.
            if (packetType == 1 && (mode == RadiusListener.Mode.authentication || mode == RadiusListener.Mode.both)) {

                logger.info("REQUEST:\n" + request.toString());

                // A banned request gets the response exactly as createResponse built it, with no
                // database work, and is counted in antispamIgnoreCount.
                if (Antispam.getAntispam().needBan(request)) {
                    logger.info("Blocked for multiple rejects");
                    sendReponse(nas, response);
                    logger.info("RESPONSE:\n" + response.toString());
                    processor.antispamIgnoreCount.addRequestCount();
                    return;
                }

                ConnectionSet connectionSet = getConext().getConnectionSet();
                try {                    
                    // accessRequest sends the reply itself in its finally block, so the NAS is
                    // answered before this commit and even when processing throws. The throwable
                    // is then logged here and the commit is skipped.
                    accessRequest(nas, request, response, connectionSet, time);
                    connectionSet.commit();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    connectionSet.recycle();
                }

                byte responseType = response.getCode();
                // Code 3 is Access-Reject; each reject is reported to Antispam, whose needBan
                // check above blocks later requests. Any other code, including an unchanged
                // response, counts as an accept.
                if (responseType == 3) {
                    Antispam.getAntispam().addReject(request);
                    processor.authenticationRejectCounter.addRequestCount();
                }
                else
                    processor.authenticationAcceptCounter.addRequestCount();

            } else if (packetType == 4 && (mode == RadiusListener.Mode.accounting || mode == RadiusListener.Mode.both)) {
                processAccountingRequest(nas, accountingStatusType, isAccountingUpdate, time);
            } else {
                logger.error("Packet type " + request.getCode() + " recieved by " + mode + " listener");
            }
        }
    }

    /**
     * Chooses, per NAS response send mode, whether the reply goes out before or after the
     * accounting database write, and bumps the start, stop or update counter once the reply is
     * sent.
     */
    private void processAccountingRequest(N nas, int accountingStatusType, boolean isAccountingUpdate, Date time) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        if (isAccountingUpdate) {
            loggerUpdate.info("REQUEST:\n" + request.toString());
        } else {
            logger.info("REQUEST:\n" + request.toString());
        }

        // 1: update answered at once, other requests after the DB write;
        // 2: every request answered before the DB write;
        // otherwise: every request answered after the DB write
        switch (nas.getResponseSendMode()) {
            case 1:

                // Only interim updates are answered before the database write in this mode.
                if (isAccountingUpdate) {
                    sendReponse(nas, response);
                    loggerUpdate.info("RESPONSE:\n" + response.toString());
                    processor.accountingUpdateCounter.addRequestCount();
                }

                ConnectionSet connectionSet = getConext().getConnectionSet();
                try {                                    
                    accountingRequest(nas, request, response, connectionSet, time);
                    connectionSet.commit();

                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    connectionSet.recycle();
                }

                // A failure in accountingRequest is logged above and not rethrown, so non-update
                // requests are still answered here. Status types other than 1 (Start) and 2 (Stop)
                // are answered but counted nowhere.
                if (!isAccountingUpdate) {
                    sendReponse(nas, response);
                    logger.info("RESPONSE:\n" + response.toString());
                    if (accountingStatusType == 1)
                        processor.accountingStartCounter.addRequestCount();
                    else if (accountingStatusType == 2)
                        processor.accountingStopCounter.addRequestCount();
                }

                break;

            case 2:
                // Answering first means the NAS receives an acknowledgement even if the following
                // database write fails.
                sendReponse(nas, response);
                if (isAccountingUpdate) {
                    loggerUpdate.info("RESPONSE:\n" + response.toString());
                    processor.accountingUpdateCounter.addRequestCount();
                }
                else {
                    logger.info("RESPONSE:\n" + response.toString());
                    if (accountingStatusType == 1)
                        processor.accountingStartCounter.addRequestCount();
                    else if (accountingStatusType == 2)
                        processor.accountingStopCounter.addRequestCount();
                }

                ConnectionSet connectionSet1 = getConext().getConnectionSet();
                try {
                    accountingRequest(nas, request, response, connectionSet1, time);
                    connectionSet1.commit();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    connectionSet1.recycle();
                }

                break;

            default:
                // Covers every send mode other than 1 and 2: the reply waits for the write and
                // commit, and is sent even when they fail.
                ConnectionSet connectionSet2 = getConext().getConnectionSet();
                try {                                    
                    accountingRequest(nas, request, response, connectionSet2, time);
                    connectionSet2.commit();
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    connectionSet2.recycle();
                }
                sendReponse(nas, response);
                if (isAccountingUpdate) {
                    loggerUpdate.info("RESPONSE:\n" + response.toString());
                    processor.accountingUpdateCounter.addRequestCount();
                }
                else {
                    logger.info("RESPONSE:\n" + response.toString());
                    if (accountingStatusType == 1)
                        processor.accountingStartCounter.addRequestCount();
                    else if (accountingStatusType == 2)
                        processor.accountingStopCounter.addRequestCount();
                }
                break;
        }
    }

    /**
     * Variant of accessRequest without data logging: the reply is sent through sendReponse in
     * finally, even if the processor throws.
     */
    protected void accessRequest0(N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, Date time) throws BGException, InvalidKeyException, NoSuchAlgorithmException, IOException {
        try {
            processor.accessRequest(this, nas, 0, request, response, connectionSet);
        } finally {
            sendReponse(nas, response);
            logger.info("RESPONSE:\n" + response.toString());
        }
    }

    protected void accessRequest(N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, Date time) throws BGException, InvalidKeyException, NoSuchAlgorithmException, IOException {

        ConnectionLogEntry entry = null;

        // coordEnable is a static flag. writeRecord fills coords, which are stored as the data log
        // id, chunk id and position of the request bytes.
        if (ConnectionLogEntry.coordEnable) {
            final int[] coords = new int[3];
            // Rewind sets the position to 0, so the record holds the whole datagram whatever
            // position earlier reading left.
            data.rewind();
            ((RadiusListenerWorkerContext) getConext()).writeRecord(nas, coords, data, time.getTime());

            entry = new ConnectionLogEntry();
            entry.setApplicationId(processor.applicationId);
            entry.setDeviceId(nas.getId());
            entry.setDevicePort(request.getIntAttribute(-1, RadiusDictionary.NAS_Port, 0));
            entry.setTime(time);
            entry.setAcctSessId(request.getStringAttribute(-1, RadiusDictionary.Acct_Session_Id, ""));
            entry.setLogType( 1);
            entry.setRequestDataLogId(coords[0]);
            entry.setRequestChunkId(coords[1]);
            entry.setRequestPosition(coords[2]);
        }

        try {
            processor.accessRequest(this, nas, 0, request, response, connectionSet);
        } finally {

            // The response is encoded here rather than through sendReponse so that the same bytes
            // are both logged and sent.
            ByteBuffer responseData = ByteBuffer.allocate(4096);
            response.write(responseData, nas.getSecret());
            responseData.flip();
            if (ConnectionLogEntry.coordEnable) {
                final int[] coords = new int[3];
                ((RadiusListenerWorkerContext) getConext()).writeRecord(nas, coords, responseData, time.getTime());
                // Rewinding after logging makes send read the full packet again from position 0.
                responseData.rewind();

                entry.setResponseDataLogId(coords[0]);
                entry.setResponseChunkId(coords[1]);
                entry.setResponsePosition(coords[2]);

                // One entry of log type 1 holds both request and response coordinates. It is
                // written through the caller's connection set, which is committed only after this
                // method returns.
                ConnectionLogEntryDao dataLogEntryDao = new ConnectionLogEntryDao(connectionSet, processor.moduleId);
                dataLogEntryDao.update(entry);
            }
            send(clientAddress, responseData);
            logger.info("RESPONSE:\n" + response.toString());
        }
    }

    /**
     * Logs the raw request as an entry of log type 2 with request coordinates only. The entry is
     * written before the processor runs, in the same connection set, so the caller's single commit
     * covers both.
     */
    protected void accountingRequest(N nas, RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, Date time) throws BGException, InvalidKeyException, NoSuchAlgorithmException, IOException {
        if (ConnectionLogEntry.coordEnable) {
            final int[] coords = new int[3];
            data.rewind();
            ((RadiusListenerWorkerContext) getConext()).writeRecord(nas, coords, data, time.getTime());

            ConnectionLogEntry entry = new ConnectionLogEntry();
            entry.setApplicationId(processor.applicationId);
            entry.setDeviceId(nas.getId());
            entry.setDevicePort(request.getIntAttribute(-1, RadiusDictionary.NAS_Port, 0));
            entry.setTime(time);
            entry.setAcctSessId(request.getStringAttribute(-1, RadiusDictionary.Acct_Session_Id, ""));
            entry.setLogType( 2);
            entry.setRequestDataLogId(coords[0]);
            entry.setRequestChunkId(coords[1]);
            entry.setRequestPosition(coords[2]);

            new ConnectionLogEntryDao(connectionSet, processor.moduleId).update(entry);
        }

        processor.accountingRequest(this, nas, request, response, connectionSet, time);
    }

    /**
     * Encodes the response with the NAS secret into a 4096-byte buffer. flip limits it to the
     * encoded length before it is sent, and the same buffer is returned.
     */
    protected ByteBuffer sendReponse(N nas, RadiusPacket response) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        ByteBuffer bb = ByteBuffer.allocate(4096);
        response.write(bb, nas.getSecret());
        bb.flip();
        send(clientAddress, bb);
        return bb;
    }

    /**
     * accessRequest and accountingRequest cast this further to RadiusListenerWorkerContext when
     * coordEnable is set, so the context must be of that type in that case.
     */
    public ServerContext getConext() {
        return (ServerContext) this.context;
    }

    public RadiusPacket getRequest() {
        return request;
    }

    public RadiusPacket getResponse() {
        return response;
    }
}
