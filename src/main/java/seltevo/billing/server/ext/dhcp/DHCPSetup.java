package seltevo.billing.server.ext.dhcp;

import seltevo.billing.server.ext.ExtSetup;

/**
 * Настройки DHCP шлюза: файл &lt;name&gt;.properties рабочего каталога (по умолчанию dhcp.properties).
 */
public class DHCPSetup
    extends ExtSetup
{
    public DHCPSetup( String name )
    {
        super( name );
    }

    public DHCPSetup()
    {
        // The no-argument form reads dhcp.properties, the same file the server uses by default.
        this( "dhcp" );
    }
}
