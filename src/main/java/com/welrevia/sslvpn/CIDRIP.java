package com.welrevia.sslvpn;

import java.io.Serializable;
import java.util.Locale;

/**
 * An IPv4 address with a prefix length, as minivpn hands out local addresses and routes. len is
 * the number of bits of a contiguous netmask; a mask that is not contiguous (in point-to-point
 * mode the "mask" is the peer's address) counts as a host address, 32.
 */
public class CIDRIP implements Serializable {
	private static final long serialVersionUID = 4528390126745918033L;

	public String mIp;
	public int len;

	public CIDRIP(String ip, String mask) {
		mIp = ip;
		long netmask = getInt(mask);
		int ones = Long.bitCount(netmask);
		len = (netmask == prefixMask(ones)) ? ones : 32;
	}

	/** The dotted address as an unsigned 32-bit number. */
	public static long getInt(String ipaddr) {
		long value = 0;
		for (String part : ipaddr.trim().split("\\."))
			value = (value << 8) | Long.parseLong(part);
		return value;
	}

	public long getInt() {
		return getInt(mIp);
	}

	/**
	 * Clears the host bits, so that a route such as 10.1.2.3/16 becomes 10.1.0.0/16; returns
	 * whether the address changed.
	 */
	public boolean normalise() {
		long ip = getInt();
		long network = ip & prefixMask(len);
		if (network == ip)
			return false;
		mIp = String.format(Locale.US, "%d.%d.%d.%d", (network >> 24) & 0xff, (network >> 16) & 0xff,
				(network >> 8) & 0xff, network & 0xff);
		return true;
	}

	private static long prefixMask(int bits) {
		return (0xffffffffL << (32 - bits)) & 0xffffffffL;
	}

	@Override
	public String toString() {
		return mIp + "/" + len;
	}
}
