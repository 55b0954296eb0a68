/*
 * Polls SNMP agents for per-interface octet counters and writes each answer as a fixed-size flow
 * record into hourly IP data logs. processSource reads per-source settings and opens an SNMP
 * context. It then either walks the interface table with GetNext requests or sends Get requests
 * for a listed set of interfaces, through RequestObserver callbacks when async is set or a
 * blocking loop otherwise. Each response is checked, packed into a 68-byte record and written
 * through the shared hourly data logger under a lock on that logger. Once per hour per source, the
 * last records are written again, after first being reloaded from earlier hourly logs.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.snmp;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogWriter;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.flow.SnmpFlowRecord;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.worker.WorkerTask;

import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnObjectId;
import uk.co.westhawk.snmp.stack.AsnUnsInteger;
import uk.co.westhawk.snmp.stack.GetNextPdu;
import uk.co.westhawk.snmp.pdu.GetNextPdu_vec;
import uk.co.westhawk.snmp.pdu.GetPdu_vec;
import uk.co.westhawk.snmp.stack.Pdu;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Worker for collecting ip datalog from snmp sources
 */
public abstract class SnmpWorker
    extends WorkerTask<ServerContext>
    implements Runnable
{
    private static final Logger log = Logger.getLogger(SnmpWorker.class);

    /**
     * Passed to IPHourlyDataLog when earlier hours are reloaded for a source.
     */
    protected final Setup setup;
    protected final int moduleId;
    /**
     * Shared by every source and response; it is also the lock object that guards flowArrayMap,
     * nextHourMap and record writing inside the response handler.
     */
    private final IPHourlyDataLogger dataLogger;
    /**
     * Writer cache handed to dataLogger.getWriter together with the hour's entry map. Being
     * weak-keyed, a writer can be dropped once its entry is no longer referenced elsewhere.
     */
    protected final WeakHashMap<IPHourlyDataLogEntry, IPDataLogWriter> writerMap = new WeakHashMap<IPHourlyDataLogEntry, IPDataLogWriter>();

    /**
     * Keyed by source id. Holds each source's SnmpFlowArray, whose last-record map is parsed into
     * on every response and reloaded on first use.
     */
    protected final Map<Integer, SnmpFlowArray> flowArrayMap = new HashMap<Integer, SnmpFlowArray>();

    /**
     * Keyed by source id: the moment after which the source's last records must be written again.
     * A missing key means no response has been handled yet, which also triggers the reload from
     * past hourly logs.
     */
    private Map<Integer, Long> nextHourMap = new HashMap<Integer, Long>();

    /**
     * The sysUpTime prefix of the query with instance 0 appended. In listed-interface mode a plain
     * Get needs an exact instance rather than a prefix to walk from.
     */
    private static final long [] UPTIME_OID = new long[] { 1, 3, 6, 1, 2, 1, 1, 3, 0 };
    public static final int POS_UPTIME_OID = 0;
    public static final int POS_IFINDEX_OID = 1;
    public static final int POS_IN_OCTETS_OID = 2;
    public static final int POS_OUT_OCTETS_OID = 3;

    /**
     * Indexed by the POS_ constants. Each element is a pair {column OID prefix, suffix placed
     * after the interface index or null}. The static list is returned as is by getQuery, so it is
     * shared by all instances.
     */
    private static final List<long [][]> defaultQuery = new ArrayList<long [][]>();

    static {
        // Indexed adds in the order 0 to 3 put each pair at the position named by its POS_
        // constant; the uptime entry must stay at slot 0 because the request builders fill slot 0
        // separately.
        defaultQuery.add(POS_UPTIME_OID, new long [][] { new long [] { 1, 3, 6, 1, 2, 1, 1, 3 }, null }); // sysUpTime .*
        defaultQuery.add(POS_IFINDEX_OID, new long [][] { new long [] { 1, 3, 6, 1, 2, 1, 2, 2, 1, 1 }, null }); // ifIndex .*
        defaultQuery.add(POS_IN_OCTETS_OID, new long [][] { new long [] { 1, 3, 6, 1, 2, 1, 2, 2, 1, 10 }, null }); // ifInOctets .*
        defaultQuery.add(POS_OUT_OCTETS_OID, new long [][] { new long [] { 1, 3, 6, 1, 2, 1, 2, 2, 1, 16 }, null }); // ifOutOctets .*
    }

    /**
     * Возвращает начало часа, следующего за указанным моментом
     */
    private static final long getNextHour(long curTimeMillis)
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(curTimeMillis);

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR, 1);

        return calendar.getTimeInMillis();
    }

    protected final String sourceKey;
    protected final boolean async;

    /**
     * Defaults to the "log.dir" source key and asynchronous requests.
     */
    public SnmpWorker(Setup setup, int moduleId, IPHourlyDataLogger dataLogger)
    {
        this(setup, moduleId, dataLogger, "log.dir", true);
    }

    public SnmpWorker(Setup setup, int moduleId, IPHourlyDataLogger dataLogger, String sourceKey, boolean async)
    {
        this.setup = setup;
        this.moduleId = moduleId;
        this.dataLogger = dataLogger;
        this.async = async;
        this.sourceKey = sourceKey;
    }

    /**
     * Override point for subclasses: the returned list must keep the four POS_ positions. A
     * non-null suffix on the in or out column switches processSource to querying only the listed
     * interfaces.
     */
    protected List<long[][]> getQuery(Id source)
    {
        return defaultQuery;
    }

    @Override
    protected final void runImpl()
    {
        // The push is paired with a pop in finally so the logging context is restored even when
        // runImpl0 throws.
        NestedContext.push("flowListener");
        try
        {
            runImpl0();
        }
        finally
        {
            NestedContext.pop();
        }
    }

    /**
     * Per-source settings in sourceConfig override the passed host, port and secret. The method
     * returns after the first request has been sent (async) or after the whole exchange has
     * finished (sync). IO failures are only logged; PDU failures also raise an alarm.
     */
    protected void processSource(Id source, String host, int port, String secret, ParameterMap sourceConfig, List<Long> sourceIfaceList)
    {
        try
        {
            // A missing or non-positive port falls back to the standard SNMP port 161.
            port = sourceConfig.getInt("snmp.port", port);
            if (port <= 0)
                port = 161;

            // Only "2" and "2c" select a v2c context; any other value, including the default "1",
            // uses a plain SnmpContext.
            final String version = sourceConfig.get("snmp.version", "1");

            host = sourceConfig.get("snmp.host", host);
            secret = sourceConfig.get("snmp.secret", secret);

            SnmpContext context = null;
            if ( version.equals("2") || version.equals("2c"))
                context = new SnmpContextv2c(host, port, "UDP");
            else
                context = new SnmpContext(host, port, "UDP");

            // A blank secret means the community string "public" is used.
            context.setCommunity(Utils.notBlankString(secret) ? secret :  "public");

            if (log.isDebugEnabled())
                log.debug("Sending requests for "+source.getId()+" ["+source.toString()+"] port "+port+" version "+version);

            Queue<Long> sourceIfaces = null;

            final List<long [][]> query = getQuery(source);

            // Both flags default to 1, so a source walks its whole interface table unless
            // configured otherwise.
            final boolean collectAll = sourceConfig.getInt("snmp.source.collectAll", 1) > 0;
            final boolean useIfIndex = sourceConfig.getInt("snmp.source.useIfIndex", 1) > 0;
            // -1 marks "no interface chosen yet": the request builders then ask for the bare
            // column OIDs, so GetNext starts from the first table row.
            Long iface = -1L;

            // The table walk is used only when collectAll and useIfIndex are both on and neither
            // octet column has a suffix. In every other case only interfaces listed for the source
            // are queried.
            if (!(collectAll && query.get(POS_IN_OCTETS_OID)[1] == null && query.get(POS_OUT_OCTETS_OID)[1] == null && useIfIndex))
            {
                log.debug("Collecting only exist in DB ifaces");
                // Nothing to query: the context is released and no request is sent.
                if (sourceIfaceList == null || sourceIfaceList.size()<=0)
                {
                    context.destroy();
                    return;
                }
                // Copied into a concurrent queue that each response consumes with poll. The first
                // interface is taken here and the rest drive the following requests.
                sourceIfaces = new ConcurrentLinkedQueue<Long>(sourceIfaceList);
                iface = sourceIfaces.poll();
            }
            else
                // collect all ifaces by walking the table
                sourceIfaceList = null;

            final int size = query.size();
            // Column prefixes matched against each response by position; a varbind leaving its
            // prefix ends the exchange.
            final varbind parent[] = new varbind[size];
            for(int i=0;i<size;i++)
            {
                parent[i] = new varbind(newAsnObjectId(query.get(i)[0]));
            }

            if (async)
                examineNext(source, useIfIndex, context, parent, sourceIfaceList, sourceIfaces, iface);
            else
                examineSync(source, useIfIndex, context, parent, sourceIfaceList, sourceIfaces, iface);
        }
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
        }
        catch (PduException e)
        {
            log.error(e.getMessage(), e);

            long curTime = System.currentTimeMillis();
            String alarmId = "snmp.source.error";

            // The alarm is sent only when AlarmSender allows it for this id within a 300000 ms
            // (five-minute) window, so repeated failures across sources do not flood alarms.
            if (AlarmSender.needAlarmSend(alarmId, curTime, 300000L))
            {
                StringBuilder text = new StringBuilder();
                text.append("Произошла ошибка при сборе логов с SNMP источника \"");
                text.append(source.toString());
                text.append("\". Возможно, источник неверно сконфигурирован. ");
                text.append("Проверьте значение переменной snmp.port\n\n");
                text.append("Текст ошибки: ").append(e.getMessage());

                AlarmSender.sendAlarm(new AlarmErrorMessage(alarmId, "Ошибка сбора логов с SNMP-источника", text.toString()), curTime);
            }
        }
    }

    /**
     * Subclass work, run inside the "flowListener" logging context set by runImpl.
     */
    protected abstract void runImpl0();

    /**
     * Hook called under the dataLogger lock after each record has been written; the default does
     * nothing.
     */
    protected void processFlow(Id source, long iface, SnmpFlowArray flowArray, long millis, Long hour)
    {
    }

    /**
     * Carries one request's state, meaning the source, context, prefixes, interface queue and the
     * interface asked for, into the response handling. A new observer is created for every
     * request.
     */
    private class RequestObserver
        implements Observer
    {
        private final Id source;
        private final SnmpContext context;
        private final varbind [] parent;
        private final Queue<Long> sourceIfaces;
        private final boolean useIfIndex;
        private final List<Long> sourceIfaceList;
        private final Long iface;

        public RequestObserver(Id source, SnmpContext context, varbind[] parent, List<Long> sourceIfaceList, Queue<Long> sourceIfaces, Long iface, boolean useIfIndex)
        {
            this.source = source;
            this.context = context;
            this.parent = parent;
            this.sourceIfaceList = sourceIfaceList;
            this.sourceIfaces = sourceIfaces;
            this.iface = iface;
            this.useIfIndex = useIfIndex;
        }

        @Override
        public void update(Observable observable, Object data)
        {
            // Asynchronous path: the observed object is the sent Pdu. A non-error status or any
            // exception destroys the context, which ends the request chain for this source.
            Pdu pdu = (Pdu)observable;

            int status = pdu.getErrorStatus();
            if (status == SnmpConstants.SNMP_ERR_NOERROR)
            {
                try
                {
                    varbind[] vars = pdu.getResponseVarbinds();
                    update(vars, status, pdu);
                }
                catch (PduException e)
                {
                    context.destroy();
                    log.error("update(): PduException "+e.getMessage(), e);
                }
                catch (Exception e)
                {
                    context.destroy();
                    log.error("update(): Exception "+e.getMessage(), e);
                }
            }
            else
            {
                context.destroy();

                // Only GENERR and NOSUCHNAME get explanatory messages; other statuses log just the
                // number.
                if (status == SnmpConstants.SNMP_ERR_GENERR)
                    log.error("The value of an object cannot be retrieved for reasons not covered by any of other errors. "
                        + "Community error or snmp agent not available?\n"
                        + pdu.toString());
                else if (status == SnmpConstants.SNMP_ERR_NOSUCHNAME)
                    log.error("The object is not available or the object's name does not exactly match.\n"
                        + pdu.toString());
                else
                    log.error("Snmp status: ---- " + status);
            }
        }

        /**
         * Synchronous path used by examineNextSync0. It returns the next interface to query, or
         * null when the exchange is over or failed, which ends the loop in examineSync.
         */
        public Long update(BlockPdu pdu, varbind[] vars)
        {
            int status = pdu.getErrorStatus();
            if (status == SnmpConstants.SNMP_ERR_NOERROR)
            {
                try
                {
                    return update(vars, status, pdu);
                }
                catch (PduException e)
                {
                    context.destroy();
                    log.error("update(): PduException "+e.getMessage(), e);
                }
                catch (Exception e)
                {
                    context.destroy();
                    log.error("update(): Exception "+e.getMessage(), e);
                }
            }
            else
            {
                context.destroy();

                if (status == SnmpConstants.SNMP_ERR_GENERR)
                    log.error("The value of an object cannot be retrieved for reasons not covered by any of other errors. "
                        + "Community error or snmp agent not available?\n"
                        + pdu.toString());
                else if (status == SnmpConstants.SNMP_ERR_NOSUCHNAME)
                    log.error("The object is not available or the object's name does not exactly match.\n"
                        + pdu.toString());
                else
                    log.error("Snmp status: ---- " + status);
            }
            return null;
        }

        /**
         * Validates the varbinds, builds one flow record, stores it under the dataLogger lock and
         * then picks the next interface. In async mode it sends the next request itself and
         * returns null; otherwise it returns that interface to the caller.
         */
        private Long update(varbind [] vars, int status, Object pdu) throws IOException, PduException
        {
            if (log.isDebugEnabled())
                log.debug("Recieve answer from "+source.getId()+" ["+source.toString()+"]");

            long curTime = System.currentTimeMillis();

            // Fewer than the four expected varbinds cannot form a record, so the exchange stops
            // here.
            if (vars.length < 4)
            {
                log.info("Break query by vars length.");
                context.destroy();
                return null;
            }

            for (int pos = 0, len = vars.length; pos < len; pos++)
            {
                AsnObjectId oid = vars[pos].getOid();
                AsnObject val = vars[pos].getValue();

                if (log.isDebugEnabled())
                    log.debug("var["+pos+"]: "+oid.toString()+"="+val);

                // Each varbind must stay under the column requested at the same position. When a
                // GetNext walk runs past the end of the table, the returned OID leaves the prefix
                // and the walk ends here.
                if (!oid.startsWith(parent[pos].getOid()))
                {
                    log.debug("Break query by prefix change.");
                    context.destroy();
                    return null;
                }
            }

            // uptime
            varbind uptime = vars[POS_UPTIME_OID];

            // ifindex
            varbind ifindex = vars[POS_IFINDEX_OID];

            final int uptimeData = getValue(uptime.getValue());
            final int ifindexData = getValue(ifindex.getValue());
            // Treats ifIndex as unsigned 32-bit: an int of -1 becomes 4294967295.
            final long iface = (long) ifindexData & 0xFFFFFFFFl;

            // IN_OCTETS
            varbind iface_in = vars[POS_IN_OCTETS_OID];

            // OUT_OCTETS
            varbind iface_out = vars[POS_OUT_OCTETS_OID];

            int val_in = getValue(iface_in.getValue());
            int val_out = getValue(iface_out.getValue());

            if (sourceIfaceList == null)
            {
                // In a table walk, GetNext on a column can return a row of a different interface
                // when that column lacks the current one. The last OID element is then not the
                // ifIndex, and the counter is replaced by 1.
                if (iface_in.getOid().getElementAt(iface_in.getOid().getSize()-1) != iface)
                {
                    // counter belongs to another iface: use minimal traffic value
                    if (log.isDebugEnabled())
                        log.debug("Replace IN_OCTETS to 1");
                    val_in = 1;
                }
            }

            if (sourceIfaceList == null)
            {
                if (iface_out.getOid().getElementAt(iface_out.getOid().getSize()-1) != iface)
                {
                    // counter belongs to another iface: use minimal traffic value
                    if (log.isDebugEnabled())
                        log.debug("Replace OUT_OCTETS to 1");
                    val_out = 1;
                }
            }

            // Build snmp flow record (17 ints)
            final ByteBuffer data = ByteBuffer.allocate(68);
            data.putInt(uptimeData);                                    // uptimeData
            // With useIfIndex the ifIndex from the response is stored; otherwise the interface
            // this request asked for is stored, cut to its low 32 bits.
            if (useIfIndex)
                data.putInt(ifindexData);                               // ifIndex
            else
                data.putInt((int) ((long) this.iface & 0xFFFFFFFFl));   // iface
            data.putInt(0);
            data.putInt(0);
            data.putInt(0);
            data.putInt(0);
            data.putInt(0);
            data.putInt(0);
            data.putInt(val_in);                                        // incomingBytes
            data.putInt(0);
            data.putInt(0);
            data.putInt(0);
            data.putInt(0);
            data.putInt(val_out);                                       // outputBytes
            data.putInt(0);
            data.putInt(0);
            data.putInt(0);

            // Truncates to the start of the hour in epoch time, for example 7250000 ms becomes
            // 7200000 ms.
            long curHour = curTime / 3600000 * 3600000;
            // The data logger, flowArrayMap and nextHourMap are shared between sources and responses,
            // so all updates are done under this lock.
            synchronized (dataLogger)
            {
                ConcurrentHashMap<Integer, IPHourlyDataLogEntry> flowData =
                    dataLogger.getForHourPart(curHour);

                try
                {
                    // Sets the limit to 68 and the position to 0 so the record can be parsed and
                    // then written.
                    data.flip();

                    SnmpFlowArray snmpArray = flowArrayMap.get(source.getId());
                    if (snmpArray == null)
                    {
                        snmpArray = new SnmpFlowArray(null, new HashMap<Integer, SnmpFlowRecord>());
                        flowArrayMap.put(source.getId(), snmpArray);
                    }

                    // No entry yet means this is the source's first response, so the last records
                    // are first reloaded from up to 24 earlier hourly logs.
                    Long time = nextHourMap.get(source.getId());
                    if (time == null)
                    {
                        final Calendar lastHour = new GregorianCalendar();
                        lastHour.setTimeInMillis(curHour);

                        reload(source, snmpArray.getLastSnmp(), lastHour);
                    }

                    snmpArray.parsePacket(data, curTime);

                    IPDataLogWriter writer = dataLogger.getWriter(flowData, writerMap, curHour, source);
                    // True on the first response and on the first response after the stored
                    // next-hour moment. The last records are written again into the current hour's
                    // log so each hour carries a starting point.
                    if (time == null || curTime > time)
                    {
                        // store last snmp records once per hour
                        if (sourceIfaceList == null)
                        {
                            // In walk mode every remembered interface is written; in listed mode
                            // only the configured interfaces that have a stored record.
                            for (SnmpFlowRecord rec : snmpArray.getLastSnmp().values())
                            {
                                writer.writeRecord(rec.getData(), rec.milliseconds);

                                // Resets the record buffer's position and limit so the same record
                                // can be read again at the next hourly write.
                                rec.getData().clear();
                            }
                        }
                        else
                        {
                            final Map<Integer, SnmpFlowRecord> lastSnmp = snmpArray.getLastSnmp();
                            for(Long sourceIface : sourceIfaceList)
                            {
                                // Last-record map keys are the interface's low 32 bits as an int,
                                // matching how interfaces are packed into records.
                                final Integer iface_ = (int) ((sourceIface.longValue()) & 0xFFFFFFFFL);

                                final SnmpFlowRecord rec = lastSnmp.get(iface_);

                                if (rec != null)
                                {
                                    writer.writeRecord(rec.getData(), rec.milliseconds);

                                    rec.getData().clear();
                                }
                            }
                        }

                        // The assignment also updates the local time, which is not read again
                        // afterwards.
                        nextHourMap.put(source.getId(), time = getNextHour(curTime));
                    }

                    // The record is written only if all 68 bytes are still unread after
                    // parsePacket; otherwise the mismatch is logged and nothing is written.
                    if (data.remaining() == 68)
                    {
                        writer.writeRecord(data, curTime);

                        SnmpWorker.this.processFlow(source, iface, snmpArray, curTime, curHour);
                    }
                    else
                        log.error("Data size = "+data.remaining() + " != record size");
                }
                catch (IOException e)
                {
                    log.error(e.getMessage(), e);
                }
            }

            Long nextIface = null;
            // In listed mode an empty queue ends the exchange. In walk mode the queue is null, and
            // the walk continues from the interface just answered.
            if (sourceIfaces != null && (nextIface = sourceIfaces.poll()) == null)
            {
                log.debug("Break query by last iface.");
                context.destroy();
                return null;
            }

            if (nextIface == null)
                nextIface = iface;

            // Async mode chains the next request from inside this callback and returns null so no
            // caller loops.
            if (SnmpWorker.this.async)
            {
                examineNext(source, useIfIndex, context, parent, sourceIfaceList, sourceIfaces, nextIface);
                return null;
            }

            return nextIface;
        }
    }


    /**
     * Walks back from checkHour one hour at a time, for at most 24 hours, and stops at the first
     * hour that yields any reader. Each reader gets the source's last-record map through the
     * context map. checkHour is modified in place, so the closing log shows the hour where the
     * search stopped.
     */
    private void reload(Id source, Map<Integer, SnmpFlowRecord> lastSnmp, Calendar checkHour)
    {
        log.info("Reloading last snmp messages for source " + source.getId() + " [" + source.toString() + "] from " + TimeUtils.format(checkHour, "dd.MM.yyyy HH:00:00"));

        for (int hours = 24; hours > 0; hours--)
        {
            IPHourlyDataLog hourlyDataLog = new IPHourlyDataLog(setup, sourceKey, source.getId(), checkHour);

            boolean hasData = false;
            try
            {
                FlowReader reader = null;
                Map<String, Object> context = new HashMap<String, Object>();
                context.put(" ru.seltevo.bgbilling.server.util.ip.datalog.snmp.SnmpDataLogReader.LAST_SNMP", lastSnmp);
                while((reader = hourlyDataLog.nextReader(context, false)) != null)
                {
                    hasData = true;

                    // read all chunks
                    while(reader.readChunk() != null)
                    {}
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }

            if (hasData)
                break;

            // go to previous hour
            checkHour.add(Calendar.HOUR, -1);
        }

        log.info("End reloading last snmp messages for source " + source.getId() + " [" + source.toString() + "] from " + TimeUtils.format(checkHour, "dd.MM.yyyy HH:00:00"));
    }

    /**
     * Accepts only signed and unsigned ASN.1 integers. An unsigned value keeps its low 32 bits, so
     * 4294967295 becomes -1 as an int. Any other type is logged and yields 0.
     */
    public int getValue(AsnObject value)
    {
        int val = 0;

        final Class<?> clazz = value.getClass();

        if (clazz == AsnInteger.class)
        {
            val = ((AsnInteger)value).getValue();
        }
        else if (clazz == AsnUnsInteger.class)
        {
            val = (int) (((AsnUnsInteger)value).getValue() & 0xFFFFFFFFl);
        }
        else
            log.error("Unknown value type: "+clazz.getName());

        return val;
    }

    /**
     * OID from its numbers (this snmp library takes the dotted text).
     */
    private static AsnObjectId newAsnObjectId(long [] oid)
    {
        StringBuilder sb = new StringBuilder();
        // Joins the numbers with dots, for example {1, 3, 6} becomes "1.3.6".
        for (long n : oid)
            sb.append(sb.length() > 0 ? "." : "").append(n);
        return new AsnObjectId(sb.toString());
    }

    /**
     * Appends the interface as the last element, for example column ...2.2.1.10 with interface 5
     * becomes ...2.2.1.10.5.
     */
    private AsnObjectId getAsnObjectId(long [] oid, long iface)
    {
        oid = Arrays.copyOf(oid, oid.length+1);
        oid[oid.length-1] = iface;
        return newAsnObjectId(oid);
    }

    /**
     * Builds column, interface, then suffix; with no suffix it defers to the two-argument form.
     * For example, {1, 2} with interface 7 and suffix {3, 4} gives length 5, puts 7 at index 2 and
     * copies the suffix into indexes 3 and 4, producing "1.2.7.3.4".
     */
    private AsnObjectId getAsnObjectId(long [] oid, long iface, long [] suffixOid)
    {
        if (suffixOid == null || suffixOid.length == 0)
            return getAsnObjectId(oid, iface);

        oid = Arrays.copyOf(oid, oid.length+1+suffixOid.length);
        oid[oid.length-1-suffixOid.length] = iface;
        System.arraycopy(suffixOid, 0, oid, oid.length-suffixOid.length, suffixOid.length);
        return newAsnObjectId(oid);
    }

    /**
     * Sends one request and registers a fresh RequestObserver, whose handler sends the following
     * request. Walk mode uses GetNext from the column prefixes or from the last interface; listed
     * mode uses Get on exact instances.
     */
    private void examineNext(Id source, boolean useIfIndex, SnmpContext context, varbind[] parent, List<Long> sourceIfaceList, Queue<Long> sourceIfaces, Long iface) throws IOException, PduException
    {
        final List<long [][]> queryOid = getQuery(source);

        varbind[] query = new varbind[queryOid.size()];
        // Walk mode asks GetNext for the uptime prefix, while listed mode uses UPTIME_OID because
        // a Get needs the exact instance.
        if (sourceIfaces == null)
            query[POS_UPTIME_OID] = new varbind(newAsnObjectId(queryOid.get(POS_UPTIME_OID)[0]));
        else
            query[POS_UPTIME_OID] = new varbind(newAsnObjectId(UPTIME_OID));

        for(int i=1,len=queryOid.size();i<len;i++)
        {
            long [][] oid = queryOid.get(i);
            if (iface == -1)
                query[i] = new varbind(newAsnObjectId(oid[0]));
            else
                query[i] = new varbind(getAsnObjectId(oid[0], iface, oid[1]));
        }

        if (sourceIfaces == null)
        {
            GetNextPdu req = new GetNextPdu_vec(context, query.length);
            for(int i=0, len=query.length;i<len;i++)
                req.addOid(query[i]);
            req.addObserver(new RequestObserver(source, context, parent, sourceIfaceList, sourceIfaces, iface, useIfIndex));
            req.send();
        }
        else
        {
            Pdu req = new GetPdu_vec(context, query.length);
            for(int i=0, len=query.length;i<len;i++)
                req.addOid(query[i]);
            req.addObserver(new RequestObserver(source, context, parent, sourceIfaceList, sourceIfaces, iface, useIfIndex));
            req.send();
        }
    }

    /**
     * Repeats blocking requests until the handler returns null: at the end of a walk, after the
     * last listed interface, or on any failure.
     */
    private void examineSync(Id source, boolean useIfIndex, SnmpContext context, varbind[] parent, List<Long> sourceIfaceList, Queue<Long> sourceIfaces, Long iface) throws IOException, PduException
    {
        while(iface != null)
        {
            iface = examineNextSync0(source, useIfIndex, context, parent, sourceIfaceList, sourceIfaces, iface);
        }
    }

    /**
     * Builds the same varbinds as examineNext, then waits for the response on a blocking PDU and
     * hands it to a new RequestObserver to get the next interface.
     */
    private Long examineNextSync0(Id source, boolean useIfIndex, SnmpContext context, varbind[] parent, List<Long> sourceIfaceList, Queue<Long> sourceIfaces, Long iface) throws IOException, PduException
    {
        final List<long [][]> queryOid = getQuery(source);

        varbind[] query = new varbind[queryOid.size()];
        if (sourceIfaces == null)
            query[POS_UPTIME_OID] = new varbind(newAsnObjectId(queryOid.get(POS_UPTIME_OID)[0]));
        else
            query[POS_UPTIME_OID] = new varbind(newAsnObjectId(UPTIME_OID));

        for(int i=1,len=queryOid.size();i<len;i++)
        {
            long [][] oid = queryOid.get(i);
            if (iface == -1)
                query[i] = new varbind(newAsnObjectId(oid[0]));
            else
                query[i] = new varbind(getAsnObjectId(oid[0], iface, oid[1]));
        }

        BlockPdu req = new BlockPdu(context);
        // pdu type depends on walking all ifaces or querying the listed ones
        req.setPduType(sourceIfaces == null ? 2 : 0);
        for(int i=0, len=query.length;i<len;i++)
            req.addOid(query[i]);
        varbind[] vb_resp = req.getResponseVariableBindings();

        // analise a result
        RequestObserver result = new RequestObserver(source, context, parent, sourceIfaceList, sourceIfaces, iface, useIfIndex);
        return result.update(req, vb_resp);
    }
}
