package ru.seltevo.bgbilling.kernel.network.tlv;

/**
 * Base of the dictionaries that map TLV type codes to their descriptions (I) and build values (T).
 */
public abstract class TlvDictionary<I extends TlvInfo<?, ?, ?>, T extends Tlv<?, ?>>
{
}
