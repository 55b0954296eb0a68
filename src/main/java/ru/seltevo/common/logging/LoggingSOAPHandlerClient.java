/*
 * JAX-WS client handler that logs SOAP traffic at the given level, but only when the logger has
 * that level enabled. Outgoing requests get a line with the WSDL location, service and operation,
 * then the envelope; responses get the envelope alone. Both handle methods return true, so
 * processing continues.
 */
package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.ws.Service;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * SOAPHandler that writes messages without attachments to the logger.
 */
public class LoggingSOAPHandlerClient implements SOAPHandler<SOAPMessageContext> {
	
	private final Service service;
	private final Logger logger;
	private final Level level;
	
	public LoggingSOAPHandlerClient(Service service, Logger logger, Level level) {
		this.service = service;
		this.logger = logger;
		this.level = level;
	}
	
	@Override
	public Set<QName> getHeaders() {
		return null;
	}
	
	@Override
	public void close( MessageContext context ) {
	}
	
	@Override
    public boolean handleFault( SOAPMessageContext context ) {
        return true;
    }
	
	@Override
    public boolean handleMessage( SOAPMessageContext context ) {
        if( logger.isEnabledFor( level ) ) {
        	try {
        		boolean outbound = ((Boolean) context.get( MessageContext.MESSAGE_OUTBOUND_PROPERTY )).booleanValue();
        		if( outbound ) {
        			QName qname = (QName) context.get( MessageContext.WSDL_OPERATION );
        			
        			logger.log(level,  service.getWSDLDocumentLocation() + " -> " + context.get( MessageContext.WSDL_SERVICE ) + ( qname != null ? ":" + qname.getLocalPart() : "" ) );
        			// The envelope is skipped when the message has attachments or the operation's
        			// local name contains File, so an operation named uploadFile is logged by name
        			// only.
        			if( context.getMessage().countAttachments() == 0 && ( qname == null || ! qname.getLocalPart().contains("File") ) ) {
	        			ByteArrayOutputStream bos = new ByteArrayOutputStream( 500 );
	        			context.getMessage().writeTo( bos );
	        			// writeTo fills an in-memory buffer that grows past its initial 500 bytes
	        			// as needed, and the bytes are decoded as UTF-8.
	        			logger.log(level, new String( bos.toByteArray(), "UTF-8") );
        			}
        		} else {
        			// response
        			if(  context.getMessage().countAttachments() == 0 ) {
	        			ByteArrayOutputStream bos = new ByteArrayOutputStream( 500 );
	        			context.getMessage().writeTo( bos );
	        			logger.log(level, new String( bos.toByteArray(), "UTF-8") );
        			}
        		}
        	} catch(SOAPException e) {
        		// Serialisation errors are logged at error level and the message still proceeds.
        		logger.error(e.getMessage(), e);
        	} catch(IOException e) {
        		logger.error(e.getMessage(), e);
        	}
        }
        return true;
    }
}
