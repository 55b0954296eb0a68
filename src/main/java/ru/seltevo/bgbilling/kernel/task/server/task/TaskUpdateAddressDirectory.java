/*
 * Fetches the address directory as XML over HTTP GET from the configured url, passing a time
 * parameter that normally holds the time saved after the previous import. When a full reload is
 * configured, time=0 is sent and all address tables are emptied first. On a 200 response, cities,
 * areas, quarters, streets and houses are upserted in that order. Each stored record triggers the
 * matching AddressUtils hook, and the root's time attribute is saved back for the next request.
 * initTask reads the task settings and lets the task run only when url is set. Each update method
 * drops records whose required ids are not positive or whose required title is missing.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import seltevo.billing.server.admin.bean.AddressUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.address.AddressArea;
import ru.seltevo.bgbilling.kernel.directory.address.AddressCity;
import ru.seltevo.bgbilling.kernel.directory.address.AddressDirectoryManager;
import ru.seltevo.bgbilling.kernel.directory.address.AddressHouse;
import ru.seltevo.bgbilling.kernel.directory.address.AddressQuarter;
import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Задача обновления справочника адресов.
 * 
 * 
 */
public class TaskUpdateAddressDirectory
    extends TaskBase
{
    /**
     * Key in the billing-wide setup (read and written through the DB connection) that holds the
     * server time from the last completed import.
     */
    private static final String SETUP_KEY_TIME = "address.time";

    /**
     * Task-setup key; when true, every run wipes the tables and requests the full directory.
     */
    private static final String SETUP_KEY_DELETE_ROWS = "address.delete.rows";

    /**
     * Task-setup key naming which house config entry carries the flat count.
     */
    private static final String SETUP_KEY_FLAT_AMOUNT = "key.flat.amount";

    /**
     * Task-setup key naming which house config entry carries the postal index.
     */
    private static final String SETUP_KEY_BOX_INDEX = "key.box.index";

    private static final String DEFAULT_VALUE_FLAT_AMOUNT = ".i.flat.amount";

    private static final String DEFAULT_VALUE_BOX_INDEX = "s.box.index";

    /** признак удаления всех данных из таблиц с адресами */
    private boolean addressDeleteRows = false;

    /** URL для получения справочника адресов */
    private String url = null;

    /** имя ключа в таблице с адресом, который отвечающий за количество квартир */
    private String keyFlatAmount = null;

    /** имя ключа в таблице с адресом, который отвечающий за почтовыо индекс дома */
    private String keyBoxIndex = null;

    @Override
    protected boolean initTask()
    {
        // Without url the task does not run, so url is the only required setting.
        url = taskSetup.get("url", null);
        keyBoxIndex = taskSetup.get(SETUP_KEY_BOX_INDEX, DEFAULT_VALUE_BOX_INDEX);
        keyFlatAmount = taskSetup.get(SETUP_KEY_FLAT_AMOUNT, DEFAULT_VALUE_FLAT_AMOUNT);
        addressDeleteRows = Utils.parseBoolean(taskSetup.get(SETUP_KEY_DELETE_ROWS, "false"));
        if(url != null)
            return true;
        return false;
    }

    @Override
    protected void executeTask()
    {
        final Connection con = setup.getDBConnectionFromPool();
        try
        {
            int cc = 0, ac = 0, qc = 0, sc = 0, hc = 0;
            final StringBuffer buf = new StringBuffer();

            buf.append(url);

            // Appends to an existing query string if there is one. For example, "…/addr?k=1"
            // becomes "…/addr?k=1&time=T".
            if(url.indexOf("?") > -1)
                buf.append("&");
            else
                buf.append("?");

            buf.append("time=");
            // A full reload ignores the saved time, because local data is about to be wiped.
            if(addressDeleteRows)
                buf.append("0");
            else
                buf.append(ServerUtils.getSetupValue(con, SETUP_KEY_TIME, "0"));

            final URL serverURL = new URL(buf.toString());

            final HttpURLConnection httpCon = (HttpURLConnection)serverURL.openConnection();

            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            httpCon.setDoOutput(false);
            httpCon.setDoInput(true);

            // Any other status is silently ignored, and the saved time is not advanced.
            if(httpCon.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                final Document doc = XMLUtils.parseDocument(new InputSource(httpCon.getInputStream()));
                final Element rootElement = doc.getDocumentElement();

                // Every read and write below goes through this one manager on the same pooled
                // connection.
                final AddressDirectoryManager directoryManager = new AddressDirectoryManager(con);
                try
                {
                    if(addressDeleteRows)
                        deleteAddressRows(directoryManager);

                    // The order follows the reference chain: areas, quarters and streets carry
                    // cityId, and houses carry areaId, streetId and quarterId. A missing block
                    // yields a null element, and its count is then 0.
                    cc = updateAddressCity(directoryManager, XMLUtils.selectElement(rootElement, "//address_city"));
                    ac = updateAddressArea(directoryManager, XMLUtils.selectElement(rootElement, "//address_area"));
                    qc = updateAddressQuarter(directoryManager, XMLUtils.selectElement(rootElement, "//address_quarter"));
                    sc = updateAddressStreet(directoryManager, XMLUtils.selectElement(rootElement, "//address_street"));
                    hc = updateAddressHouse(directoryManager, XMLUtils.selectElement(rootElement, "//address_house"));

                    // Saved only after all five blocks succeed. A failure in any block leaves the
                    // old time, so the next run asks for the same range again.
                    ServerUtils.setSetupValue(con, SETUP_KEY_TIME, rootElement.getAttribute("time"));

                    log.info(" Records updated: cityes = " + cc + "; areas = + " + ac + ";quarters = " + qc + ";streets = " + sc
                        + ";houses = " + hc);
                }
                catch(Exception e)
                {
                    // Failures while updating or saving are logged; the failures below (URL,
                    // connection, parsing) only print a stack trace.
                    log.error(e.getMessage(), e);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    /**
     * Удаление всех данных из директорий с адресами.
     * 
     * @param directoryManager
     * @throws SQLException
     */
    private void deleteAddressRows(AddressDirectoryManager directoryManager)
        throws SQLException
    {
        // Tables are emptied in this fixed order: cities, areas, streets, quarters, houses.
        directoryManager.deleteCityRows();
        directoryManager.deleteAreaRows();
        directoryManager.deleteStreetRows();
        directoryManager.deleteQuarterRows();
        directoryManager.deleteHouseRows();
    }

    /**
     * Обновление данных из блока address_city
     * 
     * @param directoryManager
     * @param cityElement
     * @return количество обновленных записей
     * @throws BGException
     */
    private int updateAddressCity(AddressDirectoryManager directoryManager, Element cityElement)
        throws BGException
    {
        int result = 0;
        if(cityElement != null)
        {

            // Returns the number of records passed to updateCity, which excludes skipped ones.
            for(final Element recordElement : XMLUtils.selectElements(cityElement, "record"))
            {
                final AddressCity addressCity = new AddressCity();
                // A missing or non-numeric id becomes -1 here and fails the check below. For
                // example, id="" leads to a skip.
                addressCity.setId(Utils.parseInt(recordElement.getAttribute("id"), -1));
                addressCity.setCountryId(Utils.parseInt(recordElement.getAttribute("countryId"), -1));
                addressCity.setTitle(XMLUtils.getAttribute(recordElement, "title", null));

                // getElementsByTagName also matches nested config elements. The first one named
                // "pos" wins because of the break.
                final NodeList recordConfigNodeList = recordElement.getElementsByTagName("config");

                for(int configIndex = 0; configIndex < recordConfigNodeList.getLength(); configIndex++)
                {
                    final Element recordConfigElement = (Element)recordConfigNodeList.item(configIndex);
                    if("pos".equals(recordConfigElement.getAttribute("name")))
                    {
                        // An unparseable value gives position 0.
                        addressCity.setPositionIndex(Utils.parseInt(recordConfigElement.getAttribute("value"), 0));
                        break;
                    }
                }

                // A city needs a positive id, a positive countryId and a title attribute.
                if(addressCity.getId() <= 0 || addressCity.getCountryId() <= 0 || addressCity.getTitle() == null)
                    continue;

                directoryManager.updateCity(addressCity);
                // The hook is called only after the row has been written, and it is given the
                // record's id.
                AddressUtils.onUpdateAddressCity(setup, addressCity.getId());
                result++;
            }
        }
        return result;
    }

    /**
     * Same pattern as cities, with no config handling. An area needs a positive id, a positive
     * cityId and a title.
     */
    private int updateAddressArea(AddressDirectoryManager directoryManager, Element areaElement)
        throws Exception
    {
        int result = 0;
        if(areaElement != null)
        {

            for(final Element recordElement : XMLUtils.selectElements(areaElement, "record"))
            {
                final AddressArea addressArea = new AddressArea();
                addressArea.setId(Utils.parseInt(recordElement.getAttribute("id"), -1));
                addressArea.setCityId(Utils.parseInt(recordElement.getAttribute("cityId"), -1));
                addressArea.setTitle(XMLUtils.getAttribute(recordElement, "title", null));

                if(addressArea.getId() <= 0 || addressArea.getCityId() <= 0 || addressArea.getTitle() == null)
                    continue;

                directoryManager.updateArea(addressArea);
                AddressUtils.onUpdateAddressArea(setup, addressArea.getId());

                result++;
            }
        }
        return result;
    }

    /**
     * Same pattern as areas. A quarter needs a positive id, a positive cityId and a title.
     */
    private int updateAddressQuarter(AddressDirectoryManager directoryManager, Element quarterElement)
        throws Exception
    {
        int result = 0;
        if(quarterElement != null)
        {
            for(final Element recordElement : XMLUtils.selectElements(quarterElement, "record"))
            {
                final AddressQuarter addressQuarter = new AddressQuarter();
                addressQuarter.setId(Utils.parseInt(recordElement.getAttribute("id"), -1));
                addressQuarter.setCityId(Utils.parseInt(recordElement.getAttribute("cityId"), -1));
                addressQuarter.setTitle(XMLUtils.getAttribute(recordElement, "title", null));

                if(addressQuarter.getId() <= 0 || addressQuarter.getCityId() <= 0 || addressQuarter.getTitle() == null)
                    continue;
                directoryManager.updateQuarter(addressQuarter);

                AddressUtils.onUpdateAddressQuarter(setup, addressQuarter.getId());
                result++;
            }
        }
        return result;
    }

    /**
     * Same pattern as areas. A street needs a positive id, a positive cityId and a title.
     */
    private int updateAddressStreet(AddressDirectoryManager directoryManager, Element streetElement)
        throws Exception
    {
        int result = 0;
        if(streetElement != null)
        {
            for(final Element recordElement : XMLUtils.selectElements(streetElement, "record"))
            {
                final AddressStreet addressStreet = new AddressStreet();
                addressStreet.setId(Utils.parseInt(recordElement.getAttribute("id"), -1));
                addressStreet.setCityId(Utils.parseInt(recordElement.getAttribute("cityId"), -1));
                addressStreet.setTitle(XMLUtils.getAttribute(recordElement, "title", null));

                if(addressStreet.getId() <= 0 || addressStreet.getCityId() <= 0 || addressStreet.getTitle() == null)
                    continue;

                directoryManager.updateStreet(addressStreet);

                AddressUtils.onUpdateAddressStreet(setup, addressStreet.getId());
                result++;
            }
        }
        return result;
    }

    private int updateAddressHouse(AddressDirectoryManager directoryManager, Element houseElement)
        throws Exception
    {
        int result = 0;
        if(houseElement != null)
        {
            for(final Element recordElement : XMLUtils.selectElements(houseElement, "record"))
            {
                final AddressHouse addressHouse = new AddressHouse();
                addressHouse.setId(Utils.parseInt(recordElement.getAttribute("id"), -1));
                addressHouse.setAreaId(Utils.parseInt(recordElement.getAttribute("areaId"), -1));
                addressHouse.setStreetId(Utils.parseInt(recordElement.getAttribute("streetId"), -1));
                addressHouse.setQuarterId(Utils.parseInt(recordElement.getAttribute("quarterId"), -1));
                // The house number must be numeric; any other text becomes -1 and the record is
                // skipped. frac and comment may stay null.
                addressHouse.setHouse(Utils.parseInt(recordElement.getAttribute("house"), -1));
                addressHouse.setFrac(XMLUtils.getAttribute(recordElement, "frac", null));
                addressHouse.setComment(XMLUtils.getAttribute(recordElement, "comment", null));

                final NodeList recordConfigNodeList = recordElement.getElementsByTagName("config");

                // There is no break here, so a later config entry with the same name overwrites an
                // earlier one. The names come from the configurable keys read in initTask.
                for(int configIndex = 0; configIndex < recordConfigNodeList.getLength(); configIndex++)
                {
                    final Element recordConfigElement = (Element)recordConfigNodeList.item(configIndex);
                    final String name = recordConfigElement.getAttribute("name");
                    final String value = recordConfigElement.getAttribute("value");
                    if(keyBoxIndex.equals(name))
                        addressHouse.setPostIndex(value);
                    else if(keyFlatAmount.equals(name))
                        addressHouse.setAmount(Utils.parseInt(value, 0));
                }

                // Only id, streetId and house are required. areaId and quarterId may remain -1 and
                // the house is still stored.
                if(addressHouse.getId() <= 0 || addressHouse.getStreetId() <= 0 || addressHouse.getHouse() <= 0)
                    continue;

                directoryManager.updateHouse(addressHouse);

                AddressUtils.onUpdateHouse(setup, addressHouse.getId());
                result++;
            }
        }
        return result;
    }
}
