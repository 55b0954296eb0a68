package seltevo.billing.server.ext.dhcp;

import java.nio.channels.DatagramChannel;
import java.util.HashMap;

import ru.seltevo.common.Utils;

/**
 *         - using Option 82 to find the client address by vlan, or by vlan + mac
 */
public class DHCPVlanRelayProcessor extends DHCPRelayProcessor
{
	/**
	 * Возвращает IpAddress клиента по Vlan из Option82, либо по Vlan + MAC
	 * 
	 *  */
    @Override
    protected DHCPProcessor.DHCPIpAddress getIpAddress( DHCPRelayProcessor.DHCPGate gate, DHCPPacket request, DHCPProcessor.DHCPClientIdentifier client )
    {
    	log.debug("getting ip info...");
    
    	byte[] address = null;
    	int vlan = 0;
        if (log.isDebugEnabled())
        	log.debug("trying to read postion ="+position_82);
        // vlan is stored as 2 bytes at position_82 in option 82
        if( request.optionAgentInformation == null || request.optionAgentInformation.getSubOption(option_82) == null )
        {
        	log.debug("option 82 suboption not found");
        	return null;
        }
        byte[] subOptionValue = request.optionAgentInformation.getSubOption(option_82).value;
        // The suboption must hold two bytes starting at position_82, so position_82 + 1 must be a
        // valid index; otherwise null is returned instead of an index exception.
        if( subOptionValue == null || position_82 < 0 || position_82 + 1 >= subOptionValue.length )
        {
        	log.debug("option 82 suboption is too short");
        	return null;
        }
        byte b1 = subOptionValue[position_82];
        byte b2 = subOptionValue[position_82 + 1];
        log.debug("success!!");
        // Big-endian 16-bit value, e.g. bytes 0x01 0x2C give vlan 300; unsignedByteToInt keeps
        // bytes above 0x7F from going negative.
        vlan = Utils.unsignedByteToInt(b1) << 8 | Utils.unsignedByteToInt(b2);
        log.debug("vlan="+vlan);
        
        // Trying to find address by vlan
        address = gate.clientIpMap.get(vlan);
        //if address was found by vlan - return it
        if (address == null){
        	//find address by MAC 
            log.debug("adress by vlan not found!!");
        	// convert bit mac to string mac with spaces
        	byte[] macb = new byte[6];
            // Only the first six bytes of chaddr are used as the MAC.
            System.arraycopy(request.chaddr, 0, macb, 0, 6);
        	String macR = Utils.bytesToHexString(macb);
        	log.debug("mac from request = "+macR);
        	// Builds the key format of clientPortMacIpMap: six hex pairs separated by single
        	// spaces with no trailing space.
        	String mac = "";
        	for (int i=0;i<6;i++){
        		mac+=macR.substring(i*2,i*2+2);
        		if (i!=5)
        			mac+=" ";
        	}
        	log.debug("mac after convert = "+mac);
        	
        	// The MAC lookup is scoped to the vlan, so the same MAC under another vlan does not
        	// match.
        	HashMap <String,byte[]> map = (HashMap<String, byte[]>) gate.clientPortMacIpMap.get(vlan);      		
        	if (map!=null && map.get(mac)!=null){
        		address = map.get(mac);
        		log.debug("adress by mac ="+address);
        	}else{
        		log.debug("adress by mac was not found");
        	}
        }else{
        	log.debug("adress by vlan ="+address);
        }
        
        // Null means no address was found by vlan or by vlan plus MAC.
        return address != null ? new DHCPProcessor.DHCPIpAddress( address ) : null;
    }

    
    public DHCPVlanRelayProcessor( DHCPSetup setup, DatagramChannel channel )
    {
        super( setup, channel );
    }

}
