/*
 * Runnable that hands one received request and its sender address to the shared processor, letting
 * the listener's pool decide which thread runs processRequest.
 */
package seltevo.billing.server.ext.dhcp;

import java.net.InetSocketAddress;

public final class DHCPRequestThread implements Runnable {
    private final DHCPProcessor processor;
    private final InetSocketAddress requestAddress;
    private final DHCPPacket request;

    public DHCPRequestThread(DHCPProcessor processor, InetSocketAddress requestAddress, DHCPPacket request) {
        this.processor = processor;
        this.requestAddress = requestAddress;
        this.request = request;
    }

    @Override
    public void run() {
        processor.processRequest(requestAddress, request);
    }
}
