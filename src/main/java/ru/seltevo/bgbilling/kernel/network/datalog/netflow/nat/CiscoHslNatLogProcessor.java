/*
 * Collects Cisco high-speed-logging NAT events from NetFlow v9 records, filtered by translated
 * address and port, into a time-sorted store. On flush it joins each translation's create and
 * delete events into one interval. process decodes one record at the template's field offsets and
 * appends a NatLogHsl to sortedLog. flush walks sortedLog in time order, matches events by the key
 * defined in NatLogHsl.equals, and hands each interval to the abstract process hook.
 * ExportCiscoNatLogProcessor implements that hook by dropping intervals outside the requested
 * window and writing tab-separated lines.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.worker.Recyclable;

/**
 * Обработчик экспорта логов из Cisco HSL NAT.
 *
 * HSL (High-Speed Logging) Cisco NAT.
 *
 */
abstract class CiscoHslNatLogProcessor
    implements Netflow9Processor, Recyclable, Flushable
{
    /**
     * The header row is written in the constructor, so it appears as soon as an instance is
     * created, even if no record ever reaches processFilter.
     */
    public static class ExportCiscoNatLogProcessor
        extends CiscoHslNatLogProcessor
    {
        /**
         * Window bounds in epoch millis; 0 on either side means no bound on that side.
         */
        final long timeFromMillis, timeToMillis;
        /**
         * A single Date is reused for every formatted timestamp instead of allocating one per
         * line.
         */
        final Date utilDate = new Date();
        final Writer writer;
        /**
         * When null, times are printed as raw millis instead of formatted text.
         */
        final DateFormat format;

        public ExportCiscoNatLogProcessor(
            long timeFromMillis,
            long timeToMillis,
            byte[] extAddress,
            Set<Integer> extPorts,
            Writer writer,
            DateFormat format
            )
            throws IOException
        {
            super(extAddress, extPorts);

            this.timeFromMillis = timeFromMillis;
            this.timeToMillis = timeToMillis;
            this.writer = writer;
            this.format = format;

            // The header columns follow the same order in which processFilter writes each line.
            writer.write("Assign time");
            writer.write('\t');
            writer.write("Unassign time");
            writer.write('\t');
            writer.write("Int. address");
            writer.write('\t');
            writer.write("Int. port");
            writer.write('\t');
            writer.write("Ext. address");
            writer.write('\t');
            writer.write("Ext. port");
            writer.write('\t');
            writer.write("VRF ID");
            writer.write('\t');
            writer.write("Protocol");
            writer.write('\n');
        }


        @Override
        protected void process(
            NatLogHsl natLogHSL,
            long millisFrom,
            long millisTo)
            throws IOException
        {
            // Overlap test: a record is dropped only when it ends before timeFrom or starts after
            // timeTo. A zero millisTo (unknown end) skips the timeFrom check, so an unmatched add
            // is checked only against timeTo and an unmatched delete only against timeFrom.
            if ( timeFromMillis != 0 && millisTo != 0 && timeFromMillis > millisTo || timeToMillis != 0 && timeToMillis < millisFrom )
            {
                return;
            }

            processFilter(millisFrom, millisTo, natLogHSL.intAddress, natLogHSL.extAddress, natLogHSL.intPort, natLogHSL.extPort, natLogHSL.vrfId, natLogHSL.protocol);
        }


        /**
         * Writes one tab-separated line per translation. With a format, a 0 time leaves its column
         * empty; without one, the 0 is printed as is. For example, an add that was never deleted
         * prints as "1000<TAB>0<TAB>..." in raw mode.
         */
        protected void processFilter(
            long assingMillis,
            long unassignMillis,
            byte[] intAddress,
            byte[] extAddress,
            int intPort,
            int extPort,
            int vrfId,
            byte protocol
            )
            throws IOException
        {
            if ( format != null )
            {
                if ( assingMillis != 0 )
                {
                    utilDate.setTime(assingMillis);
                    writer.write(format.format(utilDate));
                }
                writer.write('\t');
                if ( unassignMillis != 0 )
                {
                    utilDate.setTime(unassignMillis);
                    writer.write(format.format(utilDate));
                }
            }
            else
            {
                writer.write(String.valueOf(assingMillis));
                writer.write('\t');
                writer.write(String.valueOf(unassignMillis));
            }

            writer.write('\t');
            writer.write(IpAddress.toString(intAddress));
            writer.write('\t');
            writer.write(String.valueOf(intPort));

            writer.write('\t');
            writer.write(IpAddress.toString(extAddress));
            writer.write('\t');
            writer.write(String.valueOf(extPort));

            writer.write('\t');
            // vrfId arrives as a signed int, so masking to long prints it unsigned: 0xFFFFFFFF
            // prints as 4294967295 rather than -1.
            writer.write(String.valueOf(vrfId & 0xFFFFFFFFL));
            writer.write('\t');
            writer.write(String.valueOf(protocol));

            writer.write('\n');
        }
    }


    /**
     * Orders events by timestamp only; equal times compare as 0, so their relative order is left
     * to the sort.
     */
    private final static Comparator<NatLogHsl> COMPARATOR = new Comparator<NatLogHsl>()
    {
        @Override
        public int compare(NatLogHsl o1, NatLogHsl o2)
        {
            return o1.millis < o2.millis ? -1 : o1.millis == o2.millis ? 0 : 1;
        }
    };

    /**
     * Events are buffered through NatLogHslSort so that flush can iterate them by time; 500_000 is
     * passed as the sort's buffer size.
     */
    private final NatLogHslSort sortedLog = new NatLogHslSort(COMPARATOR, 500_000);
    /**
     * Optional filter on the translated address; null accepts any address.
     */
    private final byte[] extAddress;
    /**
     * Copied into an array for a linear scan per record; null means no port filter, so an empty
     * set also accepts every port.
     */
    private final int[] extPorts;

    public CiscoHslNatLogProcessor(byte[] extAddress, Set<Integer> extPorts)
    {
        this.extAddress = extAddress;
        if ( extPorts == null || extPorts.size() == 0 )
        {
            this.extPorts = null;
        }
        else
        {
            this.extPorts = new int[extPorts.size()];
            int pos = 0;
            for ( Integer port : extPorts )
            {
                this.extPorts[pos++] = port;
            }
        }
    }


    /**
     * Each field read positions the buffer absolutely at offset plus that field's template offset,
     * so the read order is free. A field the template lacks keeps its default of 0 or null.
     */
    @Override
    public void process(final ByteBuffer readBuffer, final int offset,
            long millis, NetFlow9Template template) throws Exception
    {
        if ( !template.hslNatLog )
        {
            return;
        }

        byte[] intAddr = null;
        int intPort = 0;
        byte[] extAddress = null;
        int extPort = 0;
        int vrfId = 0;
        byte protocol = 0;

        readBuffer.position(offset + template.hslNatLogFieldEvent.offset);
        // Event 0 is skipped, 1 marks a translation create, and any other nonzero value is treated
        // as a delete.
        final byte event = readBuffer.get();
        if ( event == 0 )
        {
            return;
        }

        final boolean add = event == 1;

        if ( template.hslNatLogFieldTranslatedSourceIpAddr.init )
        {
            readBuffer.position(offset + template.hslNatLogFieldTranslatedSourceIpAddr.offset);
            extAddress = new byte[template.hslNatLogFieldTranslatedSourceIpAddr.length];
            readBuffer.get(extAddress);
        }

        // The address filter runs before the remaining fields are read, so a rejected record costs
        // only the event and address reads.
        if ( this.extAddress != null && !IpAddress.equals(this.extAddress, extAddress) )
        {
            return;
        }

        if ( template.hslNatLogFieldTranslatedSourcePort.init )
        {
            readBuffer.position(offset + template.hslNatLogFieldTranslatedSourcePort.offset);
            // Masking turns the signed short into an unsigned port from 0 to 65535.
            extPort = readBuffer.getShort() & 0xFFFF;
        }

        if ( extPorts != null )
        {
            boolean find = false;
            for ( int i = 0, size = extPorts.length; i < size; i++ )
            {
                if ( extPorts[i] == extPort )
                {
                    find = true;
                    break;
                }
            }

            if ( !find )
            {
                return;
            }
        }

        if ( template.ip4SrcAddressItem.init )
        {
            readBuffer.position(offset + template.ip4SrcAddressItem.offset);
            intAddr = new byte[template.ip4SrcAddressItem.length];
            readBuffer.get(intAddr);
        }

        if ( template.l4SrcPortItem.init )
        {
            readBuffer.position(offset + template.l4SrcPortItem.offset);
            intPort = readBuffer.getShort() & 0xFFFF;
        }

        if ( template.hslNatLogFieldTimestamp.init )
        {
            readBuffer.position(offset + template.hslNatLogFieldTimestamp.offset);
            // When the record carries its own timestamp, that value replaces the millis passed in
            // by the caller.
            millis = readBuffer.getLong();
        }

        if ( template.hslNatLogFieldVrfId.init )
        {
            readBuffer.position(offset + template.hslNatLogFieldVrfId.offset);
            vrfId = readBuffer.getInt();
        }

        if ( template.protocolItem.init )
        {
            readBuffer.position(offset + template.protocolItem.offset);
            protocol = readBuffer.get();
        }

        // millis and add travel with the event but are not part of its equality key, which is what
        // lets flush pair a create with its delete.
        NatLogHsl natLogHSL = new NatLogHsl(intAddr, intPort, extAddress, extPort, vrfId, protocol, millis, add);

        sortedLog.add(natLogHSL);
    }


    @Override
    public void recycle()
    {
        sortedLog.recycle();
    }


    /**
     * Pairs create and delete events for the same translation key in time order and emits one line
     * per translation. A delete seen before any add is parked in deletesMap; an add arriving
     * after it emits that delete with 0 start time and begins a new translation. Events left
     * unmatched are emitted with 0 for the
     * missing time.
     */
    @Override
    public void flush()
        throws IOException
    {
        final Map<NatLogHsl, NatLogHsl> addsMap = new HashMap<NatLogHsl, NatLogHsl>();
        final Map<NatLogHsl, NatLogHsl> deletesMap = new HashMap<NatLogHsl, NatLogHsl>();

        // Trace for one key: a delete at 5 is parked; an add at 10 emits (0, 5) and opens a
        // translation; a delete at 20 emits (10, 20).
        for ( NatLogHsl natLogHSL : sortedLog )
        {
            if ( natLogHSL.add )
            {
                NatLogHsl deletes = deletesMap.remove(natLogHSL);
                if ( deletes == null )
                {
                    // A second add for the same key before any delete replaces the first in
                    // addsMap, so only the later start time is emitted.
                    addsMap.put(natLogHSL, natLogHSL);
                }
                else
                {
                    // The parked delete is emitted first as an interval with an unknown start,
                    // then this add starts a fresh translation.
                    process(deletes, 0, deletes.millis);
                    addsMap.put(natLogHSL, natLogHSL);
                }
            }
            else
            {
                NatLogHsl adds = addsMap.remove(natLogHSL);
                if ( adds == null )
                {
                    deletesMap.put(natLogHSL, natLogHSL);
                }
                else
                {
                    process(adds, adds.millis, natLogHSL.millis);
                }
            }
        }

        // Clearing after the loop leaves sortedLog empty for the next round of process calls.
        sortedLog.clear();

        // Deletes never matched by an add become intervals with start 0.
        for ( NatLogHsl natLogHSL : deletesMap.values() )
        {
            process(natLogHSL, 0, natLogHSL.millis);
        }

        deletesMap.clear();

        // Adds still open when the data ends become intervals with end 0.
        for ( NatLogHsl natLogHSL : addsMap.values() )
        {
            process(natLogHSL, natLogHSL.millis, 0);
        }

        addsMap.clear();
    }

    /**
     * Receives one translation interval; millisFrom or tillMillis is 0 when that end was not seen
     * in the data.
     */
    protected abstract void process(NatLogHsl natLogHsl, long millisFrom, long tillMillis)
        throws IOException;
}
