package ru.seltevo.bgbilling.kernel.network.flow;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/*

Flow sample

flows data
 UINT32 format (1 - flow data, 3 - expanded)
 UINT32 flow data length
 (FlowData)
 
FlowData

 UINT32 sequence number
 UINT32 source ID (type and value in expanded format)
 UINT32 sampling rate
 UINT32 sample pool
 UINT32 drops
 UINT32 input (format and value in expanded format)
 UINT32 output (format and value in expanded format)
 UINT32 flow records count
 
Flow records 

 UINT32 format (1 - raw packet, 3 - sample data, 1002 router data)
 UINT32 flow record length
 
1 - raw packet data

 UINT32 format header (1 - ethernet, 11 - ipv4)
 UINT32 length of sampled data
 UINT32 stripped bytes (sFlow version 5 and above)
 UINT32 header size
 data
 
1002

 UINT32 nextHop address type (1 - ipv4, otherwise ipv6)
 attrubutes
  if ipv4
   UINT32 nextHop ipv4
  else
   16 bytes nextHop ipv6
 
 UINT32 src mask len
 UINT32 dst mask len
*/

public class SFlowRecord extends Data
{
	private static Logger logger = Logger.getLogger( SFlowRecord.class );
	
	private static final int NFT_ETHHDR_SIZ = 14;
	private static final int NFT_IP_HEADER_SIZE = 20;
	private static final int NFT_MIN_SIZ = NFT_ETHHDR_SIZ + NFT_IP_HEADER_SIZE;
	private static final int NFT_MAX_8023_LEN = 1500;


	class PACKET_HEADER_PROTOCOL
	{
		public static final int HEADER_ETHERNET_ISO8023  = 1;    // ETHERNET
		public static final int HEADER_ISO88024_TOKENBUS = 2;    // TOKENBUS
		public static final int HEADER_ISO88025_TOKENRING= 3;    // TOKENRING
		public static final int HEADER_FDDI              = 4;
		public static final int HEADER_FRAME_RELAY       = 5;
		public static final int HEADER_X25               = 6;
		public static final int HEADER_PPP               = 7;
		public static final int HEADER_SMDS              = 8;
		public static final int HEADER_AAL5              = 9;
		public static final int HEADER_AAL5_IP           = 10;   /* e.g. Cisco AAL5 mux */
		public static final int HEADER_IPv4              = 11;
		public static final int HEADER_IPv6              = 12;
		public static final int HEADER_MPLS              = 13;
	}

	class SFLOW_TYPE_TAG
	{
		public static final int FLOW_HEADER        = 1; /* Packet headers are sampled */
		public static final int FLOW_ETHERNET      = 2; /* MAC layer information */
		public static final int FLOW_IPV4          = 3; /* IP version 4 data */
		public static final int FLOW_IPV6          = 4; /* IP version 6 data */
		public static final int FLOW_EX_SWITCH     = 1001;
		public static final int FLOW_EX_ROUTER     = 1002;
		public static final int FLOW_EX_GATEWAY    = 1003;
		public static final int FLOW_EX_USER       = 1004; /* Extended proxy request */
		public static final int FLOW_EX_URL        = 1005;
		public static final int FLOW_EX_MPLS       = 1006;
		public static final int FLOW_EX_NAT        = 1007;
		public static final int FLOW_EX_MPLS_TUNNEL = 1008;
		public static final int FLOW_EX_MPLS_VC    = 1009;
		public static final int FLOW_EX_MPLS_FTN   = 1010;
		public static final int FLOW_EX_MPLS_LDP_FEC  = 1011;
		public static final int FLOW_EX_VLAN_TUNNEL = 1012;  /* Extended VLAN tunnel information */
		public static final int SFLFLOW_EX_PROCESS = 17612803;
	}

	class SFLOW_SAMPLE_FORMAT
	{
		public static final int FLOW_SAMPLE         = 1;  /* enterprise = 0 : format = 1 */
		public static final int COUNTERS_SAMPLE     = 2;  /* enterprise = 0 : format = 2 */
		public static final int FLOW_SAMPLE_EXPANDED      = 3;  /* enterprise = 0 : format = 3 */
		public static final int COUNTERS_SAMPLE_EXPANDED  = 4;  /* enterprise = 0 : format = 4 */
	}


	
	private static final long getUnsignedInt( ByteBuffer data )
	{
	    // The mask makes the 32-bit value unsigned, e.g. 0xFFFFFFFF becomes 4294967295 rather than
	    // -1.
	    return data.getInt() & 0x000000000FFFFFFFFL;
	}

	private static final short getUnsignedByte( ByteBuffer data )
	{
	    return (short)( data.get() & 0x000000000FF);
	}

	private static final int getUnsignedShort( ByteBuffer data )
	{
	    return data.getShort() & 0x00000000FFFF;
	}

    int sFlowVersion;
    
	public SFlowRecord()
	{		
	}

    public void setMilliseconds( long milliseconds )
	{
	    this.milliseconds = milliseconds;
    }

    /**
     * Parses one flow sample at the buffer position and fills this record; counter samples and
     * other formats leave it zeroed. Throws BufferUnderflowException on a truncated sample.
     */
    public void fillData( ByteBuffer data )
	{
		octets = 0;
		packets = 0;
		first = 0;
		last = 0;
		nextHop = 0;
		inputInterface = 0;
		outputInterface = 0;
		srcAddress.address = ipv4SrcAddress;
		srcAddress.clear();
		srcPort = 0;
		dstAddress.address = ipv4DstAddress;
		dstAddress.clear();
		dstPort = 0;
		diffServ = 0;
		this.protocol = 0;

		int formatSampleData = data.getInt();
		data.getInt();	// sample length
			
		if( formatSampleData == SFLOW_SAMPLE_FORMAT.FLOW_SAMPLE || formatSampleData == SFLOW_SAMPLE_FORMAT.FLOW_SAMPLE_EXPANDED )
		{
			boolean expanded = formatSampleData == SFLOW_SAMPLE_FORMAT.FLOW_SAMPLE_EXPANDED;
				
			data.getInt();	// sequence
				
			// source id
			if( expanded )
			{
				data.getInt();
				data.getInt();
			}
			else
			{
				data.getInt();
			}
			
			// sampling rate
			packets = getUnsignedInt( data );
				
			data.getInt();	// sample pool
			data.getInt();	// drops
			
			// input interface
			if( expanded )
			{
				data.getInt();
				inputInterface = data.getInt();
				data.getInt();
				outputInterface = data.getInt();				
			}
			else
			{
				// In the compact format the top two bits hold a format, masked off; only the low
				// 16 bits are kept as the interface index.
				inputInterface = (int)( getUnsignedInt( data ) & 0x3FFFFFFF & 0xFFFF );
				outputInterface = (int)( getUnsignedInt( data ) & 0x3FFFFFFF & 0xFFFF );
			}
				
			long recordsCount = getUnsignedInt( data );
			
			int sampleCounter = 0;

			for( long recordNum = 0; recordNum < recordsCount; recordNum++ )
			{
				// Earlier records may have shrunk the limit to a packet header; restore it so this
				// record's tag and length can be read.
				data.limit( data.capacity() );

				int formatFlowData = data.getInt();
				int flowDataLength = data.getInt();
				int sampleStartPos = data.position();

				// A negative or overrunning length is treated like a short buffer, so the caller
				// sees the same exception as for truncated data.
				if( flowDataLength < 0 || flowDataLength > data.remaining() )
				{
					throw new BufferUnderflowException();
				}

				int offsetToIPV4 = 0;

				switch( formatFlowData )
				{
					case SFLOW_TYPE_TAG.FLOW_EX_ROUTER: {

						int ipv = data.getInt();
						
						if( ipv == 1 )
						{
							nextHop = getUnsignedInt( data );
						}
						else
						{
							data.get( new byte[16] );
						}
						
						data.getInt(); // src mask len
						data.getInt(); // dst mask len
					}
					break;

					default: {
						// Only reached by unknown tags; the seek after the switch sets the same
						// position anyway.
						data.position( data.position() + flowDataLength );

						break; }

					case SFLOW_TYPE_TAG.FLOW_HEADER: {

						int headerProtocol = data.getInt();
						long sampledPacketSize = getUnsignedInt( data );
						long stripped = 0;

						// sFlowVersion is not set here, so the caller must set it before parsing;
						// the stripped field is read only from version 5 on.
						if( sFlowVersion >= 5 )
						{
							stripped = getUnsignedInt( data );
						}

						int headerLen = data.getInt();
						int startPos = data.position();

						if( headerLen < 0 || headerLen > data.remaining() )
						{
							throw new BufferUnderflowException();
						}

						// Limit reads to the sampled header bytes; any read past them throws
						// instead of running into the next record.
						data.limit( startPos + headerLen  );

						int typeLen = 0;

						if( headerProtocol == PACKET_HEADER_PROTOCOL.HEADER_ETHERNET_ISO8023 )
						{
							// Ethernet frame
							logger.debug( "Ethernet header" );

							if( headerLen < NFT_ETHHDR_SIZ )
								break;
							
							byte [] dstMAC = new byte[6];
							byte [] srcMAC = new byte[6];
							
							data.get( dstMAC );
							data.get( srcMAC );

							typeLen = getUnsignedShort( data );														

							if( typeLen == 0x8100 )
							{
								// 802.1Q VLAN
								getUnsignedShort( data );
								typeLen = getUnsignedShort( data );
							}

							// 34 bytes are needed for Ethernet plus a minimal IPv4 header.
							if( headerLen < NFT_MIN_SIZ )
							{
								logger.debug( "not enough for an IPv4 header" );
								break; // enough for an IP header?
							}

							if( typeLen == 0x0200 || typeLen == 0x0201 || typeLen == 0x0600 )
							{
								// Novell IPX
								logger.debug( "IPX" );
								break;
							}

							if( typeLen <=  NFT_MAX_8023_LEN )
							{
								data.mark();

								// An 802.3 length field is followed by LLC; AA AA 03 with a zero
								// OUI means SNAP carrying an EtherType.
								if( data.get() == (byte)0xaa && data.get() == (byte)0xaa && data.get() == 0x3 )
								{
									if( !( data.get() == 0 && data.get() == 0 && data.get() == 0 ) )
									{
										//	No further decode for vendor-specific protocol (VSNAP_OUI/cdpsnap
										logger.debug( "No further decode for vendor-specific protocol (VSNAP_OUI)" );
										break;
									}
									
									typeLen = getUnsignedShort( data );
								}
								else if( data.reset() == null || data.get() != 6 || data.get() != 6 || data.get() != 1 )
								{
									logger.debug( "assume 802.3+802.2 header, no SNAP" );
									break; // huh?  assume 802.3+802.2 header, no SNAP
								}
								else
									typeLen = 0x0800; // IP
							}

							data.mark();

							if( typeLen ==  0x0800 )
							{
								// IP
								logger.debug( "IPV4" );
								
								if( data.limit() - data.position() < NFT_IP_HEADER_SIZE )
								{
									logger.debug( "Small header size" );
									break;
								}
										
								byte version = data.get();
										
								// IPv4							
								if( ( version >> 4 ) != 4 )
								{
									logger.debug( "not version 4" );
									break;
								}
										
								if( ( version & 0xF ) < 5 )
								{
									logger.debug( "not IP (hdr len must be 5 quads or more)" );
									break; // not IP (hdr_len must be 5 quads or more)
								}

								// Position is one byte into the IP header here, so the offset
								// counts that version byte too: 14 + 1 = 15 for untagged Ethernet.
								offsetToIPV4 = data.position() - startPos;
								headerProtocol = PACKET_HEADER_PROTOCOL.HEADER_IPv4;
							}

							if( typeLen == 0x86DD )
							{
								byte version = data.get();

								if( ( version >> 4 ) != 6 )
									break;


								offsetToIPV4 = data.position() - startPos;
								headerProtocol =  PACKET_HEADER_PROTOCOL.HEADER_IPv6;
							}

							// Back to the start of the IP header; the IPv4 decoder reads the
							// version byte again.
							data.reset();
						}

						//	Process headers projected by sFlow
						switch( headerProtocol )
						{
							//	do not attempt to decode ethernet in IP
							case PACKET_HEADER_PROTOCOL.HEADER_ISO88024_TOKENBUS:
							case PACKET_HEADER_PROTOCOL.HEADER_ISO88025_TOKENRING:
							case PACKET_HEADER_PROTOCOL.HEADER_FDDI:
							case PACKET_HEADER_PROTOCOL.HEADER_FRAME_RELAY:
							case PACKET_HEADER_PROTOCOL.HEADER_X25:
							case PACKET_HEADER_PROTOCOL.HEADER_PPP:
							case PACKET_HEADER_PROTOCOL.HEADER_SMDS:
							case PACKET_HEADER_PROTOCOL.HEADER_AAL5:
							case PACKET_HEADER_PROTOCOL.HEADER_AAL5_IP:
							case PACKET_HEADER_PROTOCOL.HEADER_MPLS:
								
								if( logger.isDebugEnabled() )
									logger.debug( "No decode header protocol=" + headerProtocol );
									
								break;


							case PACKET_HEADER_PROTOCOL.HEADER_IPv4: {								
								logger.debug( "IP header" );

								getUnsignedByte( data );	// version and header len
								diffServ = data.get();	// diff serv
								getUnsignedShort( data ); // total len
								getUnsignedShort( data ); // id
								int fragOff = getUnsignedShort( data );
								data.get(); // ttl

								short protocol = getUnsignedByte( data );
								this.protocol = protocol;

								data.getShort();	// checksum

								data.get( srcAddress.address ); // src addr
								data.get( dstAddress.address ); // dst addr

								// Low 13 bits are the fragment offset; flag bits are dropped.
								fragOff &= 0x1FFF;

								// ports are read only from the first fragment
								if( fragOff <= 0 && headerLen >= 28 )
								{
									switch(protocol)
									{
										case 6:	// TCP
											srcPort = getUnsignedShort( data );
											dstPort = getUnsignedShort( data );
											break;
										
										case 17:	// UDP
											srcPort = getUnsignedShort( data );
											dstPort = getUnsignedShort( data );
											
											long len = getUnsignedShort( data );
											data.getShort(); // checksum

											octets = len;
											break;
									}
								}

								break; }


							case PACKET_HEADER_PROTOCOL.HEADER_IPv6:
							
								if( logger.isDebugEnabled() )
									logger.debug( "No decode header protocol=" + headerProtocol );
									
								break;

							default:
								if( logger.isDebugEnabled() )
									logger.debug( "Undefined header protocol=" + headerProtocol + ", type=" + typeLen );

								break;


						}

						// Only UDP sets octets from the packet; otherwise use the sampled frame
						// size minus stripped bytes and the offset to the IP header, e.g. 1514 - 4
						// - 15 = 1495.
						if( octets == 0 )
							octets = sampledPacketSize - stripped - offsetToIPV4;
							
						// Jump past the header data and drop the limit so the remaining records
						// can be read.
						data.position( data.limit() );
						data.limit( data.capacity() );

						break; }

					case SFLOW_TYPE_TAG.FLOW_IPV4: {
						long sampledPacketSize = getUnsignedInt( data );
						this.protocol = data.getInt();
						data.get( srcAddress.address );
						data.get( dstAddress.address );
						srcPort = data.getInt();
						dstPort = data.getInt();
						data.getInt(); // tcp flags
						diffServ = data.getInt(); // diff serv

						octets = sampledPacketSize;

						break; }
				}								

				// Seek by the declared length so each record ends where its header says, whatever
				// the decoder read or skipped.
				data.limit( data.capacity() );
				data.position( sampleStartPos + flowDataLength );
			}
				
			// Scale by the sampling rate; with rate 1000 and 1495 bytes this gives 1495000 octets.
			octets *= packets;
			
			if( logger.isDebugEnabled() )
				logger.debug( ++sampleCounter +" " + toString() );
		}
	}

	public static void main(String[] args)
	{
		byte[] data = Utils.stringToBytes(
			"0000000500000001c0a872200000000000000ae903d216a00000000200000001000000ac00000b6902000018000003e800289e7000000000000000183fffffff0000000100000001000000800000000100000072000000040000006effffffffffff0015173dca298100000a080600010800060400010015173dca29c0a80aeb000000000000c0a80a850000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000150000000000000001000000ac00000b6a02000018000003e80028a25800000000000000183fffffff0000000100000001000000800000000100000072000000040000006effffffffffff0015173dca298100000a080600010800060400010015173dca29c0a80aeb000000000000c0a80aac00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
			,null
		);

		SFlowArray array = new SFlowArray(30);
		
		System.out.println( array.parsePacket(ByteBuffer.wrap(data),System.currentTimeMillis()) );

		for( int i=0;i<array.size;i++ )
			System.out.println( array.array[i] );
	}
}
