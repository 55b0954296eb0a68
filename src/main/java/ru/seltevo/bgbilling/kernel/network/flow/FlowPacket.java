/*
 * Pairs the sender address of a received datagram with its packet data buffer. Both are public
 * final fields, set once in the constructor and also exposed through getters.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Принятая коллектором датаграмма: адрес отправителя (экспортера) и данные пакета.
 */
public class FlowPacket
{
    public final SocketAddress address;
    public final ByteBuffer data;

    public FlowPacket( SocketAddress address, ByteBuffer data )
    {
        this.address = address;
        this.data = data;
    }

    public SocketAddress getAddress()
    {
        return address;
    }

    public ByteBuffer getData()
    {
        return data;
    }
}
