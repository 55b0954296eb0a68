/*
 * Lists IP address resource ranges of one category and streams them straight to the response as
 * XML, using StAX rather than the inherited DOM tree. Request parameters choose a status and
 * either a net/mask pair or a start/end pair. The status picks one of three IPNResourceManager
 * iterators, and each range it yields becomes one row element. The output nests as data
 * (status="ok"), then table, then data, then one row per range.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionIPResourceTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int categoryId = getIntParameter("category_id", -1);
        Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
        String status = getParameter("status");

        String fromNumber = getParameter("range1");
        String toNumber = getParameter("range2");
        String net = getParameter("net");
        String mask = getParameter("mask");

        // Mask mode depends only on whether "net" is present. When it is, range1 and range2 are
        // ignored. Missing or unparseable numbers become 0 through the parseLong default.
        boolean maskMode = net != null;
        long ip1, ip2;

        if (maskMode)
        {
            ip1 = Utils.parseLong(net, 0);
            ip2 = Utils.parseLong(mask, 0);
        }
        else
        {
            ip1 = Utils.parseLong(fromNumber, 0);
            ip2 = Utils.parseLong(toNumber, 0);
        }

        // A missing category_id defaults to -1 and is rejected here, while 0 is accepted. The
        // non-blank status check also keeps status.equals below from failing on null.
        if (categoryId < 0 || mid <= 0 || Utils.isBlankString(status))
            throw new BGIllegalArgumentException();


        IPNResourceManager resourceManager = new IPNResourceManager(con, mid);
        Iterable<IPResourceRange> resourceList = null;
        // "free" uses only the category and the date, and ignores the address bounds. "busy" uses
        // the date and the bounds. Any other status lists ranges by bounds alone, with no date.
        if (status.equals("free"))
            resourceList = resourceManager.getFreeResourceIterator(categoryId, onDate);
        else if (status.equals("busy"))
            resourceList = resourceManager.getBusyResourceIterator(categoryId, onDate, ip1, ip2, maskMode);
        else
            resourceList = resourceManager.getResourceIterator(categoryId, ip1, ip2, maskMode);


        try
        {
            request.setAttribute("contentType", "binary");

            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter w = factory.createXMLStreamWriter(response.getOutputStream(), "UTF-8");

            w.writeStartDocument("UTF-8", "1.0");
            // The three writeEndElement calls after the loop close these elements in reverse
            // order: the inner data, then table, then the outer data.
            w.writeStartElement("data");
            w.writeAttribute("status", "ok");
            w.writeStartElement("table");
            w.writeStartElement("data");
            for (IPResourceRange resource : resourceList)
            {
                w.writeStartElement("row");
                // Each row gives the id, the period as text, the start and end addresses converted
                // from their long form to strings, and item_id.
                w.writeAttribute("id", String.valueOf(resource.getId()));
                w.writeAttribute("period", TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));
                w.writeAttribute("ip1", IPUtils.convertLongIpToString(resource.getIp1()));
                w.writeAttribute("ip2", IPUtils.convertLongIpToString(resource.getIp2()));
                w.writeAttribute("item_id", String.valueOf(resource.getItemId()));
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();
            // The writer may buffer output, so flush pushes everything to the response stream; the
            // stream itself is not closed here.
            w.flush();

        } catch (XMLStreamException e)
        {
            // wrapped I/O errors are not logged
            if (!(e.getCause() instanceof IOException))
                e.printStackTrace();
        } catch (IOException e)
        {
            // Both failures are only printed, so doAction returns normally even after partial
            // output.
            e.printStackTrace();
        }
    }
}
