/*
 * Holds SNMP interface counters as a two-element flow array: slot 0 is an input record and slot 1
 * an output record, both refilled from a buffer for each log entry. Each entry is a timestamp
 * followed by the input, output and per-interface SNMP fields, read in that order. The
 * per-interface record lives in the lastSnmp map under the input's interface and is created the
 * first time that interface appears. The array reports size 0 when neither direction carried
 * octets, so callers see no flows for idle entries.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.snmp;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.SnmpFlowRecord;

/* SampleDate	Duration	Cisco192	ifindex0	ifindex0	ifindex0	ifindex0	SrcAddr		DstAddr			NextHop		InputIntface	OutputIntface	PktsSentLO	OctetsSentLO		PktsRecvedLO	OctetsRecvedLO	SrcPort		DstPort		SortType	Logname			IPProtocol	v4 Class	v4 ToSOctet	ifindex0	ASNumber	BGPPolicy	BGPNextHop	

	IpAddress	<=>	IpAddress
	1542			19527		11260		7165		5296		57			29				NoDir		0.560389
	1542			5170887		46208		19308		33932		22			6062			1.51093e+08
	2154			2155
	3024
*/
public class SnmpFlowArray extends FlowArray<SnmpFlowRecord>
{
    private static Logger logger = Logger.getLogger(SnmpFlowArray.class);
    private ByteBuffer data = null;
    /**
     * Shared with the input and output records; maps an interface number to its latest SNMP
     * record.
     */
    protected final Map<Integer, SnmpFlowRecord> lastSnmp;
    protected final SnmpFlowRecord.SnmpFlowInput input;
    protected final SnmpFlowRecord.SnmpFlowOutput output;
	private final Calendar calendar = Calendar.getInstance();

    public SnmpFlowArray(ByteBuffer readBuffer, Map<Integer, SnmpFlowRecord> lastSnmp)
    {
        super(new SnmpFlowRecord[2]);
        this.lastSnmp = lastSnmp;
        input = new SnmpFlowRecord.SnmpFlowInput(lastSnmp);
        output = new SnmpFlowRecord.SnmpFlowOutput(lastSnmp);
        this.array[0] = input;
        this.array[1] = output;
        this.size = 2;
        this.data = readBuffer;
    }

    /**
     * Чтение новой записи и помещение ее в хранилище.
     */
    public final boolean parsePacket(ByteBuffer readBuffer, final long millis)
    {
        // The three fillData calls read consecutive fields from the buffer's current position, so
        // their order must match the entry layout.
        input.fillData(readBuffer);
        input.milliseconds = millis;
        output.fillData(readBuffer);
        output.milliseconds = millis;

        SnmpFlowRecord snmp = lastSnmp.get(input.snmpGetInteface());
        if (snmp == null)
        {
            lastSnmp.put(input.snmpGetInteface(), snmp = new SnmpFlowRecord(null));
        }
        snmp.fillData(readBuffer);
        snmp.milliseconds = millis;

        if (input.octets == 0 && output.octets == 0)
            size = 0;
        else
            size = 2;

        return true;
    }

    /**
     * Чтение новой записи и помещение ее в хранилище.
     */
    public int next()
    {
        // Starts the scan at the buffer's current position.
        return next(data.position());
    }

    /**
     * Чтение новой записи и помещение ее в хранилище.
     *
     * @param offset - смещение записи в буфере
     */
    public int next(int offset)
	{
        logger.trace("next");
		// The caller's position is saved and restored before returning, so only the returned
		// offset tells where the next entry begins.
		int oldPosition = data.position();

		data.position(offset);
		// A relative read, which leaves the position at offset+8, where the fillData calls below
		// start reading.
		long milliseconds = data.getLong();

		//
		// пропускаем мусорные записи
		//
		while (true)
		{
			//
			// если год в пределах норм...
			//
			calendar.setTimeInMillis(milliseconds);
            int yy = calendar.get(Calendar.YEAR);

            calendar.setTimeInMillis(data.getLong(offset+8));

            // An entry is accepted when its timestamp year is 2000 to 2050 and the next long, read
            // as a time, is not in 2009. Otherwise the scan moves forward 8 bytes and tries again.
            if (calendar.get(Calendar.YEAR) != 2009 && yy >= 2000 && yy <= 2050)
            {
                input.fillData(data);
                input.milliseconds = milliseconds;
                output.fillData(data);
                output.milliseconds = milliseconds;

                SnmpFlowRecord snmp = lastSnmp.get(input.snmpGetInteface());
                if (snmp == null)
                {
                    lastSnmp.put(input.snmpGetInteface(), snmp = new SnmpFlowRecord(null));
                }
                snmp.fillData(data);
                snmp.milliseconds = milliseconds;

                //
                // возвращаем позицию
                //
                data.position(oldPosition);

                if (input.octets == 0 && output.octets == 0)
                    size = 0;
                else
                    size = 2;
                
                // Entries take 76 bytes, an 8-byte timestamp plus 68 bytes of fields, so an entry
                // accepted at offset 0 returns 76.
                return offset+8+68;
            }
            else
            {
                logger.warn("Seems log is corrupted");
            }
            // offset and the relative position advance together, so the next timestamp is read at
            // the new offset. A read past the buffer end throws instead of ending the scan.
            offset += 8;
            milliseconds = data.getLong();
		}
	}

    public Map<Integer, SnmpFlowRecord> getLastSnmp()
    {
        return lastSnmp;
    }
}
