/*
 * Web service endpoint for the address directory. Countries, cities, areas, streets and quarters
 * are read, listed, saved and deleted through shared directories fetched once in init. Filtered
 * listings, street search and every house operation instead go straight to DAO classes on the
 * service connection. Post index lookup tries three sources in a fixed order: the street's own
 * index, the street's boxIndexRange rule string matched against the house number, then a single
 * GetIndexPoint plugin. Address formatting returns key/value strings, one per configured format
 * key, for one house.
 */
package ru.seltevo.oss.kernel.directories.address.server.service;

import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.GetIndexPoint;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.KeyValue;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;

@WebService(endpointInterface = "ru.seltevo.oss.kernel.directories.address.common.service.AddressService")
@XmlSeeAlso({KeyValue.class})
public class AddressServiceImpl extends AbstractService implements AddressService
{
    private final static Logger logger = Logger.getLogger(AddressServiceImpl.class);

    // Set by init; until it runs these fields are null, so every method that reads them depends on
    // init having run first.
    private Directory<Country> countryDirectory;
    private Directory<City> cityDirectory;
    private Directory<Area> areaDirectory;
    private Directory<Street> streetDirectory;
    private Directory<Quarter> quarterDirectory;

    // Runs after construction, so the directory fields are set before any service method reads
    // them.
    @PostConstruct
    protected void init() throws BGException {
        countryDirectory = context.getDirectory(Country.class, 0);
        cityDirectory = context.getDirectory(City.class, 0);
        areaDirectory = context.getDirectory(Area.class, 0);
        streetDirectory = context.getDirectory(Street.class, 0);
        quarterDirectory = context.getDirectory(Quarter.class, 0);
    }

    @Override
    public Country countryGet(int id) throws BGException {
        return countryDirectory.get(id);
    }

    // A blank title returns the whole country directory; any other title is filtered by a new
    // CountryDao built on the service connection for this call.
    @Override
    public List<Country> countryList(String title) throws BGException {
        if (Utils.isBlankString(title)) {
            return countryDirectory.list();
        }
        return new CountryDao(this.getConnection()).list(title);
    }

    // Saves through the directory and returns the bean's id as read after the update call.
    @Override
    public int countryUpdate(Country b) throws BGException {
        countryDirectory.update(b);
        return b.getId();
    }

    @Override
    public void countryDelete(int id) throws BGException {
        countryDirectory.delete(id);
    }

    @Override
    public City cityGet(int id) throws BGException {
        return cityDirectory.get(id);
    }

    // Either filter sends the call to CityDao: countryId 0 with a blank title returns the whole
    // directory, while countryId 3 with a blank title, or 0 with title "Mo", is queried. A
    // non-positive countryId counts as no filter.
    @Override
    public List<City> cityList(int countryId, String title) throws BGException {
        if (countryId <= 0 && Utils.isBlankString(title)) {
            return cityDirectory.list();
        }
        return new CityDao(this.getConnection()).list(countryId, title);
    }

    @Override
    public int cityUpdate(City b) throws BGException {
        cityDirectory.update(b);
        return b.getId();
    }

    @Override
    public void cityDelete(int id) throws BGException {
        cityDirectory.delete(id);
    }

    @Override
    public Area areaGet(int id) throws BGException {
        return areaDirectory.get(id);
    }

    // Same rule as cityList: cityId <= 0 together with a blank title means no filter and returns
    // the whole directory.
    @Override
    public List<Area> areaList(int cityId, String title) throws BGException {
        if (cityId <= 0 && Utils.isBlankString(title)) {
            return areaDirectory.list();
        }
        return new AreaDao(this.getConnection()).list(cityId, title);
    }

    @Override
    public int areaUpdate(Area b) throws BGException {
        areaDirectory.update(b);
        return b.getId();
    }

    @Override
    public void areaDelete(int id) throws BGException {
        areaDirectory.delete(id);
    }

    @Override
    public Street streetGet(int id) throws BGException {
        return streetDirectory.get(id);
    }

    @Override
    public List<Street> streetList(int cityId, String title) throws BGException {
        if (cityId <= 0 && Utils.isBlankString(title)) {
            return streetDirectory.list();
        }
        return new StreetDao(this.getConnection()).list(cityId, title);
    }

    // The whole directory is returned only when every filter is absent and page is null; passing
    // any page, even with no filters, goes to StreetDao.search.
    @Override
    public List<Street> streetSearch(int cityId, String title, String cityTitle, Page page) throws BGException {
        if (cityId <= 0 && Utils.isBlankString(title) && Utils.isBlankString(cityTitle) && page == null) {
            return streetDirectory.list();
        }

        return  new StreetDao(this.getConnection()).search(cityId, title, cityTitle, page);
    }

    @Override
    public int streetUpdate(Street b) throws BGException {
        streetDirectory.update(b);
        return b.getId();
    }

    @Override
    public void streetDelete(int id) throws BGException {
        streetDirectory.delete(id);
    }

    @Override
    public Quarter quarterGet(int id) throws BGException {
        return quarterDirectory.get(id);
    }

    @Override
    public List<Quarter> quarterList(int cityId, String title) throws BGException {
        if (cityId <= 0 && Utils.isBlankString(title)) {
            return quarterDirectory.list();
        }
        return new QuarterDao(this.getConnection()).list(cityId, title);
    }

    @Override
    public int quarterUpdate(Quarter b) throws BGException {
        quarterDirectory.update(b);
        return b.getId();
    }

    @Override
    public void quarterDelete(int id) throws BGException {
        quarterDirectory.delete(id);
    }

    // Returns null when no source yields an index or the house number ends up below 1. The house
    // can be given as a number plus frac, or as houseAndFrac text, which is parsed only when house
    // <= 0.
    @Override
    public String postIndexGet(int streetId, String houseAndFrac, int house, String frac) throws BGException {
        if (streetId == -1) {
            return null;
        }

        Connection con = this.getConnection();
        // The street's own index wins over any per-house rule; a null or empty value moves on to
        // the rules below.
        String index  = new StreetDao(con).getPostIndex(streetId);
        if( !Utils.isEmptyString(index) ) {
            return index;
        }

        // Leading digits become the house number and the text from the first non-digit becomes
        // frac, replacing the frac argument: "12A" gives house 12 and frac "A"; "12" leaves frac
        // as passed; "A12" has no leading digits, so house falls back to -1.
        if(houseAndFrac!=null){
            if( house<=0 ){
                StringBuilder houseDigits = new StringBuilder();
                for(int i=0; i<houseAndFrac.length(); i++){
                    char ch = houseAndFrac.charAt(i);
                    if(!Character.isDigit(ch)){
                        frac = houseAndFrac.substring(i);
                        break;
                    }
                    houseDigits.append(ch);
                }
                house = Utils.parseInt(houseDigits.toString(), -1);
            }
        }

        // From here on house is at least 1, which the range checks below rely on.
        if(house<1){
            return null;
        }

        // The rule string is a street parameter of semicolon-separated "index:houses" entries,
        // where index must be exactly six digits and houses is a comma list; malformed entries are
        // skipped. Entries and tokens are checked in order, and the first match wins.
        String boxIndexRange  = new AddressManager(con, null).getAddressParam( "address_street", streetId, "boxIndexRange" );
        if( !Utils.isEmptyString(boxIndexRange) ) {
            for(String tokens : boxIndexRange.split(";")){
                String[] indexData = tokens.split(":");
                if(indexData.length != 2 || !indexData[0].matches("^\\d{6}$")){
                    continue;
                }

                for(String houseToken: indexData[1].split(",")){
                    // A "*" token matches every house on the street.
                    if("*".equals(houseToken)){
                        return indexData[0];
                    }
                    // Exact match on the house number with frac appended: house 12 with frac "A"
                    // matches the token "12A"; with a null frac the token must be "12".
                    if(houseToken.equals(String.valueOf(house).concat(frac!=null?frac:""))){
                        return indexData[0];
                    }
                    // Range tokens ignore frac. "1-10" covers houses 1 to 10, so house 5 with frac
                    // "B" matches. String.split drops the trailing empty string, so "20-" gives
                    // one element, rangeStop stays -1, and every house from 20 up matches.
                    if(houseToken.matches("^\\d+\\-(\\d+)?$")){
                        String[] range = houseToken.split("-");
                        int rangeStart = Utils.parseInt(range[0], -1);
                        int rangeStop = range.length > 1?Utils.parseInt(range[1], -1):-1;
                        if((rangeStart == -1 || (rangeStart>0 && rangeStart<=house)) && (rangeStop == -1 || (rangeStop>0 && house<=rangeStop))){
                            return indexData[0];
                        }
                    }
                }
            }
        }

        // At most one plugin may supply indexes: more than one throws BGMessageException, and none
        // leaves the method returning null.
        Collection<GetIndexPoint> points = BGPluginManagerServer.getManager_2().getInvokeables(GetIndexPoint.class, true);
        if( points.size()>1 ) {
            throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
        }
        GetIndexPoint finder = null;
        if( points.size()==1 ){
            finder=points.iterator().next();
        }
        if( finder!=null )
        {
            // The plugin receives the street id plus the house and frac as resolved above, so text
            // parsed from houseAndFrac reaches it too.
            index = finder.getIndex(this.getConnection(), logger,streetId, house, frac);
            if( !Utils.isEmptyString(index) )
            {
                return index;
            }
        }

        return null;
    }

    // Houses go through HouseDao on every call rather than through a shared directory.
    @Override
    public House houseGet(int id) throws BGException {
        return new HouseDao(this.getConnection()).get(id);
    }

    @Override
    public List<House> houseList(int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page) throws BGException {
        return new HouseDao(this.getConnection()).list(cityId, areaId, streetId, quarterId, house, frac, page);
    }

    @Override
    public int houseUpdate(House b) throws BGException {
        new HouseDao(this.getConnection()).update(b);
        return b.getId();
    }

    @Override
    public void houseDelete(int id) throws BGException {
        new HouseDao(this.getConnection()).delete(id);
    }

    // The first entry always has key "0". The setup key addrs.format.list then adds one entry per
    // semicolon-separated format key, in the order given, so "full;short" yields keys "0", "full"
    // and "short".
    @Override
    public List<KeyValue<String, String>> addressFormat(int houseId, int pod, int floor, String flat, String room, String comment) throws BGException{
        List<KeyValue<String, String>> result = new ArrayList<KeyValue<String, String>>();
        Setup setup = context.getSetup();
        AddressUtils addressUtils = new AddressUtils(context);

        House house = houseGet(houseId);
        result.add(new KeyValue<String, String>("0", addressUtils.getAddress(setup, "0", house,  pod,  floor,  flat, room, comment)));

        String sortOrder = setup.get("addrs.format.list", null);
        if(sortOrder != null){
            for(String item: sortOrder.trim().split(";")){
                String title;
                // For the listed formats a missing house gives an empty title; the "0" entry above
                // is built either way.
                if(house != null){
                    title = addressUtils.getAddress(setup, item, house, pod, floor, flat, room, comment);
                } else {
                    title = "";
                }
                result.add(new KeyValue<String, String>(item, title));
            }
        }
        return result;
    }
}
