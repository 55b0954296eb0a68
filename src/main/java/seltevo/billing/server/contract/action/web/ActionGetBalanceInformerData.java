/*
 * Serves a balance informer widget. execute returns the current convergence balance for cid as a
 * JSON value, and html forwards to the widget JSP together with the currency title setting. The
 * sum is formatted as a plain number in the locale of the first Accept-Language entry, or in the
 * default format locale when that header is blank.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;

import java.text.NumberFormat;
import java.util.Locale;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.server.ConvergenceBalanceManager;
import ru.seltevo.common.Utils;

public class ActionGetBalanceInformerData
    extends AbstractAction
{
    public void execute()
        throws BGException
    {
        context.getRequest().setAttribute("contentType", ActionResultContentType.json);

        balance();
    }

    public void html()
        throws BGException
    {
        // The medium currency title defaults to "руб." when not configured, and any failure while
        // forwarding is wrapped in BGException.
        context.getRequest().setAttribute("contentType", ActionResultContentType.binary);
        try
        {
            context.getRequest().setAttribute("currencyTitleMedium",setup.get("client.gui.currency.title.medium", "руб."));
            context.getRequest().getRequestDispatcher("/WEB-INF/jspf/contract/widget/balanceInformer.jsp").forward(context.getRequest(), context.getResponse());
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    private void balance()
        throws BGException
    {
        final ConvergenceBalanceManager convergenceBalanceManager = ConvergenceBalanceManager.getInstance();
        final ConvergenceBalance convergenceBalance =
            convergenceBalanceManager.getBalance(context.getConnectionSet(), cid, System.currentTimeMillis());

        Locale locale = Locale.getDefault(Locale.Category.FORMAT);

        final String acceptLanguage = context.getRequest().getHeader("Accept-Language");
        if (Utils.notBlankString(acceptLanguage))
        {
            // Only the primary language subtag is kept: for the header ru-RU,ru;q=0.9,en,
            // splitting on comma, then semicolon, then hyphen yields ru.
            locale = new Locale(acceptLanguage.split(",")[0].split(";")[0].split("-")[0]);
        }

        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);

        dataMap.put("sum", numberFormat.format(convergenceBalance.getBalance()));
    }
}
