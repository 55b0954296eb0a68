/*
 * Turns a 68-byte SNMP interface counter record into a flow-like Data entry whose octets are the
 * traffic since the previous record for the same interface. The base fillData reads the raw
 * counters at fixed offsets without moving the buffer. The Input and Output subclasses then look
 * up the earlier record in the shared lastSnmp map and derive octets from the input or output
 * counter, handling device restarts and 32-bit wraparound. getData writes uptime, interface and
 * both octet counters back at the offsets fillData reads, zero-filling the rest.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.common.ByteBufferUtils;

public class SnmpFlowRecord extends Data
{
	static final Logger logger = Logger.getLogger( SnmpFlowRecord.class );

	public static final int RECORD_SIZE = 68;

	/**
	 * Earlier record per interface number, read by the subclasses to compute deltas; nothing in
	 * this class writes to it.
	 */
	protected final Map<Integer, SnmpFlowRecord> lastSnmp;

	protected ByteBuffer data = ByteBuffer.allocate( RECORD_SIZE );

	/**
	 * Global switch, volatile so a change from another thread is seen by later parses; when on, a
	 * counter that wraps to exactly 0 yields zero traffic instead of a wrap delta.
	 */
	public static volatile boolean FIX_OVERFLOW = false;

	public SnmpFlowRecord( Map<Integer, SnmpFlowRecord> lastSnmp )
	{
		this.lastSnmp = lastSnmp;
	}

	public long getMilliseconds()
	{
		return milliseconds;
	}

	// ########## SNMP поля потока ##########
	protected int snmpInterface;
	protected long snmpInputOctets;
	protected long snmpOutputOctets;
	protected long snmpSysUptime;
	protected int snmpAdminStatus;
	protected int snmpOperStatus;
	protected long snmpStatusLastChange;

	public int snmpGetInteface()
	{
		return snmpInterface;
	}

	public void fillData( ByteBuffer byteBuffer )
	{
		// All reads use absolute offsets from this position, so the buffer position never advances
		// and the caller must step past the 68 bytes itself. Layout: uptime +0, interface +4,
		// admin status +20, oper status +24, last change +28, input octets +32, output octets +52.
		int offset = byteBuffer.position();

		snmpInterface = byteBuffer.getInt( offset + 1*4 );
		// Counters are unsigned 32-bit values widened to long, so bytes FF FF FF FF give
		// 4294967295 rather than -1.
		snmpInputOctets = byteBuffer.getInt( offset + 8*4 ) & 0xFFFFFFFFL;

		snmpOutputOctets = byteBuffer.getInt( offset + 8*4 + 5*4 ) & 0xFFFFFFFFL;

		snmpSysUptime = byteBuffer.getInt( offset ) & 0xFFFFFFFFL;
		snmpAdminStatus = byteBuffer.getInt( offset + 5*4 );
		snmpOperStatus = byteBuffer.getInt( offset + 6*4 );
		snmpStatusLastChange = byteBuffer.getInt( offset + 7*4 ) & 0xFFFFFFFFL;

		// SNMP records carry no packet details, so addresses are pointed at the IPv4 buffers and
		// cleared and the other flow fields zeroed; octets is left for the subclass to set.
		srcAddress.address = ipv4SrcAddress;
		srcAddress.clear();
		dstAddress.address = ipv4DstAddress;
		dstAddress.clear();
		nextHop = 0;
		packets = 0;
		first = 0;
		last = 0;
		srcPort = 0;
		dstPort = 0;
		diffServ = 0;

		byteBuffer.position( offset );
	}

	public static class SnmpFlowInput extends SnmpFlowRecord
	{
		public SnmpFlowInput( Map<Integer, SnmpFlowRecord> lastSnmp )
		{
			super( lastSnmp );
		}

		public void fillData( ByteBuffer byteBuffer )
		{
			super.fillData( byteBuffer );

			// The earlier record for this interface decides the delta; without one, octets is not
			// assigned by this method.
			SnmpFlowRecord snmp = lastSnmp.get( snmpInterface );

			if( snmp != null )
			{
				// проверить уменьшение счетчика трафика (перезагрузка, переполнение)
				boolean snmpNewer = true;

				// sysuptime уменьшается только при перезагрузке или переполнении (после 497 дней);
				// реально устройство могло быть перегружено до момента прибытия
				// данного snmp, тогда следует использовать значение как есть
				if( snmpSysUptime < snmp.snmpSysUptime && ( snmpNewer = milliseconds > snmp.milliseconds )
					|| milliseconds - snmp.milliseconds > snmpSysUptime )
				{
					// Since && binds tighter than ||, snmpNewer is only reassigned when uptime
					// went down. A lower uptime with an older timestamp sets it false and, unless
					// the wall-clock gap exceeds the uptime, ends in octets = 0 below. After a
					// restart the whole current counter counts as new traffic.
					logger.debug( "Hardware reset detected" );
					octets = snmpInputOctets;
				}
				else if(snmpNewer)
				{
				    // Counter went down with no restart: a wrap if this record is newer, otherwise
				    // an out-of-order record that adds nothing.
				    if( snmpInputOctets < snmp.snmpInputOctets )
				    {
					    if( milliseconds > snmp.milliseconds )
					    {
					    	if( logger.isDebugEnabled() )
					    	{
					    		// Uptime is divided by 10 only for this log line; the comparisons
					    		// above use the raw values.
					    		logger.debug( MessageFormat.format( "Counter overflow detected,  currentSysUpTime: {0,number,######0}, prevSysUpTime: {1,number,######0}, current: {2,time,yyyy-MM-dd HH:mm:ss}, prev: {3,time,yyyy-MM-dd HH:mm:ss}",
					    			snmpSysUptime/10, snmp.snmpSysUptime/10, new Date( milliseconds ), new Date( snmp.milliseconds ) ) );
					    	}

					    	// Wrap example: previous 4294967000, current 500 gives 4294967295 +
					    	// 500 - 4294967000 = 795.
					    	if( snmpInputOctets == 0 && FIX_OVERFLOW )
					    	{
								logger.warn( "Counter new value is 0." );
								// если после переполнения счетчик вернул 0, значение потока будет равно 0,
								// а значение счетчика выставляется как было до переполнения
								octets = 0;
								// Restoring the previous counter makes the next record's delta
								// start from the pre-wrap value; the alarm is raised only when
								// needAlarmSend allows it for this key within a one-hour window.
								snmpInputOctets = snmp.snmpInputOctets;

								String key = "ipn.snmp.overflowWithZero";
								long time = System.currentTimeMillis();
								if( AlarmSender.needAlarmSend( key, time, 60 * 60 * 1000L ) )
								{
									AlarmSender.sendAlarm( new AlarmErrorMessage( key, "Ошибка счетчика snmp", "Обнаружено переполнение счетчика snmp, однако новое значение счетчика интерфейса " + snmpInterface + " = 0." ), time );
								}
					    	}
					    	else
					    	{
					    		// переполнение 32-битного счетчика
							    octets = 0xFFFFFFFFL + snmpInputOctets - snmp.snmpInputOctets;
					    	}
					    }
					    else
					    {
							// The counter is lower and the record is not newer, so it is treated
							// as stale.
							octets = 0;
					    }
				    }
				    else
				    {
				    	// обычное обновление счетчика
				    	octets = snmpInputOctets - snmp.snmpInputOctets;
				    }
				}
				else
				{
					// Uptime dropped but the record's timestamp is not newer than the stored one.
					octets = 0;
				}
			}

			// описание потока
			inputInterface = snmpInterface;
			// -1 marks the unused direction; the Output subclass sets inputInterface to -1
			// instead.
			outputInterface = -1;
		}
	}

	public static class SnmpFlowOutput extends SnmpFlowRecord
	{
		public SnmpFlowOutput( Map<Integer, SnmpFlowRecord> lastSnmp )
		{
			super( lastSnmp );
		}

		/**
		 * Same delta rules as the input side, applied to the output counter at offset +52.
		 */
		public void fillData( ByteBuffer byteBuffer )
		{
			super.fillData( byteBuffer );

			SnmpFlowRecord snmp = lastSnmp.get( snmpInterface );

			if( snmp != null )
			{
				// проверить уменьшение счетчика трафика (перезагрузка, переполнение)
				boolean snmpNewer = true;

				// sysuptime уменьшается только при перезагрузке или переполнении (после 497 дней);
				// реально устройство могло быть перегружено до момента прибытия
				// данного snmp, тогда следует использовать значение как есть
				if( snmpSysUptime < snmp.snmpSysUptime && ( snmpNewer = milliseconds > snmp.milliseconds )
					|| milliseconds - snmp.milliseconds > snmpSysUptime )
				{
					logger.debug( "Hardware reset detected" );
					octets = snmpOutputOctets;
				}
				else if(snmpNewer)
				{
				    if( snmpOutputOctets < snmp.snmpOutputOctets )
				    {
					    if( milliseconds > snmp.milliseconds )
					    {
					    	if( logger.isDebugEnabled() )
					    	{
					    		logger.debug( MessageFormat.format( "Counter overflow detected,  currentSysUpTime: {0,number,######0}, prevSysUpTime: {1,number,######0}, current: {2,time,yyyy-MM-dd HH:mm:ss}, prev: {3,time,yyyy-MM-dd HH:mm:ss}",
					    			snmpSysUptime/10, snmp.snmpSysUptime/10, new Date( milliseconds ), new Date( snmp.milliseconds ) ) );
					    	}

					    	if( snmpOutputOctets == 0 && FIX_OVERFLOW )
					    	{
								logger.warn( "Counter new value is 0." );
								// если после переполнения счетчик вернул 0, значение потока будет равно 0,
								// а значение счетчика выставляется как было до переполнения
								octets = 0;
								snmpOutputOctets = snmp.snmpOutputOctets;

								String key = "ipn.snmp.overflowWithZero";
								long time = System.currentTimeMillis();
								if( AlarmSender.needAlarmSend( key, time, 60 * 60 * 1000L ) )
								{
									AlarmSender.sendAlarm( new AlarmErrorMessage( key, "Ошибка счетчика snmp", "Обнаружено переполнение счетчика snmp, однако новое значение счетчика интерфейса " + snmpInterface + " = 0." ), time );
								}
					    	}
					    	else
					    	{
					    		// переполнение 32-битного счетчика
							    octets = 0xFFFFFFFFL + snmpOutputOctets - snmp.snmpOutputOctets;
					    	}
					    }
					    else
					    {
							octets = 0;
					    }
				    }
				    else
				    {
				    	// обычное обновление счетчика
				    	octets = snmpOutputOctets - snmp.snmpOutputOctets;
				    }
				}
				else
				{
					octets = 0;
				}
			}

			// описание потока
			inputInterface = -1;
			outputInterface = snmpInterface;
		}
	}

	/**
	 * The buffer is rewound so it can be read from the start; the admin, oper and last-change
	 * fields are written as zeros, so reading it back loses them.
	 */
	public ByteBuffer getData()
	{
		ByteBuffer bb = ByteBuffer.allocate( RECORD_SIZE );

		ByteBufferUtils.putUnsignedInt( bb, snmpSysUptime );

		bb.putInt( snmpInterface );
		bb.putInt( 0 );
		bb.putInt( 0 );
		bb.putInt( 0 );
		bb.putInt( 0 );
		bb.putInt( 0 );
		bb.putInt( 0 );

		ByteBufferUtils.putUnsignedInt( bb, snmpInputOctets );

		bb.putInt( 0 );
		bb.putInt( 0 );
		bb.putInt( 0 );
		bb.putInt( 0 );

		ByteBufferUtils.putUnsignedInt( bb, snmpOutputOctets );

		bb.putInt( 0 );
		bb.putInt( 0 );
		bb.putInt( 0 );

		bb.rewind();

		return bb;
	}

	public String toString()
	{
		StringBuilder result = new StringBuilder( 50 );

		result.append( "Flow " );
		result.append( getInputInterface() );
		result.append( ":" );
		result.append( IPUtils.convertLongIpToString( getSrcAddress() ) );
		result.append( ":" );
		result.append( getSrcPort() );
		result.append( " / " );
		result.append( getOutputInterface() );
		result.append( ":" );
		result.append( IPUtils.convertLongIpToString( getDstAddress() ) );
		result.append( ":" );
		result.append( getDstPort() );
		result.append( " " );
		result.append( getOctets() );
		result.append( " nextHop: " );
		result.append( IPUtils.convertLongIpToString( getNextHop() ) );

		return result.toString();
	}
}
