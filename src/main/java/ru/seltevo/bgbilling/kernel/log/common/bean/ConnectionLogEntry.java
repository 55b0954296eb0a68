/*
 * Holds one connection log record: which application, device and port it came from, the connection
 * and accounting session it belongs to, its time and type, and where its request and response sit
 * in a data log (a data log id, chunk id and position for each). Every getter carries
 * @XmlAttribute, so JAXB writes each property as an XML attribute of the entry element. The
 * response coordinates start at -1 and can be filled in after the entry itself has been stored.
 */
package ru.seltevo.bgbilling.kernel.log.common.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

public class ConnectionLogEntry
    extends Id
{
    /**
     * Static and volatile, so one value is shared by all entries and a change made on one thread
     * is seen by readers on others.
     */
    public static volatile boolean coordEnable = false;

    /**
     * Values for logType; the DAO's list query matches access requests by this constant.
     */
    public static final int TYPE_RADIUS_ACCESS_REQUEST = 1;
    public static final int TYPE_RADIUS_ACCOUNTING_REQUEST = 2;
    public static final int TYPE_RADIUS_COA_REQUEST = 3;
    public static final int TYPE_RADIUS_POD_REQUEST = 4;
    public static final int TYPE_DHCP_REQUEST = 5;

    private int applicationId;
    private int deviceId;
    private int devicePort;
    private long connectionId;
    /**
     * Written to a DATETIME column, and it also selects which monthly table the DAO stores the
     * entry in.
     */
    private Date time;
    private String acctSessId;
    private int logType;
    private int requestDataLogId;
    private int requestChunkId;
    private int requestPosition;
    /**
     * The three response fields default to -1, and the DAO inserts them as is when no response
     * coordinates were set on the entry.
     */
    private int responseDataLogId = -1;
    private int responseChunkId = -1;
    private int responsePosition = -1;

    @XmlAttribute
    public int getApplicationId()
    {
        return applicationId;
    }

    public void setApplicationId( int applicationId )
    {
        this.applicationId = applicationId;
    }

    @XmlAttribute
    public int getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId( int deviceId )
    {
        this.deviceId = deviceId;
    }

    @XmlAttribute
    public int getDevicePort()
    {
        return devicePort;
    }

    public void setDevicePort( int devicePort )
    {
        this.devicePort = devicePort;
    }

    @XmlAttribute
    public long getConnectionId()
    {
        return connectionId;
    }

    public void setConnectionId( long connectionId )
    {
        this.connectionId = connectionId;
    }

    @XmlAttribute
    public Date getTime()
    {
        return time;
    }

    public void setTime( Date time )
    {
        this.time = time;
    }

    @XmlAttribute
    public String getAcctSessId()
    {
        return acctSessId;
    }

    public void setAcctSessId( String acctSessId )
    {
        this.acctSessId = acctSessId;
    }

    @XmlAttribute
    public int getLogType()
    {
        return logType;
    }

    public void setLogType(int logType)
    {
        this.logType = logType;
    }

    @XmlAttribute
    public int getRequestDataLogId()
    {
        return requestDataLogId;
    }

    public void setRequestDataLogId( int dataLogId )
    {
        this.requestDataLogId = dataLogId;
    }

    @XmlAttribute
    public int getRequestChunkId()
    {
        return requestChunkId;
    }

    public void setRequestChunkId( int chunkId )
    {
        this.requestChunkId = chunkId;
    }

    @XmlAttribute
    public int getRequestPosition()
    {
        return requestPosition;
    }

    public void setRequestPosition( int position )
    {
        this.requestPosition = position;
    }

    @XmlAttribute
    public int getResponseDataLogId()
    {
        return responseDataLogId;
    }

    public void setResponseDataLogId( int responseDataLogId )
    {
        this.responseDataLogId = responseDataLogId;
    }

    @XmlAttribute
    public int getResponseChunkId()
    {
        return responseChunkId;
    }

    public void setResponseChunkId( int responseChunkId )
    {
        this.responseChunkId = responseChunkId;
    }

    @XmlAttribute
    public int getResponsePosition()
    {
        return responsePosition;
    }

    public void setResponsePosition( int responsePosition )
    {
        this.responsePosition = responsePosition;
    }
}
