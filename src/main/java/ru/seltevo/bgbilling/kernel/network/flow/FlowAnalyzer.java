/*
 * Accumulates per-IP byte counts from flow records, kept separately for inbound and outbound
 * traffic and split by protocol and by groups of well-known ports. It exposes the results sorted
 * by inbound volume, both as a list and as a JasperReports data source. Callers feed records
 * through input() or output(). Both find or create the entry for the address in a shared map and
 * pass the record's protocol, ports and byte count to add(), which increments the matching
 * counters. get() copies the entries into a new sorted list, and getDataSource() wraps that list,
 * mapping report field names to counters or to remainders derived from them.
 */
package ru.seltevo.bgbilling.kernel.network.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.reports.AbstractJRDataSource;

/**
 * Анализатор входящих и исходящих данных flow.
 */
public class FlowAnalyzer
{
    /**
     * Сумма данных потока по протоколам.
     */
    public class FlowAnalizerOctets
    {
        /**
         * Only add() in the outer class changes these counters. octets is the grand total, and
         * octetsTcp, octetsUdp and octetsIcmp are protocol totals. Each port-group subcounter gets
         * a flow's bytes at most once, so with non-negative byte counts the subcounters of one
         * protocol add up to no more than that protocol's total.
         */
        private long octets;
        private long octetsTcp;
        private long octetsTcpHttp;
        private long octetsTcpSmtp;
        private long octetsTcpPop3;
        private long octetsTcpImap;
        private long octetsTcpFtp;
        private long octetsUdp;
        private long octetsUdpNamed;
        private long octetsIcmp;
        
        public long getOctets()
        {
            return octets;
        }

        public long getOctetsTcp()
        {
            return octetsTcp;
        }

        public long getOctetsTcpHttp()
        {
            return octetsTcpHttp;
        }

        public long getOctetsTcpSmtp()
        {
            return octetsTcpSmtp;
        }

        public long getOctetsTcpPop3()
        {
            return octetsTcpPop3;
        }

        public long getOctetsTcpImap()
        {
            return octetsTcpImap;
        }

        public long getOctetsTcpFtp()
        {
            return octetsTcpFtp;
        }

        public long getOctetsUdp()
        {
            return octetsUdp;
        }

        public long getOctetsUdpNamed()
        {
            return octetsUdpNamed;
        }

        public long getOctetsIcmp()
        {
            return octetsIcmp;
        }
    }
    
    /**
     * Сумма входящего и исходящего трафика по клиенту.
     */
    public class FlowAnalizerEntry
    {
        /**
         * ip is the same object stored as the map key for this entry. input is filled only by
         * input() and output only by output().
         */
        public final IpAddress ip;
        public final FlowAnalizerOctets input;
        public final FlowAnalizerOctets output;
        
        /**
         * Each entry starts with both counter sets at zero.
         */
        protected FlowAnalizerEntry(IpAddress ip)
        {
            this.input = new FlowAnalizerOctets();
            this.output = new FlowAnalizerOctets();
            this.ip = ip;
        }
        
    }
    
    
    /**
     * Входящий / исходящий трафик по IP.
     */
    private final Map<IpAddress, FlowAnalizerEntry> entries = new HashMap<IpAddress, FlowAnalizerEntry>(256);

    /**
     * Добавление в список входящего потока.
     */
    public Void input( IpAddress ip, Data flow )
    {
        // The caller's address is used for lookup, found through IpAddress equals and hashCode.
        // Only when no entry exists is a clone stored, and that clone becomes both the map key and
        // the entry's ip.
        FlowAnalizerEntry entry = entries.get( ip );
        if( entry == null )
        {
            ip = ip.clone();
            entries.put( ip, entry = new FlowAnalizerEntry( ip ) );
        }

        // For inbound flows the source port is tried first and the destination port second when
        // classifying TCP and UDP traffic. The Void result is always null.
        add( entry.input, flow.getProtocol(), flow.getSrcPort(), flow.getDstPort(), flow.getOctets() );

        return null;
    }

    /**
     * Добавление в список исходящего потока.
     */
    public Void output( IpAddress ip, Data flow )
    {
        FlowAnalizerEntry entry = entries.get( ip );
        if( entry == null )
        {
            ip = ip.clone();
            entries.put( ip, entry = new FlowAnalizerEntry( ip ) );
        }

        // Ports are swapped relative to input(), so the destination port is tried first. Example:
        // an outbound TCP flow from port 51000 to port 443 matches 443 at once and is counted as
        // HTTP.
        add( entry.output, flow.getProtocol(), flow.getDstPort(), flow.getSrcPort(), flow.getOctets() );

        return null;
    }

    /**
     * Adds octets to the total and to the counters for the protocol number and port group. port1
     * is checked before port2 and the first match wins, so a flow lands in at most one port group.
     */
    private void add( FlowAnalizerOctets counters, int protocol, int port1, int port2, long octets )
    {
        // общий счетчик
        counters.octets += octets;

        // The protocol value is the IP protocol number. Numbers other than 0, 1, 6 and 17 reach no
        // case and are counted only in the total, which is where the report's other-protocols
        // remainder comes from.
        switch( protocol )
        {
            // icmp
            case 1:
            {
                counters.octetsIcmp += octets;
                break;
            }

            // tcp
            case 6:
            // Protocol 0 is handled exactly like 6, so such flows land in the TCP counters.
            case 0:
            {
                // Example: a TCP flow with port1 80 and port2 25 adds its bytes to octetsTcp and
                // octetsTcpHttp only. port2 is examined only when port1 hits the default case.
                counters.octetsTcp += octets;

                // 1-е проверю на порт1, затем на порт2
                switch( port1 )
                {
                    // http/https
                    case 80:
                    case 8080:
                    case 443:
                    case 8443:
                    {
                        counters.octetsTcpHttp += octets;
                        break;
                    }
                    // smtp
                    case 465:
                    case 25:
                    {
                        counters.octetsTcpSmtp += octets;
                        break;
                    }
                    // pop3
                    case 110:
                    case 995:
                    {
                        counters.octetsTcpPop3 += octets;
                        break;
                    }
                    // imap
                    case 143:
                    case 585:
                    case 993:
                    {
                        counters.octetsTcpImap += octets;
                        break;
                    }
                    // ftp
                    case 21:
                    case 20:
                    case 990:
                    {
                        counters.octetsTcpFtp += octets;
                        break;
                    }

                    // не нашли порт1
                    default:
                    {
                        // This inner switch has no default, so a TCP flow whose two ports both
                        // miss every group stays only in octetsTcp. It then appears in the derived
                        // TCP remainder.
                        switch( port2 )
                        {
                            // http/https
                            case 80:
                            case 8080:
                            case 443:
                            case 8443:
                            {
                                counters.octetsTcpHttp += octets;
                                break;
                            }
                            // smtp
                            case 25:
                            case 465:
                                counters.octetsTcpSmtp += octets;
                                break;
                            // pop3
                            case 110:
                            case 995:
                                counters.octetsTcpPop3 += octets;
                                break;
                            // imap
                            case 143:
                            case 585:
                            case 993:
                            {
                                counters.octetsTcpImap += octets;
                                break;
                            }
                            // ftp
                            case 20:
                            case 21:
                            case 990:
                            {
                                counters.octetsTcpFtp += octets;
                                break;
                            }
                        }
                    }
                }

                // Without this break the TCP branch would fall through into the UDP case and add
                // the same bytes to the UDP counters as well.
                break;
            }

            // udp
            case 17:
            {
                // UDP uses the same two-step port check, with ports 42, 43 and 53 grouped into
                // octetsUdpNamed.
                counters.octetsUdp += octets;

                // 1-е проверю на порт1, затем на порт2
                switch( port1 )
                {
                    // named
                    case 43:
                    case 42:
                    case 53:
                    {
                        counters.octetsUdpNamed += octets;
                        break;
                    }

                    // не нашли порт1
                    default:
                    {
                        // As with TCP there is no default, so UDP flows on other ports count only
                        // in octetsUdp.
                        switch( port2 )
                        {
                            // named
                            case 43:
                            case 42:
                            case 53:
                            {
                                counters.octetsUdpNamed += octets;
                            }
                            break;
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Сортировка результатов по убыванию суммы входящего потока
     */
    private static final Comparator<FlowAnalizerEntry> COMPARATOR = new Comparator<FlowAnalizerEntry>()
    {
        // Returning 1 when o2 has more inbound bytes puts larger totals first. The explicit
        // comparisons avoid subtracting, since a long difference narrowed to int could come out
        // with the wrong sign.
        @Override
        public int compare( FlowAnalizerEntry o1, FlowAnalizerEntry o2 )
        {
            // пытаюсь исключить переполнение
            if( o2.input.octets > o1.input.octets )
                return 1;
            else if( o2.input.octets == o1.input.octets )
                return 0;
            else
                return -1;
        }
    };

    /**
     * Получение списка записей, отсортированных по убыванию суммы входящего потока.
     */
    public Collection<FlowAnalizerEntry> get()
    {
        // The values are copied into a new list so sorting does not touch the map. The list holds
        // the same entry objects, so their counters keep changing if more flows are added
        // afterwards.
        List<FlowAnalizerEntry> result = new ArrayList<FlowAnalizerEntry>( entries.values() );
        // Collections.sort is stable, so entries with equal inbound totals keep the HashMap's
        // iteration order, which is not defined.
        Collections.sort( result, COMPARATOR );
        return result;
    }

    public JRRewindableDataSource getDataSource()
    {
        // The list is built and sorted once, when this method runs. Addresses added to the map
        // later are not in this data source, though the counters of listed entries can still
        // change.
        return new AbstractJRDataSource.AbstractCollectionJRDataSource<FlowAnalizerEntry>( get() )
        {
            @Override
            protected AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object> newField( final JRField jrField )
            {
                // Each report field is matched by name to an accessor here. Every row is then read
                // through that accessor with no further string comparisons.
                final String name = jrField.getName();

                // Counters are returned as boxed Long values and the address as the IpAddress
                // object itself. Names that match no branch get the accessor at the end, which
                // returns null.
                if( "ip".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public IpAddress getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.ip;
                        }
                    };
                }
                else if( "inputOctets".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octets;
                        }
                    };
                }
                else if( "inputOctetsIcmp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsIcmp;
                        }
                    };
                }
                else if( "inputOctetsTcp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsTcp;
                        }
                    };
                }
                else if( "inputOctetsTcpHttp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsTcpHttp;
                        }
                    };
                }
                else if( "inputOctetsTcpSmtp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsTcpSmtp;
                        }
                    };
                }
                else if( "inputOctetsTcpPop3".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsTcpPop3;
                        }
                    };
                }
                else if( "inputOctetsTcpImap".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsTcpImap;
                        }
                    };
                }
                else if( "inputOctetsTcpFtp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsTcpFtp;
                        }
                    };
                }
                else if( "inputOctetsTcpOther".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            // This is the TCP remainder that no port group matched. Example:
                            // octetsTcp 1000, HTTP 600, SMTP 100 and the other groups at zero give
                            // 300.
                            return val.input.octetsTcp - val.input.octetsTcpHttp - val.input.octetsTcpSmtp
                                - val.input.octetsTcpPop3 - val.input.octetsTcpImap - val.input.octetsTcpFtp;
                        }
                    };
                }
                else if( "inputOctetsUdp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsUdp;
                        }
                    };
                }
                else if( "inputOctetsUdpNamed".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.input.octetsUdpNamed;
                        }
                    };
                }
                else if( "inputOctetsOther".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            // These are bytes of protocols outside ICMP, TCP and UDP, since add()
                            // puts every flow in the total but only protocols 0, 1, 6 and 17 in a
                            // protocol counter. Example: total 5000, ICMP 100, TCP 4000 and UDP
                            // 600 give 300.
                            return val.input.octets - val.input.octetsIcmp - val.input.octetsTcp - val.input.octetsUdp;
                        }
                    };
                }
                else if( "outputOctets".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octets;
                        }
                    };
                }
                else if( "outputOctetsIcmp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsIcmp;
                        }
                    };
                }
                else if( "outputOctetsTcp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsTcp;
                        }
                    };
                }
                else if( "outputOctetsTcpHttp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsTcpHttp;
                        }
                    };
                }
                else if( "outputOctetsTcpSmtp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsTcpSmtp;
                        }
                    };
                }
                else if( "outputOctetsTcpPop3".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsTcpPop3;
                        }
                    };
                }
                else if( "outputOctetsTcpImap".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsTcpImap;
                        }
                    };
                }
                else if( "outputOctetsTcpFtp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsTcpFtp;
                        }
                    };
                }
                else if( "outputOctetsTcpOther".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            // Same derived TCP remainder as the inbound field, computed from the
                            // outbound counters.
                            return val.output.octetsTcp - val.output.octetsTcpHttp - val.output.octetsTcpSmtp
                                - val.output.octetsTcpPop3 - val.output.octetsTcpImap - val.output.octetsTcpFtp;
                        }
                    };
                }
                else if( "outputOctetsUdp".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsUdp;
                        }
                    };
                }
                else if( "outputOctetsUdpNamed".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            return val.output.octetsUdpNamed;
                        }
                    };
                }
                else if( "outputOctetsOther".equals( name ) )
                {
                    return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                    {
                        @Override
                        public Long getValue( FlowAnalizerEntry val )
                            throws JRException
                        {
                            // Outbound counterpart of the inbound other-protocols remainder, using
                            // the same subtraction.
                            return val.output.octets - val.output.octetsIcmp - val.output.octetsTcp - val.output.octetsUdp;
                        }
                    };
                }

                // Fallback for unknown field names: the report receives null for such a field
                // instead of an error.
                return new AbstractJRDataSource.JRDataSourceField<FlowAnalizerEntry, Object>()
                {
                    @Override
                    public Object getValue( FlowAnalizerEntry val )
                        throws JRException
                    {
                        return null;
                    }
                };
            }
        };
    }

    /**
     * Drops all entries so accumulation starts again from empty counters. Lists already returned
     * by get() keep their entry objects and values.
     */
    public void clear()
    {
        entries.clear();
    }

    /**
     * Number of distinct addresses recorded since creation or the last clear().
     */
    public int size()
    {
        return entries.size();
    }
}
