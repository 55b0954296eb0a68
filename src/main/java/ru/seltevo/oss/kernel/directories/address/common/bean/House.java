/*
 * Describes one house of the address directory. It holds the ids and titles of its city, area,
 * street and quarter, the house number split into a numeric part and a text suffix, and further
 * attributes, most of them exposed as XML attributes. setHouseAndFrac and the static
 * getHouseAndFrac both split a combined string into number and suffix. getHouseFrac joins the two
 * back into one string.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

@DirectoryItem(eventClass = HouseModifiedEvent.class, serviceClass = AddressService.class)
public class House
        extends Id
{
    private int cityId;
    private String cityTitle;
    private int areaId;
    private String areaTitle;
    private int streetId;
    private String streetTitle;
    private int quarterId;
    private String quarterTitle;
    /**
     * Numeric part of the house number; getHouseFrac treats 0 or less as no number.
     */
    private int house;
    /**
     * Suffix after the number; it holds all text from the first non-digit on, not only letters.
     */
    private String frac;
    private String comment;
    private String postIndex;
    private int amount;

    private Date date;

    private String pod;

    /**
     * Free-form extra values, with no XML attribute mapping here.
     */
    private Map<String, String> params;

    @XmlAttribute
    public int getCityId()
    {
        return cityId;
    }

    public void setCityId( int cityId )
    {
        this.cityId = cityId;
    }

    @XmlAttribute
    public int getAreaId()
    {
        return areaId;
    }

    public void setAreaId( int areaId )
    {
        this.areaId = areaId;
    }

    @XmlAttribute
    public int getStreetId()
    {
        return streetId;
    }

    public void setStreetId( int streetId )
    {
        this.streetId = streetId;
    }

    @XmlAttribute
    public int getQuarterId()
    {
        return quarterId;
    }

    public void setQuarterId( int quarterId )
    {
        this.quarterId = quarterId;
    }

    @XmlAttribute
    public int getHouse()
    {
        return house;
    }

    public void setHouse( int house )
    {
        this.house = house;
    }

    @XmlAttribute
    public String getFrac()
    {
        return frac;
    }

    public void setFrac( String frac )
    {
        this.frac = frac;
    }

    /**
     * Collects leading digits until the first non-digit; everything from there on becomes frac.
     * For example "12a/3" gives house 12 and frac "a/3", while "a5" leaves no digits and frac
     * "a5". A null argument throws NullPointerException at length().
     */
    public void setHouseAndFrac( String houseAndFrac )
    {
        // Reset first, so an all-digit input leaves frac empty instead of keeping the old value.
        frac = "";

        StringBuilder str = new StringBuilder();

        for( int i = 0; i < houseAndFrac.length(); i++ )
        {
            char ch = houseAndFrac.charAt( i );

            if( !Character.isDigit( ch ) )
            {
                frac = houseAndFrac.substring( i );
                break;
            }

            str.append( ch );
        }

        // house is always overwritten; 0 is passed as Utils.parseInt's fallback for text such as
        // an empty digit run.
        house = Utils.parseInt( str.toString(), 0 );
    }

    /**
     * Same split as setHouseAndFrac without touching any object. Element 0 is the number from
     * Utils.parseInt and element 1 the suffix String, so callers must cast both.
     */
    public static Object[] getHouseAndFrac( String houseAndFrac )
    {
        String frac = "";

        StringBuilder str = new StringBuilder();

        for( int i = 0; i < houseAndFrac.length(); i++ )
        {
            char ch = houseAndFrac.charAt( i );

            if( !Character.isDigit( ch ) )
            {
                frac = houseAndFrac.substring( i );
                break;
            }

            str.append( ch );
        }

        return new Object[] {Utils.parseInt( str.toString(), 0 ), frac};
    }

    /**
     * A house of 0 or less is left out, and a null or empty frac adds nothing. A suffix starting
     * with a digit gets a slash so it does not merge with the number. For example 12 with "a"
     * gives "12a", 12 with "3" gives "12/3", and 0 with "a" gives "a". Parsing "12/3" gives frac
     * "/3", which joins back to "12/3" with no extra slash.
     */
    @XmlAttribute
    public String getHouseFrac()
    {
        StringBuilder buf = new StringBuilder();

        if( house > 0 )
        {
            buf.append( house );
        }

        if( frac != null && !frac.isEmpty() )
        {
            if( Character.isDigit( frac.charAt( 0 ) ) )
            {
                buf.append( '/' );
            }
            buf.append( frac );
        }

        return buf.toString();
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    @XmlAttribute
    public String getPostIndex()
    {
        return postIndex;
    }

    public void setPostIndex( String postIndex )
    {
        this.postIndex = postIndex;
    }

    @XmlAttribute
    public int getAmount()
    {
        return amount;
    }

    public void setAmount( int amount )
    {
        this.amount = amount;
    }

    @XmlAttribute
    public String getPod()
    {
        return pod;
    }

    public void setPod( String pod )
    {
        this.pod = pod;
    }

    @XmlAttribute
    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    @XmlAttribute
    public String getCityTitle()
    {
        return cityTitle;
    }

    public void setCityTitle( String cityTitle )
    {
        this.cityTitle = cityTitle;
    }

    @XmlAttribute
    public String getAreaTitle()
    {
        return areaTitle;
    }

    public void setAreaTitle( String areaTitle )
    {
        this.areaTitle = areaTitle;
    }

    @XmlAttribute
    public String getStreetTitle()
    {
        return streetTitle;
    }

    public void setStreetTitle( String streetTitle )
    {
        this.streetTitle = streetTitle;
    }

    @XmlAttribute
    public String getQuarterTitle()
    {
        return quarterTitle;
    }

    public void setQuarterTitle( String quarterTitle )
    {
        this.quarterTitle = quarterTitle;
    }

    public Map<String, String> getParams()
    {
        return params;
    }

    public void setParams( Map<String, String> params )
    {
        this.params = params;
    }

    /**
     * Prints id, areaId, streetId, quarterId, house, frac, postIndex, amount and comment, with
     * null fields shown as "null"; cityId, the titles, date, pod and params are left out.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append( "id=" );
        buf.append( id );
        buf.append( "; areaId=" );
        buf.append( areaId );
        buf.append( "; streetId=" );
        buf.append( streetId );
        buf.append( "; quarterId=" );
        buf.append( quarterId );
        buf.append( "; house=" );
        buf.append( house );
        buf.append( "; frac=" );
        buf.append( frac );
        buf.append( "; postIndex=" );
        buf.append( postIndex );
        buf.append( "; amount=" );
        buf.append( amount );
        buf.append( "; comment=" );
        buf.append( comment );

        return buf.toString();
    }
}
