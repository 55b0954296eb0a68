/*
 * Builds a tree of RADIUS attribute descriptions from dictionary.xml and uses it to turn
 * attributes into objects, both from packet bytes and from text. The tree root holds standard
 * attributes by type code, and its Vendor_Specific child holds one node per vendor, keyed by
 * vendor code, whose children are that vendor's attributes. A single static instance is built when
 * the class initializes and is replaced only by reload, and only when a new load succeeds; the
 * static lookups by name, vendor or type read that instance. Byte parsing reads a type/length
 * header, resolves the description, falling back to an UNKNOWN binary description, and lets it
 * read the value. Text parsing resolves names case-insensitively with an optional ':tag' suffix
 * and converts the value according to the description's valueType.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.common.IPUtils;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.info.AbinaryInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.BinaryInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.ByteInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.IntegerInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.IpAddrInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.Ipv6AddrInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.Ipv6PrefixInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.ShortInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.StringInfo;
import ru.seltevo.bgbilling.kernel.network.radius.info.TlvInfo;
import ru.seltevo.bgbilling.kernel.network.tlv.TlvDictionary;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.inet.IpNet;

public class RadiusDictionary extends TlvDictionary<RadiusAttributeInfo<?>, RadiusAttribute<?>>
{
    enum RadiusAttributeValueType {octets, string, integer, ipaddr, abinary};

    private static final Logger log = Logger.getLogger( RadiusDictionary.class );

    /**
     * Standard RADIUS attribute type codes, the value of an attribute's first octet;
     * Vendor_Specific (26) is the one the loader and the byte parser treat specially, routing its
     * content to per-vendor nodes.
     */
    public static final int User_Name = 1;
    public static final int User_Password = 2;
    public static final int CHAP_Password = 3;
    public static final int NAS_IP_Address = 4;
    public static final int NAS_Port = 5;
    public static final int Service_Type = 6;
    public static final int Framed_Protocol = 7;
    public static final int Framed_IP_Address = 8;
    public static final int Framed_IP_Netmask = 9;
    public static final int Framed_Routing = 10;
    public static final int Filter_Id = 11;
    public static final int Framed_MTU = 12;
    public static final int Framed_Compression = 13;
    public static final int Login_IP_Host = 14;
    public static final int Login_Service = 15;
    public static final int Login_TCP_Port = 16;
    public static final int Reply_Message = 18;
    public static final int Callback_Number = 19;
    public static final int Callback_Id = 20;
    public static final int Framed_Route = 22;
    public static final int State = 24;
    public static final int Vendor_Specific = 26;
    public static final int Called_Station_Id = 30;
    public static final int Calling_Station_Id = 31;
    public static final int NAS_Identifier = 32;
    public static final int Proxy_State = 33;
    public static final int NAS_Port_Id = 87;

    public static final int Acct_Status_Type = 40;
    public static final int Acct_Delay_Time = 41;
    public static final int Acct_Input_Octets = 42;
    public static final int Acct_Output_Octets = 43;
    public static final int Acct_Session_Id = 44;
    public static final int Acct_Authentic = 45;
    public static final int Acct_Session_Time = 46;
    public static final int Acct_Input_Packets = 47;
    public static final int Acct_Output_Packets = 48;
    public static final int Acct_Terminate_Cause = 49;
    public static final int Acct_Input_Gigawords = 52;
    public static final int Acct_Output_Gigawords = 53;

    public static final int CHAP_Challenge = 60;

    public static final int EAP_Message = 79;
    public static final int Message_Authenticator = 80;
    public static final int Framed_Pool = 88;
    public static final int NAS_IPv6_Address = 95;
    public static final int Framed_Interface_Id = 96;
    public static final int Framed_IPv6_Prefix = 97;
    public static final int Framed_IPv6_Route = 99;
    public static final int Delegated_IPv6_Prefix = 123;
    public static final int Draft_Digest_Response = 206;
    public static final int Draft_Digest_Attributes = 207;

    public static final int Digest_Response = 103;
    public static final int Digest_Realm = 104;
    public static final int Digest_Nonce = 105;
    public static final int Digest_Response_Auth = 106;
    public static final int Digest_Nextnonce = 107;
    public static final int Digest_Method = 108;
    public static final int Digest_URI = 109;
    public static final int Digest_Qop = 110;
    public static final int Digest_Algorithm = 111;
    public static final int Digest_Entity_Body_Hash = 112;
    public static final int Digest_CNonce = 113;
    public static final int Digest_Nonce_Count = 114;
    public static final int Digest_Username = 115;
    public static final int Digest_Opaque = 116;
    public static final int Digest_Auth_Param = 117;
    public static final int Digest_AKA_Auts = 118;
    public static final int Digest_Domain = 119;
    public static final int Digest_Stale = 120;
    public static final int Digest_HA1 = 121;
    public static final int SIP_AOR = 122;

    /**
     * Root of the description tree; its children are the top-level attributes, looked up by type
     * code.
     */
    private final RadiusAttributeInfo<?> standartAttributes;
    /**
     * The root's Vendor_Specific child; its children are vendor nodes whose code is the vendor id,
     * so getChild(vendorId) finds that vendor's attribute set.
     */
    private final RadiusAttributeInfo<?> vendorAttributes;
    /**
     * Lowercased attribute name to description, covering every level of the tree, for lookups by
     * name.
     */
    private final Map<String, RadiusAttributeInfo<?>> attributesMap;

    /**
     * Needs a non-null root, because root.getChild is called directly; a null root ends in a
     * NullPointerException, which loadDictionary() turns into a null result.
     */
    public RadiusDictionary( RadiusAttributeInfo<?> root)
    {
        this.standartAttributes = root;
        this.vendorAttributes = root.getChild( Vendor_Specific);

        attributesMap = new HashMap<>();
        buildMap( attributesMap, root);
    }

    /**
     * Walks depth-first and puts each node after its own subtree. When names collide, a parent
     * replaces a descendant and a later sibling replaces an earlier one. The root itself is never
     * added, but vendor nodes are, under their vendor names.
     */
    private void buildMap( Map<String, RadiusAttributeInfo<?>> map, RadiusAttributeInfo<?> info)
    {
        for( RadiusAttributeInfo<?> child : info)
        {
            buildMap( map, child);
            map.put( child.name.toLowerCase(), child);
        }
    }

    /**
     * A failed load returns null, so the previous instance keeps serving lookups; the info message
     * is logged either way.
     */
    public static void reload()
    {
        RadiusDictionary dictionary = loadDictionary();
        if( dictionary != null)
            instance = dictionary;
        log.info( "Load RADIUS dictionary");
    }

    /**
     * Any Throwable during loading, including one thrown by the constructor, is logged and turned
     * into null.
     */
    private static RadiusDictionary loadDictionary()
    {
        try
        {
            return loadDictionary(new FileReader("dictionary.xml"));
        }
        catch (Throwable e)
        {
            log.error("Error while loading radius dictionary!", e);
            return null;
        }
    }

    /**
     * Parses dictionary.xml from the working directory and hangs the result under a synthetic root
     * node. If parsing throws, the error is logged, root stays null and the constructor call at
     * the end throws, which the caller catches.
     */
    private static RadiusDictionary loadDictionary(Reader reader)
    {
    	RadiusAttributeInfo<?> root = null;
        try
        {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            DocumentBuilder docBuilder = dFactory.newDocumentBuilder();

            org.w3c.dom.Document doc = docBuilder.parse( new File( "dictionary.xml"));

            List<RadiusAttributeInfo<?>> children = new ArrayList<>();
            // Only attribute elements directly under dictionary/attributes become top-level nodes;
            // each is loaded at depth 0 with vendor -1.
            for (org.w3c.dom.Element attribute : XMLUtils.selectElements(doc, "dictionary/attributes/attribute"))
            {
                children.add( loadAttribute( 0, -1, attribute));
            }

            // The root is built after its children so it can take the list, and for the same
            // reason the parent links can only be set afterwards.
            root = new BinaryInfo(-1, -1, "Dictionary", 0, 1, 1, false, false, children);

            for( RadiusAttributeInfo<?> child : children)
                child.setParent( root);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        return new RadiusDictionary( root);
    }

    /**
     * Recursively turns one attribute element into a description, choosing the class from the type
     * attribute. deep counts nesting levels, and vendor is the vendor id given to the new node, -1
     * for standard attributes.
     */
    private static RadiusAttributeInfo<?> loadAttribute( int deep, int vendor, org.w3c.dom.Element attr)
    {
        int code = Utils.parseInt(attr.getAttribute("code"));
        String name = attr.getAttribute("name");
        String type = attr.getAttribute("type");

        List<RadiusAttributeInfo<?>> children = new ArrayList<>();

        // Only the top-level Vendor_Specific element gets vendor nodes. The path starts with '//',
        // so it selects vendor elements anywhere in the document, not only inside this attribute.
        // Each vendor becomes a binary node with the vendor code as both vendor and code, and its
        // attribute elements are loaded at depth 1 under that vendor.
        if( deep == 0 && vendor == -1 && code == Vendor_Specific)
        {
            for (org.w3c.dom.Element vendorEl : XMLUtils.selectElements(attr, "//vendors/vendor"))
            {
                String vendorName = vendorEl.getAttribute("name");
                // Integer.parseInt throws on a missing or malformed vendor code, which aborts the
                // whole load.
                int vendorCode = Integer.parseInt(vendorEl.getAttribute("code"));

                List<RadiusAttributeInfo<?>> vendorAttributes = new ArrayList<>();
                for (org.w3c.dom.Element child : XMLUtils.selectElements(vendorEl, "attribute"))
                {
                    vendorAttributes.add(loadAttribute( 1, vendorCode, child));
                }
                children.add( new BinaryInfo(vendorCode, vendorCode, vendorName, 0, 1, 1, false, false, vendorAttributes));
            }
        }
        else
        {
            // Nested attribute elements become children one level deeper. Depth 0 is only reached
            // with vendor -1, so both branches pass -1, and sub-attributes of a vendor attribute
            // carry no vendor id of their own.
            for( org.w3c.dom.Element child : XMLUtils.selectElements( attr, "attribute"))
            {
                if( deep > 0)
                    children.add( loadAttribute( deep+1, -1, child));
                else
                    children.add( loadAttribute( deep+1, vendor, child));
            }
        }

        // A type name not listed here, including a missing type attribute, falls back to a binary
        // description.
        RadiusAttributeInfo<?> result;
        if( "string".equals( type))
            result = new StringInfo(vendor, code, name, attr, children);
        else if( "integer".equals( type))
            result = new IntegerInfo(vendor, code, name, attr, children);
        else if( "short".equals( type))
            result = new ShortInfo( vendor, code, name, attr, children);
        else if( "byte".equals( type))
            result = new ByteInfo(vendor, code, name, attr, children);
        else if( "ipaddr".equals( type))
            result = new IpAddrInfo(vendor, code, name, attr, children);
        else if( "ipv6addr".equals( type))
            result = new Ipv6AddrInfo(vendor, code, name, attr, children);
        else if( "ipv6prefix".equals( type))
            result = new Ipv6PrefixInfo(vendor, code, name, attr, children);
        else if( "abinary".equals( type))
            result = new AbinaryInfo( vendor, code, name, attr, children);
        else if( "tlv".equals( type))
            result = new TlvInfo(vendor, code, name, attr, children);
        else
            result = new BinaryInfo(vendor, code, name, attr, children);
        // The children were built before their parent existed, so their parent link is set here.
        for( RadiusAttributeInfo<?> child : children)
            child.setParent( result);

        return result;
    }

    /**
     * Built during class initialization, after the static fields above it. loadDictionary may
     * therefore rely only on statics declared earlier, such as log; the patterns further down are
     * still null at that moment. If loading fails, the instance stays null and the static lookups
     * throw until a reload succeeds.
     */
    private static RadiusDictionary instance = loadDictionary();

    /**
     * Attribute name split from an optional numeric tag; tag stays 0 when the name has no colon.
     */
    private static class NameAndTag
    {
        public String name;
        public int tag;
    }

    /**
     * Splits 'Name:N' at the first colon when the colon is neither first nor last and N parses to
     * a positive number. 'Tunnel-Type:1' gives name 'Tunnel-Type' and tag 1. 'Foo:x' keeps the
     * full name with tag -1, the default passed to parseInt. 'Foo:0' keeps the full name with tag
     * 0.
     */
    private final static NameAndTag getNameAndTag( String name)
    {
        NameAndTag result = new NameAndTag();
        result.name = name;
        int pos = name.indexOf(':');
        if (pos > 0 && pos < name.length() - 1)
        {
            result.tag = Utils.parseInt(name.substring(pos + 1), -1);
            if (result.tag > 0)
            {
                result.name = name.substring(0, pos);
            }
        }
        return result;
    }

    /**
     * Looks up the shared instance by the tag-stripped name, ignoring case; an unknown name gives
     * null.
     */
    public static RadiusAttributeInfo<?> findAttributeInfo( String name)
    {
        return instance.attributesMap.get( getNameAndTag(name).name.toLowerCase());
    }

    /**
     * Resolves the name globally, then converts the text value using the tag taken from the name;
     * an unknown name is logged and gives null.
     */
    public static RadiusAttribute<?> newRadiusAttribute( String name, String value)
    {
        RadiusAttributeInfo<?> info = findAttributeInfo( name);
        if( info != null)
            return newRadiusAttribute( info, getNameAndTag(name).tag, value);
        else
            RadiusDictionary.log.warn( "Radius attribute "+name+" not found in dictionary!");
        return null;
    }

    /**
     * With a parent description, the name is looked up only among that parent's children;
     * otherwise it is looked up in the global name map. The lowercased, tag-stripped name is used
     * in both cases.
     */
    static RadiusAttribute<?> newRadiusAttribute( RadiusAttributeInfo<?> parentInfo, String name, String value)
    {
        NameAndTag nameAndTag = getNameAndTag(name);
        RadiusAttributeInfo<?> info;
        if( parentInfo == null)
            info = instance.attributesMap.get( nameAndTag.name.toLowerCase());
        else
            info = parentInfo.getChild( nameAndTag.name.toLowerCase());
        if( info != null)
            return newRadiusAttribute( info, nameAndTag.tag, value);
        else
            RadiusDictionary.log.warn( "Radius attribute "+name+" not found in dictionary!");
        return null;
    }

    static <V> RadiusAttribute<V> newRadiusAttribute( RadiusAttributeInfo<V> info, int tag, ByteBuffer data, V value)
    {
        return new RadiusAttribute<V>( info, tag, data, value);
    }

    /**
     * Picks the attribute class for raw bytes from the description's valueType: 2, 4, 10 and 11
     * select the string, integer, IP address and abinary subclasses, while 1 and every other value
     * use the generic class.
     */
    static RadiusAttribute<?> newRadiusAttribute( RadiusAttributeInfo<?> info, int tag, ByteBuffer value)
    {
        switch (info.valueType)
        {
            case 1:
                return new RadiusAttribute<>( info, tag, value);
            case 2:
                return new RadiusAttribute.RadiusAttributeString( (RadiusAttributeInfo) info, tag, value);
            case 4:
                return new RadiusAttribute.RadiusAttributeInteger( (RadiusAttributeInfo) info, tag, value);
            case 10:
                return new RadiusAttribute.RadiusAttributeIpAddr( (RadiusAttributeInfo) info, tag, value);
            case 11:
                return new RadiusAttribute.RadiusAttributeAbinary( (RadiusAttributeInfo) info, tag, value);
            default:
                return new RadiusAttribute<>( info, tag, value);
        }
    }

    /**
     * Hex literal such as '0x0a1B'; trailing whitespace is allowed, leading whitespace is not.
     */
    private static final Pattern octetsPattern = Pattern.compile("^0x([a-fA-F\\d]+)\\s*$");
    /**
     * Value wrapped in braces; group 1 is the content without the braces and the spaces around it.
     */
    private static final Pattern tlvPattern = Pattern.compile("^\\s*\\{\\s*(.*?)\\s*\\}\\s*$");
    /**
     * Separator between an IPv6 address and its prefix length, with spaces allowed around the
     * slash.
     */
    private static final Pattern slashPattern = Pattern.compile("\\s*/\\s*");

    /**
     * Separates entries in attribute lists; written twice, it stands for one literal semicolon.
     */
    private static final char delimiter = ';';

    /**
     * Converts a text value according to the description's valueType; a valueType not listed here
     * stores the text itself as the value.
     */
    static RadiusAttribute<?> newRadiusAttribute( RadiusAttributeInfo<?> info, int tag, String value)
    {
        switch (info.valueType)
        {
            case 1:
                Matcher m = octetsPattern.matcher(value);
                // BigInteger drops leading zeros and may add a sign byte, so the bytes are
                // right-aligned into an array of ceil(digits/2) bytes. '0x0001' gives raw [01],
                // copied into [00 01]; '0xff' gives raw [00 ff], of which only [ff] fits. Text not
                // in the 0x form is stored as a string.
                if( m.find())
                {
                    String hex = m.group(1);
                    byte[] raw = new BigInteger(hex, 16).toByteArray();
                    byte[] data = new byte[(hex.length() + 1) / 2];
                    int n = Math.min(raw.length, data.length);
                    System.arraycopy(raw, raw.length - n, data, data.length - n, n);
                    return new RadiusAttribute( (RadiusAttributeInfo) info, tag, data);
                }
                else
                    return new RadiusAttribute( (RadiusAttributeInfo) info, tag, value);
            case 2:
                return new RadiusAttribute.RadiusAttributeString( (RadiusAttributeInfo) info, tag, value);
            case 4:
                return new RadiusAttribute.RadiusAttributeInteger( (RadiusAttributeInfo) info, tag, Utils.parseInt(value));
            case 10:
                return new RadiusAttribute.RadiusAttributeIpAddr( (RadiusAttributeInfo) info, tag, IPUtils.convertStringIPtoInt(value));
            case 11:
                return new RadiusAttribute.RadiusAttributeAbinary( (RadiusAttributeInfo) info, tag, value);
            // Keeps only the low 16 bits, so 70000 becomes 4464.
            case 5:
                return new RadiusAttribute( (RadiusAttributeInfo) info, tag, (short)(Utils.parseInt(value) & 0xFFFF));
            // Keeps only the low 8 bits, so 300 becomes 44.
            case 6:
                return new RadiusAttribute( (RadiusAttributeInfo) info, tag, (byte)(Utils.parseInt(value) & 0x00FF));
            // InetAddress accepts literals and may do a name lookup for host names; an IPv4
            // literal gives 4 bytes. On failure the error is logged and 16 zero bytes are stored
            // instead.
            case 20:
                try
                {
                    InetAddress address = InetAddress.getByName( value);
                    return new RadiusAttribute( (RadiusAttributeInfo) info, tag, address.getAddress());
                }
                catch (UnknownHostException e)
                {
                    log.error( e.getMessage(), e);
                    return new RadiusAttribute( (RadiusAttributeInfo) info, tag, new byte[16]);
                }
            // Expects 'address/length', and a length that does not parse becomes 64. Any other
            // shape, or an address that cannot be resolved, falls through to a zeroed 16-byte
            // network with length 64.
            case 21:
                try
                {
                    String[] s = slashPattern.split(value);
                    if (s.length == 2)
                    {
                        InetAddress address = InetAddress.getByName(s[0]);
                        int mask = Utils.parseInt(s[1], 64);
                        return new RadiusAttribute( (RadiusAttributeInfo) info, tag, new IpNet(address.getAddress(), mask));
                    }
                }
                catch (UnknownHostException e)
                {
                    log.error(e.getMessage(), e);
                }
                return new RadiusAttribute( (RadiusAttributeInfo) info, tag, new IpNet(new byte[16], 64));
            // Optional outer braces are removed and the rest is parsed as a ';'-separated list, so
            // '{a=1;b=2}' becomes 'a=1;b=2'. Names are resolved globally, not among this TLV's
            // children. Sub-attributes are keyed by type, so when a type repeats, only the last
            // one is kept.
            case 9:
                Matcher m1 = tlvPattern.matcher(value);
                if( m1.matches())
                    value = m1.group(1);
                Map<Integer, RadiusAttribute<?>> map = new HashMap<>();
                for( RadiusAttribute<?> ra : parseAttributes( value))
                    map.put( ra.info.type, ra);
                return new RadiusAttribute( (RadiusAttributeInfo) info, tag, map);
            default:
                return new RadiusAttribute( (RadiusAttributeInfo) info, tag, value);
        }
    }

    /**
     * Reads one attribute at the buffer's position, first reading its header with the root's
     * rules. The description is chosen by type, or, for Vendor_Specific, by the 4-byte vendor id
     * followed by the vendor's own type/length header. Unknown types and vendors get an
     * UNKNOWN[vendor-type] binary description so the bytes are still consumed. The chosen
     * description then reads the value.
     */
    public static RadiusAttribute<?> parse( ByteBuffer bb)
    {
        RadiusAttributeInfo.RadiusAttributeHeader header = new RadiusAttributeInfo.RadiusAttributeHeader();
        instance.standartAttributes.readTypeLength( bb, header, 0, true);

        RadiusAttributeInfo<?> info = null;
        // Standard attributes always report vendor -1, which parseAttributes0 relies on to sort
        // them apart from vendor ones.
        if( header.type != Vendor_Specific)
        {
            header.vendor = -1;
            info = instance.standartAttributes.getChild( header.type);
            if( info == null)
            {
                String name = "UNKNOWN[" + header.vendor + "-" + header.type + "]";
                info = new BinaryInfo(header.vendor, header.type, name, 0, 1, 1, false, false, null);
            }
        }
        else
        {
            // The vendor id follows the outer header; the vendor's own header is read next, given
            // the outer length.
            header.vendor = bb.getInt();
            RadiusAttributeInfo<?> vendorInfo = instance.vendorAttributes.getChild( header.vendor);

            if( vendorInfo != null)
            {
                vendorInfo.readTypeLength( bb, header, header.length, true);
                info = vendorInfo.getChild( header.type);
            }
            else
            {
				//	В специфических атрибутах неизвестного вендора считаем,
                //  что первые 4 байта это первый TLV без удаления этих 4-x байт.
                header.length -= 4;
                header.type = -1;
            }

            // A known vendor with an unknown sub-type also ends up here, named after the vendor id
            // and the sub-type.
            if( info == null)
            {
                String name = "UNKNOWN[" + header.vendor + "-" + header.type + "]";
                info = new BinaryInfo(header.vendor, header.type, name, 0, 1, 1, false, false, null);
            }
        }

        return info.read( bb, header);
    }

    /**
     * Same resolution as parse(ByteBuffer), for a header whose type and length the caller has
     * already read; the buffer must be positioned just after that header.
     */
    public static RadiusAttribute<?> parse( RadiusAttributeInfo.RadiusAttributeHeader header, ByteBuffer bb)
    {
        RadiusAttributeInfo<?> info = null;
        if( header.type != Vendor_Specific)
        {
            header.vendor = -1;
            info = instance.standartAttributes.getChild( header.type);
            if( info == null)
            {
                String name = "UNKNOWN[" + header.vendor + "-" + header.type + "]";
                info = new BinaryInfo(header.vendor, header.type, name, 0, 1, 1, false, false, null);
            }
        }
        else
        {
            header.vendor = bb.getInt();
            RadiusAttributeInfo<?> vendorInfo = instance.vendorAttributes.getChild( header.vendor);

            if( vendorInfo != null)
            {
                vendorInfo.readTypeLength( bb, header, header.length, true);
                info = vendorInfo.getChild( header.type);
            }
            else
            {
                //	В специфических атрибутах неизвестного вендора считаем,
                //  что первые 4 байта это первый TLV без удаления этих 4-x байт.
                header.length -= 4;
                header.type = -1;
            }

            if( info == null)
            {
                String name = "UNKNOWN[" + header.vendor + "-" + header.type + "]";
                info = new BinaryInfo(header.vendor, header.type, name, 0, 1, 1, false, false, null);
            }
        }

        return info.read( bb, header);
    }

    /**
     * Builds an attribute from raw bytes with tag 0. An unknown vendor/type pair gets a string
     * description named UNKNOWN[vendor-type] and a generic attribute.
     */
    static RadiusAttribute<?> newRadiusAttribute( int vendor, int type, ByteBuffer data)
    {
        RadiusAttributeInfo<?> info = getAttributeInfo( vendor, type);
        if( info != null)
            return newRadiusAttribute( info, 0, data);
        else
        {
            String name = "UNKNOWN[" + vendor + "-" + type + "]";
            info = new StringInfo(vendor, type, name, 0, 1, 1, false, false, null);
            return new RadiusAttribute<>(info, 0, data);
        }
    }

    /**
     * Expects the buffer positioned just after the fixed 20-byte RADIUS header, so the attribute
     * area ends 20 bytes short of packetLength. For example, at position 20 with a length of 100,
     * parsing stops at 100. Results go into the caller's maps, and the return value tells whether
     * parsing ended exactly there.
     */
    public static boolean parseAttributes( ByteBuffer bb, int packetLength, Map<Integer, List<RadiusAttribute<?>>> standartAttributes,
                                             Map<Integer, Map<Integer, List<RadiusAttribute<?>>>> vendorAttributes )
    {
        int maxPosition = bb.position() + packetLength - 20 ;
        return parseAttributes0( bb, maxPosition,  standartAttributes, vendorAttributes );

    }

    /**
     * Parses from the position to the limit; returns null unless the last attribute ends exactly
     * at the limit.
     */
    public static RadiusAttributeSet parseAttributes( ByteBuffer bb)
    {
        Map<Integer, List<RadiusAttribute<?>>> standartAttributes = new HashMap<>();
        Map<Integer, Map<Integer, List<RadiusAttribute<?>>>> vendorAttributes = new HashMap<>();

        if( parseAttributes0( bb, bb.limit(),  standartAttributes, vendorAttributes ) )
            return new RadiusAttributeSet( standartAttributes, vendorAttributes);
        else
            return null;
    }

    /**
     * Reads attributes until the position reaches maxPosition, grouping standard ones by type and
     * vendor ones by vendor, then type, in arrival order. Returns false when the last attribute
     * ran past maxPosition; attributes read before that stay in the maps.
     */
    private static boolean parseAttributes0( ByteBuffer bb, int maxPosition,  Map<Integer, List<RadiusAttribute<?>>> standartAttributes,
                                                 Map<Integer, Map<Integer, List<RadiusAttribute<?>>>> vendorAttributes ) {
        while( bb.position() < maxPosition)
        {
            RadiusAttribute<?> attr = RadiusDictionary.parse( bb);
            if( attr != null)
            {
                // Grouping uses the description's vendor and type, so attributes of an unknown
                // vendor land under that vendor with type -1.
                int vendor = attr.info.vendor;
                int type = attr.info.type;

                if( vendor == -1)
                {
                    List<RadiusAttribute<?>> list = standartAttributes.get( type);
                    if(list == null)
                        standartAttributes.put(type, list = new ArrayList<>(3));
                    list.add( attr);
                }
                else
                {
                    Map<Integer, List<RadiusAttribute<?>>> attributes = vendorAttributes.get( vendor);
                    if( attributes == null)
                        vendorAttributes.put( vendor, attributes = new HashMap<>());
                    List<RadiusAttribute<?>> list = attributes.get( type);
                    if( list == null)
                        attributes.put( type, list = new ArrayList<>(3));
                    list.add( attr);
                }

            }
        }

        if( bb.position() == maxPosition )
        {
            return true;
        }

        return false;
    }

    /**
     * A negative vendor means a standard attribute. Otherwise the vendor node is looked up first,
     * giving null if it is absent. The cast to V is unchecked, so the caller must ask for the type
     * the description actually holds.
     */
    @SuppressWarnings("unchecked")
    public static <V> RadiusAttributeInfo<V> getAttributeInfo( int vendor, int type)
    {
        if( vendor < 0)
            return (RadiusAttributeInfo<V>)instance.standartAttributes.getChild( type);
        else
        {
            RadiusAttributeInfo<?> attributes = instance.vendorAttributes.getChild( vendor);
            if( attributes != null)
                return (RadiusAttributeInfo<V>)attributes.getChild( type);
            else
                return null;
        }
    }

    /**
     * Splits 'name=value' entries at single semicolons, keeping a doubled semicolon as one literal
     * semicolon, so 'A=x;;y;B=2' gives 'A=x;y' and 'B=2'. Entries with nothing before '=' and
     * names not in the dictionary are dropped. Names are not trimmed, so a space after a separator
     * becomes part of the name. Blank input gives an empty list.
     */
    static List<RadiusAttribute<?>> parseAttributes( String attributes)
    {
        List<RadiusAttribute<?>> result = new ArrayList<>();
        if (!Utils.isBlankString(attributes))
        {
            StringBuilder attribute = new StringBuilder();
            int length = attributes.length();
            int lastPos = length - 1;
            int prevDelimCount = 0;
            for (int i = 0; i < length; i++)
            {
                char letter = attributes.charAt(i);
                // Semicolons are only counted until the next other character or the end of the
                // input. Then half the run, rounded down, is written as literal semicolons, and an
                // odd run ends the current entry. A run of three thus adds one semicolon to the
                // entry and then splits.
                if (letter != delimiter || i == lastPos)
                {
                    if (letter == delimiter)
                        prevDelimCount++;
                    for (int k = 0; k < prevDelimCount / 2; k++)
                        attribute.append(delimiter);
                    // At the end of the input, the last character joins the current entry, which
                    // is then flushed; a trailing semicolon only counts toward the run.
                    if (i == lastPos && letter != delimiter)
                        attribute.append(letter);
                    if (i == lastPos || prevDelimCount % 2 == 1)
                    {
                        String attrString = attribute.toString();
                        if (attrString.length() > 0)
                        {
                            int pos = attrString.indexOf("=");
                            if (pos > 0)
                            {
                                String name = attrString.substring(0, pos);
                                String value = attrString.substring(pos + 1).replaceAll(";;", ";");

                                RadiusAttribute<?> ra = newRadiusAttribute(name, value);
                                if (ra != null)
                                    result.add(ra);
                            }
                        }
                        attribute.setLength(0);
                    }
                    // The character that ended the run begins the next entry; after the last
                    // character, this append is never used.
                    prevDelimCount = 0;
                    attribute.append(letter);
                }
                else
                    prevDelimCount++;
            }
        }
        return result;
    }
}
