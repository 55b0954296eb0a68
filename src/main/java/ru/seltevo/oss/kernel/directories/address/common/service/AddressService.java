/*
 * JAX-WS service contract for the address directory, whose levels run from country to city, then
 * area, street and quarter within a city, and finally house. Each level has get by id, a filtered
 * list, an update that takes the whole bean and returns an int, and delete by id, and every call
 * may throw BGException. The WebParam names fix the parameter names seen by remote callers, so
 * renaming them changes the wire contract. Beyond these per-level methods it offers a paged street
 * search, a post index lookup and address formatting.
 */
package ru.seltevo.oss.kernel.directories.address.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.KeyValue;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

@WebService
public interface AddressService {

    public Country countryGet(@WebParam(name = "id") int id) throws BGException;

    public List<Country> countryList(@WebParam(name = "title") String title) throws BGException;

    public int countryUpdate(@WebParam(name = "country") Country country) throws BGException;

    public void countryDelete(@WebParam(name = "id") int id) throws BGException;
    
    
    public City cityGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Cities are listed per country, while areas, streets and quarters below are listed per city.
     */
    public List<City> cityList(@WebParam(name = "countryId") int countryId,
            @WebParam(name = "title") String title) throws BGException;

    public int cityUpdate(@WebParam(name = "city") City city) throws BGException;

    public void cityDelete(@WebParam(name = "id") int id) throws BGException;
    
    
    public Area areaGet(@WebParam(name = "id") int id) throws BGException;
    
    public List<Area> areaList(@WebParam(name = "cityId") int cityId,
            @WebParam(name = "title") String title) throws BGException;
    
    public int areaUpdate(@WebParam(name = "area") Area area) throws BGException;
    
    public void areaDelete(@WebParam(name = "id") int id) throws BGException;
    

    public Street streetGet(@WebParam(name = "id") int id) throws BGException;
    
    public List<Street> streetList(@WebParam(name = "cityId") int cityId,
            @WebParam(name = "title") String title) throws BGException;
    
    /**
     * Adds a city title and a Page to the cityId and title filters of streetList.
     */
    public List<Street> streetSearch(@WebParam(name = "cityId") int cityId,
            @WebParam(name = "title") String title,
            @WebParam(name = "cityTitle") String cityTitle,

            @WebParam(name = "page") Page page) throws BGException;
    
    public int streetUpdate(@WebParam(name = "street") Street street) throws BGException;
    
    public void streetDelete(@WebParam(name = "id") int id) throws BGException;
    

    public Quarter quarterGet(@WebParam(name = "id") int id) throws BGException;
    
    public List<Quarter> quarterList(@WebParam(name = "cityId") int cityId,
            @WebParam(name = "title") String title) throws BGException;
    
    public int quarterUpdate(@WebParam(name = "quarter") Quarter quarter) throws BGException;
    
    public void quarterDelete(@WebParam(name = "id") int id) throws BGException;
    

    /**
     * Get post index for a house on the street.
     */
    public String postIndexGet(@WebParam(name = "streetId") int streetId,
            @WebParam(name = "houseAndFrac") String houseAndFrac,

            @WebParam(name = "house") int house,
            @WebParam(name = "frac") String frac) throws BGException;
    

    public House houseGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Takes city, area, street and quarter ids together with a house number, fraction and Page;
     * with streetSearch it is one of the two paged queries.
     */
    public List<House> houseList(@WebParam(name = "cityId") int cityId,
            @WebParam(name = "areaId") int areaId,
            @WebParam(name = "streetId") int streetId,
            @WebParam(name = "quarterId") int quarterId,

            @WebParam(name = "house") int house,
            @WebParam(name = "frac") String frac,
            
            @WebParam(name = "page") Page page) throws BGException;
    
    public int houseUpdate(@WebParam(name = "house") House house) throws BGException;

    public void houseDelete(@WebParam(name = "id") int id) throws BGException;
    
    
    /**
     * Returns the formatted address for a house plus pod, floor, flat, room and comment as string
     * key-value pairs instead of one string.
     */
    public List<KeyValue<String, String>> addressFormat(@WebParam(name = "houseId") int houseId,

            @WebParam(name = "pod") int pod,
            @WebParam(name = "floor") int floor,
            @WebParam(name = "flat") String flat,
            @WebParam(name = "room") String room,
            @WebParam(name = "comment") String comment
            ) throws BGException;
}
