/*
 * Represents an inclusive address range as two byte arrays, bound to the XML attributes from and
 * to. It builds such ranges from a network address plus a host-bit count or a netmask. The
 * factories compute the upper bound with BigInteger bit operations and use toLength to fit the
 * result back to the subnet's byte length. Static helpers print a range and test two ranges for
 * overlap or containment by IpAddress.compare.
 */
package ru.seltevo.common.inet;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.Utils;

public class IpRange {

	protected byte[] addressFrom;
	protected byte[] addressTo;
	
	public IpRange() {
	}
	
	public IpRange(byte[] addressFrom, byte[] addressTo) {
		this.addressFrom = addressFrom;
		this.addressTo = addressTo;
	}
	
	@XmlAttribute(name = "from")
	public byte[] getAddressFrom() {
		return addressFrom;
	}
	public void setAddressFrom(byte[] ipFrom) {
		this.addressFrom = ipFrom;
	}
	
	@XmlAttribute(name = "to")
	public byte[] getAddressTo() {
		return addressTo;
	}
	public void setAddressTo(byte[] ipTo) {
		this.addressTo = ipTo;
	}
	
	@Override
	public String toString() {
		return toString(addressFrom, addressTo);
	}
	
	public static String toString(IpAddress addressFrom, IpAddress addressTo) {
		// A missing upper bound prints as a single address; addressFrom.address is read in either
		// branch, so addressFrom must not be null.
		if (addressTo == null || addressTo.address == null)
			return IpAddress.toString(addressFrom.address);
		StringBuilder sb = new StringBuilder(addressFrom != null ? addressFrom.address.length * 6 : 32);
		return sb.append(IpAddress.toString(addressFrom.address)).append('-').append(IpAddress.toString(addressTo.address)).toString();
	}
	
	public static String toString(byte[] addressFrom, byte[] addressTo) {
		if (addressTo == null)
			return IpAddress.toString(addressFrom);
		StringBuilder sb = new StringBuilder(addressFrom != null ? addressFrom.length * 6 : 32);
		return sb.append(IpAddress.toString(addressFrom)).append('-').append(IpAddress.toString(addressTo)).toString();
	}
	
	public static IpRange newInstance(byte[] subnet, int mask) {
		assert subnet != null;
		
		// BigInteger reads the bytes as a signed two's-complement number, and toByteArray returns
		// its shortest form. The result is therefore fitted to subnet.length, which the
		// assert below checks.
		BigInteger subnetNumber = new BigInteger(subnet);
		byte[] addressTo;
		
		switch(subnet.length) {
		case 4:
			// BigInteger.mod always yields a value in [0, 2^mask), so the OR can change only the
			// lowest mask bits of the subnet.
			addressTo = toLength(subnetNumber.or(IpAddress.mask4.mod(IpAddress.two.pow(mask))), subnet.length);
			break;
		case 16:
			addressTo = toLength(subnetNumber.or(IpAddress.mask16.mod(IpAddress.two.pow(mask))), subnet.length);
			break;
		default:
			// Only 4- and 16-byte addresses are accepted.
			throw new IllegalArgumentException("Subnet size="+subnet.length);
		}
		
		assert addressTo.length == subnet.length;
		return new IpRange(subnet, addressTo);
	}

	public static IpRange newInstance(IpNet net) {
		return newInstance(net.subnet, net.mask);
	}

	public static IpRange newInstance(byte[] subnet, byte[] mask) {
		assert subnet != null && mask != null && subnet.length == mask.length;
		BigInteger subnetNumber = new BigInteger(subnet);		
		BigInteger maskNumber = new BigInteger(mask);
		byte[] addressTo = toLength(subnetNumber.or(maskNumber.not()), subnet.length);
		
		return new IpRange(subnet, addressTo);
	}

	private static byte[] toLength(BigInteger number, int length) {
		byte[] bytes = number.toByteArray();
		// toByteArray returns the minimal two's-complement form, which can be shorter than the
		// address or one byte longer.
		if (bytes.length == length)
			return bytes;
		byte[] result = new byte[length];
		int copy = Math.min(bytes.length, length);
		// Copies the low-order bytes; a positive value whose top bit is set carries an extra
		// leading zero byte, which is dropped here.
		System.arraycopy(bytes, bytes.length - copy, result, length - copy, copy);
		if (number.signum() < 0)
			Arrays.fill(result, 0, length - copy, (byte) 0xFF);
		return result;
	}
	
	public static boolean intersects(byte[] addressFrom1, byte[] addressTo1, byte[] addressFrom2, byte[] addressTo2) {
		if (IpAddress.compare(addressFrom1, addressTo2) <= 0 && IpAddress.compare(addressTo1, addressFrom2) >= 0)
			return true;
		return false;
	}
	
	public static boolean inRange(byte[] addressFrom1, byte[] addressTo1, byte[] addressFrom2, byte[] addressTo2) {
		// True when range 1 lies entirely inside range 2, with equal bounds included.
		if (IpAddress.compare(addressFrom2, addressFrom1) <= 0 && IpAddress.compare(addressTo2, addressTo1) >= 0)
			return true;
		return false;
	}
	
	/**
	 * Prints BigInteger and byte forms of masks and a sample address to standard output; it only
	 * reads values.
	 */
	public static void main(String[] args) throws UnknownHostException {
		BigInteger zeroAddress = new BigInteger(InetAddress.getByName("0.0.0.0").getAddress());
		BigInteger testAddress = new BigInteger(InetAddress.getByName("200.25.35.50").getAddress());
		System.out.println(zeroAddress.toString(2));
		System.out.println(zeroAddress.not().toString(2));
		System.out.println(zeroAddress.not().toByteArray().length);
		System.out.println(testAddress.toByteArray().length);
		System.out.println(testAddress.or(zeroAddress.not()).toByteArray().length);
		System.out.println(Utils.bytesToString(testAddress.or(zeroAddress.not()).toByteArray()));
		System.out.println(InetAddress.getByAddress(testAddress.or(zeroAddress.not()).toByteArray()));
		System.out.println(IpAddress.mask4.mod(zeroAddress.negate()).toString(2));
		System.out.println(Utils.bytesToHexString(IpAddress.mask4.mod(BigInteger.valueOf(2).pow(5)).negate().toByteArray()));
	}

}
