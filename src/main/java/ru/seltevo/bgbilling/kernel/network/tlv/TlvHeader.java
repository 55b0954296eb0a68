package ru.seltevo.bgbilling.kernel.network.tlv;

/**
 * Type and length of one TLV element as read from the wire; {@link TlvInfo#readTypeLength} fills it.
 */
public class TlvHeader
{
    public int type;
    public int length;
}
