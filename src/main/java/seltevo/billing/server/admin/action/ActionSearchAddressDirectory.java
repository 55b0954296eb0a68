/*
 * Serves paged searches over the address directory, with the mode parameter choosing a country,
 * city, street, quarter, area or house list. Each branch fills a SearchResult through
 * AddressManager for the requested page. It writes one row element per found item under
 * directory/table/data and sets page attributes on the table element. Title filters come from
 * getMask, which turns a search string and its mode into a pattern with '%' wildcards; the house
 * search passes its raw text instead. A missing mode ends the request with a message.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressCity;
import seltevo.billing.server.admin.bean.AddressCountry;
import seltevo.billing.server.admin.bean.AddressHouse;
import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.SearchResult;

public class ActionSearchAddressDirectory extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        String mode = getParameter("mode", null);
        if (mode != null)
        {
            Element directory = createElement(rootNode, "directory");
            Element table = createElement(directory, "table");
            Element data = createElement(table, "data");

            AddressManager addressManager = new AddressManager(con, setup);

            // Mode is lowercased and trimmed, so " City " and "CITY" both select the city branch.
            // Any unmatched value leaves the directory, table and data elements in place but with
            // no rows and no page attributes.
            mode = mode.toLowerCase().trim();

            if ("country".equals(mode))
            {
                SearchResult<AddressCountry> searchResult = new SearchResult<AddressCountry>();
                searchResult.setPage(getPage());
                addressManager.searchCountryList(searchResult, getMask("searchCountry"));

                for (AddressCountry addressCountry : searchResult.getList())
                {
                    Element row = createElement(data, "row");
                    row.setAttribute("id", String.valueOf(addressCountry.getId()));
                    row.setAttribute("title", addressCountry.getTitle());
                }
                // The page read back from the search result after the search is what gets written
                // onto the table element.
                setPageAttribute(table, searchResult.getPage());
            } else
                if ("city".equals(mode))
                {
                    SearchResult<AddressCity> searchResult = new SearchResult<AddressCity>();
                    searchResult.setPage(getPage());
                    // A missing countryId is passed to the city search as -1.
                    addressManager.searchCityList(searchResult, getIntParameter("countryId", -1),
                                                  getMask("searchCity"), true);

                    for (AddressCity addressCity : searchResult.getList())
                    {
                        Element row = createElement(data, "row");
                        row.setAttribute("id", String.valueOf(addressCity.getId()));
                        row.setAttribute("country_id", String.valueOf(addressCity.getCountryId()));
                        row.setAttribute("title", addressCity.getTitle());
                        // country_title starts as "-" and is overwritten only when the city
                        // carries a country object, so every row has the attribute.
                        row.setAttribute("country_title", "-");

                        AddressCountry addressCountry = addressCity.getAddressCountry();
                        if (addressCountry != null)
                            row.setAttribute("country_title", addressCountry.getTitle());
                    }
                    setPageAttribute(table, searchResult.getPage());
                } else
                    if ("street".equals(mode) || "quarter".equals(mode) || "area".equals(mode))
                    {
                        SearchResult<AddressItem> searchResult = new SearchResult<AddressItem>();
                        searchResult.setPage(getPage());

                        // Street, quarter and area share one row layout because all three yield
                        // AddressItem. Only the search method and the mask parameter name differ,
                        // and all three filter by cityId, which defaults to -1.
                        if ("street".equals(mode))
                            addressManager.searchStreetList(searchResult, getIntParameter("cityId", -1),
                                                            getMask("searchStreet"), true, true);
                        else
                            if ("quarter".equals(mode))
                                addressManager.searchQuarterList(searchResult, getIntParameter("cityId", -1),
                                                                 getMask("searchQuarter"), true, true);
                            else
                                if ("area".equals(mode))
                                    addressManager.searchAreaList(searchResult, getIntParameter("cityId", -1),
                                                                  getMask("searchArea"), true, true);

                        for (AddressItem addressItem : searchResult.getList())
                        {
                            Element row = createElement(data, "row");

                            row.setAttribute("id", String.valueOf(addressItem.getId()));
                            row.setAttribute("city_id", String.valueOf(addressItem.getCityId()));
                            row.setAttribute("title", addressItem.getTitle());
                            // The "-" placeholders keep city_title and country_title present when
                            // the item has no city or the city has no country. country_id, by
                            // contrast, is written only when a country exists.
                            row.setAttribute("city_title", "-");
                            row.setAttribute("country_title", "-");

                            AddressCity addressCity = addressItem.getAddressCity();

                            if (addressCity != null)
                            {
                                row.setAttribute("city_title", addressCity.getTitle());

                                AddressCountry addressCountry = addressCity.getAddressCountry();
                                if (addressCountry != null)
                                {
                                    row.setAttribute("country_title", addressCountry.getTitle());
                                    row.setAttribute("country_id", String.valueOf(addressCountry.getId()));
                                }
                            }
                        }
                        setPageAttribute(table, searchResult.getPage());
                    } else
                        if ("house".equals(mode))
                        {
                            int areaId = getIntParameter("areaId", -1);
                            int quarterId = getIntParameter("quarterId", -1);
                            int streetId = getIntParameter("streetId", -1);

                            SearchResult<AddressHouse> searchResult = new SearchResult<AddressHouse>();
                            searchResult.setPage(getPage());

                            // Unlike the other modes, the house search takes the searchHouse text
                            // as is, without getMask wildcards. It filters by area, quarter and
                            // street ids, each -1 when absent.
                            addressManager.searchHouseList(searchResult, areaId, quarterId, streetId,
                                                           getParameter("searchHouse"), true, true, true);

                            for (AddressHouse addressHouse : searchResult.getList())
                            {
                                Element row = createElement(data, "row");

                                row.setAttribute("id", String.valueOf(addressHouse.getId()));
                                row.setAttribute("area_id", String.valueOf(addressHouse.getAreaId()));
                                row.setAttribute("quarter_id", String.valueOf(addressHouse.getQuarterId()));
                                row.setAttribute("street_id", String.valueOf(addressHouse.getStreetId()));
                                row.setAttribute("house", addressHouse.getHouseFrac());
                                row.setAttribute("comment", addressHouse.getComment());

                                AddressItem addressItem = null;

                                // submode picks which parent item names the row. 1 gives the
                                // quarter, 2 the area, and anything else, including the default 0,
                                // the street. The value is the same for every row of one request.
                                int submode = getIntParameter("submode", 0);
                                if (submode == 1)
                                    addressItem = addressHouse.getAddressQuarter();
                                else if (submode == 2)
                                    addressItem = addressHouse.getAddressArea();
                                else
                                    addressItem = addressHouse.getAddressStreet();

                                // item_id, city_id and country_id appear only when the matching
                                // object exists, while the three titles always fall back to "-".
                                row.setAttribute("item_title", "-");
                                row.setAttribute("city_title", "-");
                                row.setAttribute("country_title", "-");

                                if (addressItem != null)
                                {
                                    row.setAttribute("item_title", addressItem.getTitle());
                                    row.setAttribute("item_id", String.valueOf(addressItem.getId()));

                                    AddressCity addressCity = addressItem.getAddressCity();
                                    if (addressCity != null)
                                    {
                                        row.setAttribute("city_title", addressCity.getTitle());
                                        row.setAttribute("city_id", String.valueOf(addressCity.getId()));

                                        AddressCountry addressCountry = addressCity.getAddressCountry();
                                        if (addressCountry != null)
                                        {
                                            row.setAttribute("country_title", addressCountry.getTitle());
                                            row.setAttribute("country_id", String.valueOf(addressCountry.getId()));
                                        }
                                    }
                                }
                            }
                            setPageAttribute(table, searchResult.getPage());
                        }
        } else
            throw new BGMessageException("Parameter \"mode\" - not found!");
    }

    /**
     * Builds a search pattern from the parameter name and its companion parameter name + "Mode". A
     * null mode or "subs" puts '%' on both sides, "start" adds it only after the text, and "end"
     * only before it. For the text "Len" these give "%Len%", "Len%" and "%Len". Any other mode
     * leaves the text bare, and a null or empty text gives an empty string.
     */
    private String getMask(String name)
    {
        StringBuilder mask = new StringBuilder();

        String searchText = getParameter(name);
        String searchMode = getParameter(name + "Mode");

        if (searchText != null && !searchText.isEmpty())
        {
            if (searchMode == null || "subs".equals(searchMode) || "end".equals(searchMode))
                mask.append('%');
            mask.append(searchText);
            if (searchMode == null || "subs".equals(searchMode) || "start".equals(searchMode))
                mask.append('%');
        }

        return mask.toString();
    }
}
