/*
 * Filters NetFlow v9 NAT log records and passes the survivors to a subclass. The public process
 * method only acts on templates flagged as NAT logs. It reads each field the template defines at
 * that field's offset, turns the assign and unassign seconds into a millisecond span, and calls
 * the filtering overload. That overload drops records outside the time window, records with
 * another external address, and records whose port block covers none of the wanted ports, then
 * calls processFilter. ExportSENatLogProcessor implements processFilter by writing tab-separated
 * rows under a header that its constructor writes.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.network.flow.NetFlow9Template;
import ru.seltevo.bgbilling.kernel.network.flow.Netflow9Processor;
import ru.seltevo.common.inet.IpAddress;

abstract class SeNatLogProcessor implements Netflow9Processor
{
    /**
     * Lower bound of the time window in milliseconds; zero turns this bound off.
     */
    final long timeFromMillis;
    final long timeToMillis;
    /**
     * External address to match; null accepts any address.
     */
    final byte []extAddress;
    /**
     * Wanted external ports, or null when the port filter is off.
     */
    final int []extPorts;

    public SeNatLogProcessor(long timeFromMillis, long timeToMillis, byte []extAddress, Set<Integer> extPorts)
    {
        this.timeFromMillis = timeFromMillis;
        this.timeToMillis = timeToMillis;
        this.extAddress = extAddress;
        // A null or empty set turns the port filter off rather than rejecting every record.
        if(extPorts == null || extPorts.size() == 0)
            this.extPorts = null;
        else
        {
            this.extPorts = new int[extPorts.size()];
            int pos = 0;
            for(Integer port: extPorts)
                this.extPorts[pos++] = port;
        }
    }

    public void process(ByteBuffer readBuffer, int offset, long millis, NetFlow9Template template) throws Exception
    {
        if(!template.seNatLog)
            return;

        // Each field below seeks from offset on its own, so a field missing from the template
        // keeps its zero or null default and the read order does not matter.
        readBuffer.position(offset);

        int contextId = 0;
        int assignSec = 0;
        int unassignSec = 0;
        byte []intAddr = null;
        byte []extAddr = null;
        int extPortFirst = 0;
        int extPortLast = 0;

        if(template.natLogFieldIdxContextId.init)
        {
            readBuffer.position(offset+template.natLogFieldIdxContextId.offset);
            contextId = readBuffer.getInt();
        }

        if(template.natLogFieldIdxAssignTsSec.init)
        {
            readBuffer.position(offset+template.natLogFieldIdxAssignTsSec.offset);
            assignSec = readBuffer.getInt();
        }

        if(template.natLogFieldIdxUnassignTsSec.init)
        {
            readBuffer.position(offset+template.natLogFieldIdxUnassignTsSec.offset);
            unassignSec = readBuffer.getInt();
        }

        if(template.natLogFieldIdxIpv4IntAddr.init)
        {
            readBuffer.position(offset+template.natLogFieldIdxIpv4IntAddr.offset);
            intAddr = new byte[template.natLogFieldIdxIpv4IntAddr.length];
            readBuffer.get(intAddr);
        }

        if(template.natLogFieldIdxIpv4ExtAddr.init)
        {
            readBuffer.position(offset+template.natLogFieldIdxIpv4ExtAddr.offset);
            extAddr = new byte[template.natLogFieldIdxIpv4ExtAddr.length];
            readBuffer.get(extAddr);
        }

        if(template.natLogFieldIdxExtPortFirst.init)
        {
            readBuffer.position(offset+template.natLogFieldIdxExtPortFirst.offset);
            // Ports are unsigned 16-bit values; the mask turns a raw short of -1 into 65535.
            extPortFirst = readBuffer.getShort()&0xFFFF;
        }

        if(template.natLogFieldIdxExtPortLast.init)
        {
            readBuffer.position(offset+template.natLogFieldIdxExtPortLast.offset);
            extPortLast = readBuffer.getShort()&0xFFFF;
        }

        // Unassign gets 999 ms added so the span covers its whole last second: assignSec 100 and
        // unassignSec 105 give a span of 100000 to 105999.
        process(millis, assignSec*1000L, unassignSec*1000L+999L, intAddr, extAddr, extPortFirst, extPortLast);
    }

    protected void process(long millis, long assingMillis, long unassignMillis, byte []intAddress, byte []extAddress, int extPortFirst, int extPortLast)
        throws Exception
    {
        // Keeps any record whose span overlaps the window. With a lower bound of 105500 the span
        // above still passes; with 106000 it is dropped.
        if((timeFromMillis != 0 && timeFromMillis>unassignMillis) || (timeToMillis != 0 && timeToMillis<assingMillis))
            return;

        if(this.extAddress != null && !IpAddress.equals(this.extAddress, extAddress))
            return;

        if(extPorts != null)
        {
            boolean find = false;

            // A record passes if any wanted port lies in its inclusive block. With wanted ports
            // {80, 443}, a block of 400-500 passes on 443 and a block of 1000-1999 is dropped.
            for(int i=0, size = extPorts.length; i<size; i++)
            {
                int port = extPorts[i];
                if(extPortFirst <= port && extPortLast >= port)
                {
                    find = true;
                    break;
                }
            }
            if(!find)
                return;
        }

        processFilter(millis, assingMillis, unassignMillis, intAddress, extAddress, extPortFirst, extPortLast);
    }

    /**
     * Receives only records that passed every filter, with all times in milliseconds.
     */
    protected abstract void processFilter(long millis, long assingMillis, long unassignMillis, byte []intAddress, byte []extAddress, int extPortFirst, int extPortLast)
        throws IOException;

    public static class ExportSENatLogProcessor extends SeNatLogProcessor
    {
        /**
         * One Date is reused for every formatted time, so each instance formats one row at a time.
         */
        final Date utilDate = new Date();
        final Writer writer;
        final DateFormat format;

        public ExportSENatLogProcessor(long timeFromMillis, long timeToMillis, byte []extAddress, Set<Integer> extPorts,
            Writer writer, DateFormat format) throws IOException
        {
            super(timeFromMillis, timeToMillis, extAddress, extPorts);
            this.writer = writer;
            this.format = format;

            // The header is written once, at construction, so rows written later line up under
            // these seven columns.
            writer.write("Record time");
            writer.write('\t');

            writer.write("Assign time");
            writer.write('\t');

            writer.write("Unassign time");
            writer.write('\t');

            writer.write("Int. address");
            writer.write('\t');

            writer.write("Ext. address");
            writer.write('\t');

            writer.write("Ext. port first");
            writer.write('\t');

            writer.write("Ext. port last");
            writer.write('\n');
        }

        @Override
        protected void processFilter(long millis, long assingMillis, long unassignMillis, byte[] intAddress, byte[] extAddress, int extPortFirst, int extPortLast)
            throws IOException
        {
            // With no DateFormat, the three times are written as raw millisecond numbers.
            if(format != null)
            {
                utilDate.setTime(millis);
                writer.write(format.format(utilDate));
                writer.write('\t');
                utilDate.setTime(assingMillis);
                writer.write(format.format(utilDate));
                writer.write('\t');
                utilDate.setTime(unassignMillis);
                writer.write(format.format(utilDate));
            }
            else
            {
                writer.write(String.valueOf(millis));
                writer.write('\t');
                writer.write(String.valueOf(assingMillis));
                writer.write('\t');
                writer.write(String.valueOf(unassignMillis));
            }
            writer.write('\t');

            writer.write(IpAddress.toString(intAddress));
            writer.write('\t');

            writer.write(IpAddress.toString(extAddress));
            writer.write('\t');

            writer.write(String.valueOf(extPortFirst));
            writer.write('\t');

            writer.write(String.valueOf(extPortLast));
            writer.write('\n');
        }
    }
}
