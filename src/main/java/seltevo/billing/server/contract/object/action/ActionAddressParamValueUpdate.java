/*
 * Saves an address parameter chosen from the directory. After requiring positive object and param
 * ids, it builds an AddressParamValue. When hid is positive, it loads the house and its area,
 * street, quarter and city through AddressDirectoryManager. It fills an AddressStruct with their
 * titles plus the request's flat, room, pod, floor and comment, and renders the full address text
 * with AddressUtils.getAddress, using a format picked from setup. The value then goes to
 * changeObjectParam with the current user.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.admin.bean.AddressStruct;
import seltevo.billing.server.admin.bean.AddressUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.AddressParamValue;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.directory.address.AddressArea;
import ru.seltevo.bgbilling.kernel.directory.address.AddressCity;
import ru.seltevo.bgbilling.kernel.directory.address.AddressDirectoryManager;
import ru.seltevo.bgbilling.kernel.directory.address.AddressHouse;
import ru.seltevo.bgbilling.kernel.directory.address.AddressQuarter;
import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;

public class ActionAddressParamValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        int formatKey = getIntParameter("formatKey", 0);

        if(objectId <= 0 || paramId <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        AddressParamValue paramValue = new AddressParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        // Starts empty so that, when no house id is given, the value is passed on with an empty
        // address and no house, flat or room set here.
        paramValue.setAddress("");

        int hid   = getIntParameter("hid",   -1);
        // A missing pod or floor defaults to 0, which the struct below turns into null.
        int pod   = getIntParameter("pod",   0);
        int floor = getIntParameter("floor", 0);

        if(hid > 0)
        {
            AddressDirectoryManager addressDirectoryManager = new AddressDirectoryManager(con);
            AddressHouse addressHouse = addressDirectoryManager.getAddressHouse(hid);
            AddressArea addressArea = addressDirectoryManager.getAddressArea(addressHouse.getAreaId());
            AddressStreet addressStreet = addressDirectoryManager.getAddressStreet(addressHouse.getStreetId());
            AddressQuarter addressQuarter = addressDirectoryManager.getAddressQuarter(addressHouse.getQuarterId());
            // The city is found through the street, not the house.
            AddressCity addressCity = addressDirectoryManager.getAddressCity(addressStreet.getCityId());

            AddressStruct addressStruct = new AddressStruct();
            addressStruct.setIndex(addressHouse.getPostIndex());
            addressStruct.setCity(addressCity.getTitle());
            // Area and quarter may be absent, in which case their titles are null.
            addressStruct.setArea((addressArea != null) ? addressArea.getTitle() : null);
            addressStruct.setQuarter((addressQuarter != null) ? addressQuarter.getTitle() : null);
            addressStruct.setStreet(addressStreet.getTitle());
            addressStruct.setHouse(String.valueOf(addressHouse.getHouse()));
            addressStruct.setFrac(addressHouse.getFrac());
            addressStruct.setFlat(getParameter("flat"));
            addressStruct.setRoom(getParameter("room", "").trim());
            // Pod must be positive, but floor only non-zero: floor -1 becomes "-1", while pod -1
            // becomes null.
            addressStruct.setPod((pod > 0) ? String.valueOf(pod) : null);
            addressStruct.setFloor((floor != 0) ? String.valueOf(floor) : null);
            addressStruct.setComment(getParameter("comment", ""));

            paramValue.setHouseId(hid);
            paramValue.setFlat(addressStruct.getFlat());
            paramValue.setRoom(addressStruct.getRoom());
            paramValue.setPod(pod);
            paramValue.setFloor(floor);
            paramValue.setComment(addressStruct.getComment());

            // When addrs.format.list is set, its entries are the selectable formats and formatKey
            // picks one of them; otherwise a per-parameter format key is built.
            String sortOrder = setup.get("addrs.format.list",null);
            // есть ли новый формат адреса
            if (sortOrder!=null)
            {
                String[] orderValues = sortOrder.trim().split(";");
                String format = "";
                // формат со стандартным адресом (ключ = 0)
                if (formatKey == 0)
                {
                    // formatKey 0 stores and renders the standard format "0".
                    format = String.valueOf(0);
                }
                else
                {
                    // formatKey is a 1-based index into the trimmed list: with " a;b " and
                    // formatKey 2, the split gives ["a","b"] and the format is "b".
                    format = orderValues[formatKey-1];
                }
                paramValue.setFormatKey(format);
                // заполнил адрес по формату
                String fullAddress = AddressUtils.getAddress(setup,addressStruct, format);
                paramValue.setAddress(fullAddress);
            }
            else
            {
                // Without a format list, the stored key is empty and rendering uses "op" plus the
                // param id, for example "op7" for param 7.
                paramValue.setFormatKey("");
                String fullAddress = AddressUtils.getAddress(setup,addressStruct, ("op" + paramId));
                paramValue.setAddress(fullAddress);
            }

        }
        // Saves through the inherited helper, passing the current userID.
        changeObjectParam(objectId, paramId, paramValue, userID);
    }

}
