/*
 * Builds a one-line postal address for a house by resolving its city, area, quarter and street ids
 * to titles through server directories, then substituting those titles, the house's own fields and
 * the caller's flat details into a placeholder pattern. The pattern comes from setup parameters,
 * with a built-in default; the directories are fetched once in the constructor and reused on every
 * call.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.PatternStringGenerator;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

public class AddressUtils {

    private final Directory<City> cityDirectory;
    private final Directory<Area> areaDirectory;
    private final Directory<Street> streetDirectory;
    private final Directory<Quarter> quarterDirectory;
    /**
     * Each parenthesized group pairs one ${name} placeholder with its separator text; the
     * placeholders here are those filled in by getAddress, except comment, which only a configured
     * pattern can use.
     */
    public static final String ADDRESS_FORMAT = "(${index})(, ${city})(, ${area})(, ${quarter})(, ${street})(, д. ${house})(${frac})(, кв. ${flat})( ${room})(, ${pod} под.)(, ${floor} эт.)";

    public AddressUtils(ServerContext context) throws BGException {
        cityDirectory = context.getDirectory(City.class, 0);
        areaDirectory = context.getDirectory(Area.class, 0);
        streetDirectory = context.getDirectory(Street.class, 0);
        quarterDirectory = context.getDirectory(Quarter.class, 0);
    }

    /**
     * Lookup order, through nested defaults: addrs.format.pattern.<formatKey>, then
     * addrs.format.<formatKey>, then addrs.format, then ADDRESS_FORMAT; with formatKey "x" and
     * only addrs.format set, that value is used. All three lookups run on every call because the
     * inner ones are arguments to the outer.
     */
    public String getAddress(ParameterMap setup, String formatKey, House house, int pod, int floor, String flat, String room, String comment) throws BGException {
        String addressFormat = setup.get(
                "addrs.format.pattern." + formatKey,
                setup.get("addrs.format." + formatKey,
                setup.get("addrs.format", ADDRESS_FORMAT)));
        return getAddress(addressFormat, house, pod, floor, flat, room, comment);
    }

    /**
     * Returns the item's title, or null when the id is zero or negative or the directory has no
     * such item.
     */
    private <D extends IdTitle> String getDirectoryItem(int id, Directory<D> directory) throws BGException {
        if (id > 0) {
            D d = directory.get(id);
            if (d != null) {
                return d.getTitle();
            }
        }
        return null;
    }

    private String getAddress(String pattern, House house, int pod, int floor, String flat, String room, String comment) throws BGException {
        // A null house yields an empty string before any directory lookup.
        if (house == null) {
            return "";
        }

        String city = getDirectoryItem(house.getCityId(), cityDirectory);
        String area = getDirectoryItem(house.getAreaId(), areaDirectory);
        String quarter = getDirectoryItem(house.getQuarterId(), quarterDirectory);
        String street = getDirectoryItem(house.getStreetId(), streetDirectory);

        // Non-positive numbers become null rather than "0", so a house, pod or floor of 0 is
        // passed as an absent value.
        String houseString = house.getHouse() > 0 ? String.valueOf(house.getHouse()) : null;
        String podString = pod > 0 ? String.valueOf(pod) : null;
        String floorString = floor > 0 ? String.valueOf(floor) : null;


        // Area and quarter titles equal to either of these literal values are treated as absent.
        if ("Не указано".equals(area) || "Не указан".equals(area)) {
            area = null;
        }

        if ("Не указано".equals(quarter) || "Не указан".equals(quarter)) {
            quarter = null;
        }

        if ("0".equals(house)) {
            house = null;
        }

        String address = pattern;
        address = PatternStringGenerator.insertPatternPart(address, "index", house.getPostIndex());
        address = PatternStringGenerator.insertPatternPart(address, "city", city);
        address = PatternStringGenerator.insertPatternPart(address, "area", area);
        address = PatternStringGenerator.insertPatternPart(address, "quarter", quarter);
        address = PatternStringGenerator.insertPatternPart(address, "street", street);
        address = PatternStringGenerator.insertPatternPart(address, "house", houseString);
        address = PatternStringGenerator.insertPatternPart(address, "frac", house.getFrac());
        address = PatternStringGenerator.insertPatternPart(address, "flat", flat);

        address = PatternStringGenerator.insertPatternPart(address, "room", room);
        address = PatternStringGenerator.insertPatternPart(address, "pod", podString);
        address = PatternStringGenerator.insertPatternPart(address, "floor", floorString);

        address = PatternStringGenerator.insertPatternPart(address, "comment", comment);

        return address;
    }
}
