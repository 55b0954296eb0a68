/*
 * Saves or removes an address-type contract parameter. A positive hid is resolved through the
 * address directory into index, city, area, quarter, street, house and fraction. Together with
 * flat, room, entrance, floor and comment, these fill an AddressStruct that is formatted into a
 * full address string and stored, along with the raw ids, in a ContractAddressParamValue. That
 * value first goes through a before-change event whose error aborts the call. It is then saved or
 * deleted, the contract comment is rebuilt, and a changed event is queued for after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.AddressStruct;
import seltevo.billing.server.admin.bean.AddressUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.ContractAddressParamValue;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.directory.address.AddressArea;
import ru.seltevo.bgbilling.kernel.directory.address.AddressCity;
import ru.seltevo.bgbilling.kernel.directory.address.AddressDirectoryManager;
import ru.seltevo.bgbilling.kernel.directory.address.AddressHouse;
import ru.seltevo.bgbilling.kernel.directory.address.AddressQuarter;
import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateAddressInfo extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int pid = getIntParameter("pid", -1);
        int cid = getIntParameter("cid", -1);
        int hid = getIntParameter("hid", -1);
        // pod and floor default to 0, which is treated as "not given" when the struct is filled.
        int pod = getIntParameter("pod", 0);
        int floor = getIntParameter("floor", 0);
        int formatKey = getIntParameter("formatKey", 0);

        AddressDirectoryManager addressDirectoryManager = new AddressDirectoryManager(con);
        AddressStruct addressStruct = new AddressStruct();
        // The house is looked up only for a positive hid; hid <= 0 later leads to deletion.
        if (hid > 0) {
            AddressHouse addressHouse = addressDirectoryManager.getAddressHouse(hid);
            AddressArea addressArea = addressDirectoryManager.getAddressArea(addressHouse.getAreaId());
            AddressStreet addressStreet = addressDirectoryManager.getAddressStreet(addressHouse.getStreetId());
            AddressQuarter addressQuarter = addressDirectoryManager.getAddressQuarter(addressHouse.getQuarterId());
            AddressCity addressCity = addressDirectoryManager.getAddressCity(addressStreet.getCityId());

            addressStruct.setIndex(addressHouse.getPostIndex());
            addressStruct.setCity(addressCity.getTitle());
            addressStruct.setArea(addressArea == null ? null : addressArea.getTitle());
            addressStruct.setQuarter(addressQuarter == null ? null : addressQuarter.getTitle());
            addressStruct.setStreet(addressStreet.getTitle());
            addressStruct.setHouse(String.valueOf(addressHouse.getHouse()));
            addressStruct.setFrac(addressHouse.getFrac());
        }
        // flat is passed as given and may be null, while room is trimmed and defaults to "".
        addressStruct.setFlat(getParameter("flat"));
        addressStruct.setRoom(getParameter("room", "").trim());
        // pod is kept only when positive, but floor is kept for any nonzero number. For example,
        // floor -1 appears in the address, while pod -1 does not.
        addressStruct.setPod(pod > 0 ? String.valueOf(pod) : null);
        addressStruct.setFloor(floor != 0 ? String.valueOf(floor) : null);
        addressStruct.setComment(getParameter("comment", ""));

        ContractAddressParamValue value = new ContractAddressParamValue();

        // The stored value keeps the raw numbers, including a hid of 0 or below.
        value.setHouseId(hid);
        value.setFlat(addressStruct.getFlat());
        value.setRoom(addressStruct.getRoom());
        value.setPod(pod);
        value.setFloor(floor);
        value.setComment(addressStruct.getComment());

        // When the setting is present, it holds semicolon-separated format names. formatKey picks
        // one of them counting from 1, and 0 means format "0". For example, "a;b" with formatKey 2
        // gives "b". formatKey must lie between 0 and the number of names.
        String sortOrder = setup.get("addrs.format.list", null);
        if (sortOrder != null) {
            String[] orderValues = sortOrder.trim().split(";");

            String format = "";
            if (formatKey == 0) {
                format = String.valueOf(0);
            } else {
                format = orderValues[formatKey - 1];
            }

            value.setFormatKey(format);

            String fullAddress = AddressUtils.getAddress(setup, addressStruct, format);

            value.setAddress(fullAddress);
        } else {
            // Without the list, the stored format key is empty, and the address is built with a
            // format named after the parameter. For example, pid 12 gives "cp12".
            value.setFormatKey("");

            String fullAddress = AddressUtils.getAddress(setup, addressStruct, "cp" + pid);

            value.setAddress(fullAddress);
        }

        ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent(userID, cid, pid, value);
        // request returns the processed event, and a non-blank error from any listener stops the
        // action before anything is written.
        checkEvent = EventProcessor.getInstance().request(checkEvent);
        if (Utils.notBlankString(checkEvent.getError()))
            throw new BGMessageException(checkEvent.getError());

        ContractParameterManager contractParameterManager = new ContractParameterManager(con);
        // hid <= 0 removes the parameter. The value built above is then used only for the two
        // events.
        if (hid <= 0) {
            contractParameterManager.deleteAddressParam(cid, pid, userID);
        } else {
            contractParameterManager.updateAddressParam(cid, pid, value, userID);
        }

        // The comment is rebuilt after the save or delete, so it reads the parameter's new state.
        new CommentPatternManager(con).updateContractComment(cid);

        // The event is queued to be published after the transaction commits, so listeners are not
        // told about a change that is rolled back.
        context.publishAfterCommit(new ContractParamChangedEvent(userID, cid, pid, value));
    }
}
