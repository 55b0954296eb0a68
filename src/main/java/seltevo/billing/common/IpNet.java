package seltevo.billing.common;

import java.io.Serializable;

/**
 * Класс описывает IP сеть.
 */
public class IpNet implements Serializable {

	/** Значение адреса сети. */
	public long net;

	/** Маска сети. */
	public long mask;

	/**
	 * Only the net is hashed, so nets differing only in mask share a bucket; equals still tells
	 * them apart.
	 */
	@Override public int hashCode() {
		return (int)net;
	}

	@Override public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof IpNet) {
			result = (net == ((IpNet)obj).net) && (mask == ((IpNet)obj).mask);
		}
		return result;
	}
}
