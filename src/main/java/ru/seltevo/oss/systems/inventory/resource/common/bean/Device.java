/*
 * Base for inventory devices that form a tree. Each node keeps its parent's id, a list of child
 * nodes and its device type id, plus connection data, a configuration text, validity dates and
 * uptime values. The self-referencing generic D lets getChildren and findCodePath return the
 * concrete subclass, and T fixes the DeviceType subclass. The host string may hold several
 * comma-separated entries. getHosts and getHostsAsString split it by the same rules: the first
 * returns resolved socket addresses, the second returns raw host and port text. generateTitle
 * builds display names from the identifier, host and type, and findCodePath finds a node by id
 * within the subtree.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.TreeNode;
import ru.seltevo.common.xml.JAXBUtils;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;

/**
 * Оборудование.
 */
public abstract class Device<D extends Device<D, T>, T extends DeviceType>
    extends Entity
    implements TreeNode<D>
{
    private static final Logger logger = Logger.getLogger( Device.class );

    /**
     * This id is the part of the device type that travels. deviceType is excluded from XML and
     * from Java serialization, so after a transfer it is null and only this id identifies the
     * type.
     */
    protected int deviceTypeId;
    protected transient T deviceType;
    protected String identifier;
    /**
     * May list several entries separated by commas, each either host or host:port. getHosts and
     * getHostsAsString skip any entry wrapped in double quotes.
     */
    protected String host;
    /**
     * Группы оборудования, к которым отност данное оборудование.
     */
    protected Set<Integer> deviceGroupIds;
    private String username;
    private String password;
    protected String secret;
    protected String config;
    protected String comment;

    /**
     * Only the parent's id is stored, not a reference; links downward go through children.
     */
    protected int parentId;
    /**
     * May be null, which findCodePath treats as a leaf. getChildren returns this list itself, not
     * a copy.
     */
    protected List<D> children;

    /**
     * Время аптайма без учета даты в виде d, h:m:s
     */
    protected volatile String uptime;
    /**
     * Время, к которому рассчитан аптайм
     */
    protected volatile Date uptimeTime;

    /**
     * Дата начала действия
     */
    protected Date dateFrom;
    /**
     * Дата окончания действия
     */
    protected Date dateTo;

    /**
     * Признак что прием заказов запрещен явно для оборудования
     */
    protected boolean orderManagerDisabled;

    /**
     * Тип оборудования.
     * @return
     */
    @XmlAttribute
    public int getDeviceTypeId()
    {
        return deviceTypeId;
    }

    public void setDeviceTypeId( int deviceTypeId )
    {
        this.deviceTypeId = deviceTypeId;
    }

    /**
     * Родительский узел.
     * @return
     */
    @XmlAttribute
    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    /**
     * Although it sits before the doc comment, this annotation still applies to getDeviceType and
     * keeps the type object out of XML.
     */
    @XmlTransient
    /**
     * Тип оборудования.
     * @return
     */
    public T getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType( T deviceType )
    {
        this.deviceType = deviceType;
    }

    /**
     * Идентификатор оборудования (например, MAC-адрес или заводской номер).
     * @return
     */
    @XmlAttribute( name = "ident" )
    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }

    /**
     * Группы оборудования, к которым отност данное оборудование.
     * @return
     */
    @XmlAttribute
    public Set<Integer> getDeviceGroupIds()
    {
        return deviceGroupIds;
    }

    public void setDeviceGroupIds( Set<Integer> deviceGroupIds )
    {
        this.deviceGroupIds = deviceGroupIds;
    }

    /**
     * IP-адрес или доменное имя.
     * @return
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Splits host at commas, dropping spaces around each comma, and turns each remaining entry
     * into an InetSocketAddress, whose constructor tries to resolve the name. host must not be
     * null, because the split runs outside the try. An entry with exactly one colon gives a name
     * and a port; any other entry, including one with several colons, is used whole with port 0.
     * Example: "sw1:161, \"lab\" ,gw" gives sw1 on port 161 and gw on port 0, and the quoted entry
     * is dropped.
     */
    @XmlTransient
    public List<InetSocketAddress> getHosts()
    {
        List<InetSocketAddress> result = new ArrayList<InetSocketAddress>();
        String[] hosts = getHost().split( "\\s*,\\s*" );
        for( int i = 0; i < hosts.length; i++ )
        {
            try
            {
                if( Utils.notBlankString( hosts[i] ) )
                {
                    // A quoted entry is treated as text rather than an address; the test only
                    // checks its first and last characters.
                    if( hosts[i].startsWith( "\"" ) && hosts[i].endsWith( "\"" ) )
                    {
                        continue;
                    }

                    String[] hostPort = hosts[i].split( ":" );
                    if( hostPort.length == 2 )
                    {
                        String host = hostPort[0];
                        // An out-of-range port makes the InetSocketAddress constructor throw
                        // IllegalArgumentException, which the catch below logs.
                        int port = Utils.parseInt( hostPort[1] );

                        result.add( new InetSocketAddress( host, port ) );
                    }
                    else
                    {
                        result.add( new InetSocketAddress( hosts[i], 0 ) );
                    }
                }
            }
            catch( Exception ex )
            {
                // A failing entry is logged and left out, so one bad entry does not stop the rest
                // and the result can be shorter than the entry count.
                logger.error( ex.getMessage(), ex );
            }
        }

        return result;
    }

    static public void main( String[] args )
    {
        InetSocketAddress addr = new InetSocketAddress( "203.0.113.10", 0 );
        System.out.println( addr.getHostName() );
        System.out.println( addr.getAddress() );
        System.out.println( addr.getAddress().getHostName() );
        System.out.println( addr.getAddress().getCanonicalHostName() );
        System.out.println( addr.getAddress().getHostAddress() );
    }

    /**
     * Uses the same split and skip rules as getHosts but returns each entry as a two-element array
     * of host and port text, with no name resolution and no number parsing. A missing port becomes
     * "0", so "sw1:161, gw" gives {"sw1","161"} and {"gw","0"}.
     */
    @XmlTransient
    public List<String[]> getHostsAsString()
    {
        List<String[]> result = new ArrayList<String[]>();
        String[] hosts = getHost().split( "\\s*,\\s*" );
        for( int i = 0; i < hosts.length; i++ )
        {
            try
            {
                if( Utils.notBlankString( hosts[i] ) )
                {
                    if( hosts[i].startsWith( "\"" ) && hosts[i].endsWith( "\"" ) )
                    {
                        continue;
                    }

                    String[] hostPort = hosts[i].split( ":" );
                    if( hostPort.length == 2 )
                    {
                        String host = hostPort[0];

                        result.add( new String[] { host, hostPort[1] } );
                    }
                    else
                    {
                        result.add( new String[] { hosts[i], "0" });
                    }
                }
            }
            catch( Exception ex )
            {
                logger.error( ex.getMessage(), ex );
            }
        }

        return result;
    }

    public void setHost( String host )
    {
        this.host = host;
    }

    /**
     * Имя пользователя доступа в сеть.
     * @return
     */
    public String getUsername()
    {
        return username;
    }

    public void setUsername( String user )
    {
        this.username = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    public String getSecret()
    {
        return secret;
    }

    public void setSecret( String secret )
    {
        this.secret = secret;
    }

    /**
     * Конфиг элемента.
     * Он однозначно описывает статическую конфигурацию элемента, на основе которой формируется динамическая: он используется при создании
     * элемента и сбрасывании настроек элемента на заводские.
     * @return
     */
    public String getConfig()
    {
        return config;
    }

    public void setConfig( String config )
    {
        this.config = config;
    }

    @Override
    public List<D> getChildren()
    {
        return children;
    }

    public void setChildren( List<D> children )
    {
        this.children = children;
    }

    /**
     * Комментарий.
     * @return
     */
    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /**
     * uptime and uptimeTime are volatile, so a value written by one thread is seen by other
     * threads without locking. They are separate fields, however, so a reader may see one of them
     * updated before the other.
     */
    public String getUptime()
    {
        return uptime;
    }

    public void setUptime( String uptime )
    {
        this.uptime = uptime;
    }

    public Date getUptimeTime()
    {
        return uptimeTime;
    }

    public void setUptimeTime( Date uptimeCheckTime )
    {
        this.uptimeTime = uptimeCheckTime;
    }

    /**
     * Takes the identifier and host from the device and passes the type's toString, or null when
     * no type is given, to the text overload.
     */
    public static String generateTitle( Device<?, ?> device, DeviceType type )
    {
        String identifier = device.getIdentifier();
        String host = device.getHost();

        return generateTitle( identifier, host, type != null ? type.toString() : null );
    }

    /**
     * With both host and identifier the title is "id [host]", with host only it is "[host]", and
     * otherwise it is the identifier alone. A non-empty title gets the type and ": " in front; an
     * empty one yields just the type, or "". Example: identifier "A1", host "h" and type "Switch"
     * give "Switch: A1 [h]". With a null type the same input gives ": A1 [h]". With an empty
     * identifier and no host the result is "Switch".
     */
    public static String generateTitle( String identifier, String host, String type )
    {
        String title;
        if( Utils.notBlankString( host ) )
        {
            if( Utils.notBlankString( identifier ) )
            {
                title = identifier + " [" + host + "]";
            }
            else
            {
                title = "[" + host + "]";
            }
        }
        else
        {
            title = identifier;
        }

        if( Utils.notEmptyString( title ) )
        {
            return ( type == null ? "" : type ) + ": " + title;
        }
        else
        {
            return type == null ? "" : type.toString();
        }
    }

    /**
     * Returns the nodes from this node down to the node whose id is pid, root first, or an empty
     * array when pid is not in the subtree. The helper collects the nodes leaf first, so the loop
     * copies them in reverse. Example: node 1 has child 2, and 2 has child 5. For pid 5 the list
     * is [5, 2, 1] and the array is [1, 2, 5].
     */
    @SuppressWarnings( "unchecked" )
    public D[] findCodePath( int pid )
    {
        List<D> result = new ArrayList<D>();
        findCodePath( pid, result );

        int size = result.size();

        // The array's element type is this node's runtime class, so every node on the path must be
        // an instance of that class.
        Device[] r = (Device[])Array.newInstance( getClass(), size );
        for( int i = 0; i < size; i++ )
            r[i] = result.get( size - i - 1 );

        return (D[])r;
    }

    /**
     * Depth-first search. A match adds itself and returns without searching its own children.
     * Otherwise the children are searched in order, and the first child after whose search path is
     * no longer empty lies on the route, so this node appends itself and stops; later matches are
     * never reached. The emptiness test works only because path stays empty until a match, and the
     * public method ensures that by passing a new list.
     */
    @SuppressWarnings( "unchecked" )
    private void findCodePath( int pid, List<D> path )
    {
        if( pid == getId() )
        {
            path.add( (D)this );
            return;
        }

        if( children != null )
        {
            for( D item : children )
            {
                ( (Device<D, T>)item ).findCodePath( pid, path );
                if( !path.isEmpty() )
                {
                    path.add( (D)this );
                    break;
                }
            }
        }
    }

    /**
     * Дата начала действия
     * @return
     */
    @XmlAttribute
    @XmlJavaTypeAdapter( JAXBUtils.DateTimeAdapter.class )
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    /**
     * Дата окончания действия
     * @return
     */
    @XmlAttribute
    @XmlJavaTypeAdapter( JAXBUtils.DateTimeAdapter.class )
    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    /**
     * Признак что прием заказов запрещен явно для оборудования
     * @return
     */
    @XmlAttribute
    public boolean isOrderManagerDisabled()
    {
        return orderManagerDisabled;
    }

    public void setOrderManagerDisabled( boolean orderManagerDisabled )
    {
        this.orderManagerDisabled = orderManagerDisabled;
    }
}
