/*
 * Serves the balance web service for one contract, both as data lists and as rendered reports.
 * balanceDetailList merges charges, paybacks, payments, service accounts and optionally reserves
 * into one date-sorted list for whole calendar months. It adds a running balance to each item and
 * brackets the list with an opening and a closing row. The other list and lookup methods hand
 * their work straight to a BalanceDao. getData turns one of three report modes into an XML
 * document and renders it through an XSL stylesheet; getDataSource and sendEmail deliver that
 * result as a download or as an email attachment. The DAOs are built on first use on the service
 * connection and kept in fields.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MailMsg;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jws.WebService;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Holder;

import org.jfree.util.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.contract.balance.common.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.BalanceDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.BalanceService")
@XmlSeeAlso(ReserveType.class)
public class BalanceServiceImpl extends AbstractService implements BalanceService
{
	/**
	 * Created on first use by getReserveDao and then reused by every later call on this instance.
	 */
	private ReserveDao reserveDao;
	/**
	 * Created on first use by getBalanceDao; balanceDetailList, the list methods and
	 * contractBalanceGet all share it.
	 */
	private BalanceDao balanceDao;

	/**
	 * Builds the DAO on the first call only, so all reserve queries of this service run through
	 * one instance bound to the connection of that moment.
	 */
	private ReserveDao getReserveDao()
	{
		if( reserveDao == null )
			reserveDao = new ReserveDao( getConnection() );
		return reserveDao;
	}

	private BalanceDao getBalanceDao()
	{
		if( balanceDao == null )
			balanceDao = new BalanceDao( getConnection() );
		return balanceDao;
	}

	/**
	 * Returns an empty list when period is null, contractId is below 1, or the widened range is
	 * empty; otherwise the list starts with one TYPE_START_MONTH row, continues with dated items
	 * carrying a running sum, and ends with one TYPE_END_MONTH row. BGException from the DAOs is
	 * rethrown wrapped in a new BGException.
	 */
	@Override
	public List<BalanceDetailItem> balanceDetailList( int contractId, Period period, boolean available )
		throws BGException
	{
		ArrayList<BalanceDetailItem> resultList = new ArrayList<BalanceDetailItem>();		
		if( period == null || contractId < 1 )
			return resultList;
		try
		{
			Calendar date1 = period.getDateFromCalendar();
			Calendar date2 = period.getDateToCalendar();
			Calendar now = Calendar.getInstance();
			ContractUtils utils = new ContractUtils( getConnection() );
			ChargeDao chargeManager = new ChargeDao( getConnection() );
			PaymentDao paymentManager = new PaymentDao( getConnection() );
			Directory<ChargeType> chargeTypeDirectory = context.getDirectory( ChargeType.class, 0, true );
			Directory<PaymentType> paymentTypeDirectory = context.getDirectory( PaymentType.class, 0, true );
			Directory<Service> seriviceDirectory = context.getDirectory( Service.class, 0 );
			List<BalanceDetailItem> balanceItemList = new ArrayList<BalanceDetailItem>();
			
	        // A missing bound of the period falls back to the current moment, so an open-ended
	        // period reaches up to or starts from the current month.
	        if( date1 == null )
	            date1 = (Calendar) now.clone();
			if( date2 == null )
			    date2 = (Calendar) now.clone();
			// Widens the range to whole months: for a period 15.03–10.05 date1 becomes 01.03
			// 00:00:00 and date2 becomes 31.05 23:59:59.
			date1.set( Calendar.DATE, 1 );
			date1 = TimeUtils.clear_HOUR_MIN_MIL_SEC( date1 );
			date2.set( date2.get( Calendar.YEAR ), date2.get( Calendar.MONTH ), date2.getActualMaximum( Calendar.DAY_OF_MONTH ), 23, 59, 59 );
			// Catches a start month that lies after the end month; since a passed check means the
			// month loop below runs at least once, contractBalance is never left null for the
			// closing row.
			if( ! date1.before( date2 ) )
				return resultList;
			
			if( available )
			{
			    // Reserves are fetched only when available is set, so that only then can reserve
			    // movements and reserve sums reduce the balance.
			    List<Reserve> reserveList = getReserveDao().getReserveList( contractId, new Period( date1.getTime(), date2.getTime()), 2 );
			    Directory<ReserveType> reserveTypeDirectory = context.getDirectory( ReserveType.class, 0, true );
				for( Reserve res : reserveList )
				{
					String cTitle = utils.getContractTitle( res.getContractId() );
					String rTitle = reserveTypeDirectory.get( res.getTypeId() ) != null ? reserveTypeDirectory.get( res.getTypeId() ).getTitle()
						: "<Тип неизвестен>";
					// A create row is added only if the reserve began on or after the range start,
					// and a close row only if it closed by the range end; a reserve that spans a
					// boundary contributes just one of the two.
					if( res.getPeriod().getDateFromCalendar().compareTo( date1 ) >= 0 )
					{
						balanceItemList.add( new BalanceDetailItem( res, BalanceDetailItem.TYPE_RESERVE_CREATE, cTitle, rTitle ) );
					}
					if( res.getDateClose() != null )
					{
						if( TimeUtils.convertDateToCalendar( res.getDateClose() ).compareTo( date2 ) <= 0 )
							balanceItemList.add( new BalanceDetailItem( res, BalanceDetailItem.TYPE_RESERVE_CLOSE, cTitle, rTitle ) );
					}
				}
			}
			Period period1 = new Period( date1.getTime(), date2.getTime() );
			// Charges and paybacks share the charge type directory for titles; an unknown type id
			// gets the placeholder title instead of failing.
			for( Charge charge : chargeManager.getChargeList( contractId, -1, period1, 2, null ) )
			{
				String title = chargeTypeDirectory.get( charge.getTypeId() ) != null ? chargeTypeDirectory.get( charge.getTypeId() ).getTitle()
					: "<Тип неизвестен>";
				balanceItemList.add( new BalanceDetailItem( charge, utils.getContractTitle( charge.getContractId() ), title ) );
			}
			for( Charge charge : chargeManager.getPaybackList( contractId, -1, period1, 2, null ) )
			{
				String title = chargeTypeDirectory.get( charge.getTypeId() ) != null ? chargeTypeDirectory.get( charge.getTypeId() ).getTitle()
					: "<Тип неизвестен>";
				balanceItemList.add( new BalanceDetailItem( charge, utils.getContractTitle( charge.getContractId() ), title ) );
			}
			for( Payment payment : paymentManager.getPaymentList( contractId, period1, 2, null ) )
			{
				String title = paymentTypeDirectory.get( payment.getTypeId() ) != null ? paymentTypeDirectory.get( payment.getTypeId() ).getTitle()
					: "<Тип неизвестен>";
				balanceItemList.add( new BalanceDetailItem( payment, utils.getContractTitle( payment.getContractId() ), title ) );
			}
			for( ContractAccount account : getBalanceDao().getContractAccountList( contractId, period1, 2, null ) )
			{
				String title = seriviceDirectory.get( account.getServiceId() ) != null ? seriviceDirectory.get( account.getServiceId() ).getTitle()
					: "<Тип неизвестен>";
				balanceItemList.add( new BalanceDetailItem( account, utils.getContractTitle( account.getContractId() ), title ) );
			}
			// Uses BalanceDetailItem's own ordering; the month walk below consumes items strictly
			// in list order and stops at the first item not in the current month, so it depends on
			// this sort.
			Collections.sort( balanceItemList );
			
			Iterator<BalanceDetailItem> itemIterator = balanceItemList.iterator();
			BalanceDetailItem currentBalanceItem = null;
			if( itemIterator.hasNext() )
				currentBalanceItem = itemIterator.next();
			// Stays null until the first item is placed; after that the running sum carries over
			// month boundaries rather than restarting from each month's incoming saldo.
			BigDecimal currentSum = null;
			Calendar cal = Calendar.getInstance();
			ContractBalance contractBalance = null;
			// Ensures that only the first month with a matching balance row produces the opening
			// row.
			boolean emptyFlag = true;
			while( date1.before( date2 ) )
			{
				contractBalance = getBalanceDao().getContractBalance( contractId, date1.get( Calendar.YEAR ), date1.get( Calendar.MONTH ) + 1 );
				// The DAO can return a balance row for a month other than the one asked for; such
				// a month contributes neither an opening row nor items, and the items dated in it
				// are skipped and never reach resultList.
				if( contractBalance.getMonth() == date1.get( Calendar.MONTH ) + 1 )
				{
					int mm = date1.get( Calendar.MONTH );
					int yy = date1.get( Calendar.YEAR );
					// With available set, the reserve sum at the start of the month is subtracted
					// from the incoming saldo, e.g. saldo 500 and reserves 120 give an opening of
					// 380.
					BigDecimal reserveSum = available ? getReserveDao().getReserveSumByDate( contractId, date1.getTime() )
						: BigDecimal.ZERO;
					BigDecimal sum = available ? contractBalance.getIncomingSaldo().subtract( reserveSum )
						: contractBalance.getIncomingSaldo();
					if( emptyFlag )
					{
						emptyFlag = false;
						resultList.add( new BalanceDetailItem( BalanceDetailItem.TYPE_START_MONTH, date1.getTime(), sum ) );
					}
					while( currentBalanceItem != null )
					{
						int month = TimeUtils.convertDateToCalendar( currentBalanceItem.getDate() ).get( Calendar.MONTH );
						int year = TimeUtils.convertDateToCalendar( currentBalanceItem.getDate() ).get( Calendar.YEAR );
						if( month == mm && yy == year )
						{
							// The very first item starts from the month's opening sum; the value
							// returned by toSetSumAfterChange becomes the base for the next item.
							currentSum = currentSum == null ? currentBalanceItem.toSetSumAfterChange( sum ) : currentBalanceItem.toSetSumAfterChange( currentSum );
							resultList.add( currentBalanceItem );
							currentBalanceItem = null;
							if( itemIterator.hasNext() )
								currentBalanceItem = itemIterator.next();
						}
						else
							break;
					}
				}
				else
				{
					// Skips the items dated in a month whose balance row did not match, so the
					// iterator stays aligned with the month walk.
					while( currentBalanceItem != null
						&& TimeUtils.convertDateToCalendar( currentBalanceItem.getDate() ).get( Calendar.MONTH ) == date1.get( Calendar.MONTH )
						&& TimeUtils.convertDateToCalendar( currentBalanceItem.getDate() ).get( Calendar.YEAR ) == date1.get( Calendar.YEAR ) )
						currentBalanceItem = itemIterator.hasNext() ? itemIterator.next() : null;
				}
				date1.add( Calendar.MONTH, 1 );
			}
			// After the loop date1 is one month past the last walked month (01.06 in the
			// 15.03–10.05 example); this step back makes it 01.05 for the closing row.
			date1.add( Calendar.MONTH, -1 ); 

			BigDecimal sum;
			// The closing sum comes from the last fetched balance row, even if that row's month
			// did not match.
			if( available )
			{
				// Reserves are summed at the last second of the last month, or at the current
				// moment when that month is the current month.
				cal.set( date1.get( Calendar.YEAR ), date1.get( Calendar.MONTH ), date1.getActualMaximum( Calendar.DAY_OF_MONTH ), 23, 59, 59 );
			    BigDecimal reserveSum = getReserveDao().getReserveSumByDate( contractId, cal.get( Calendar.MONTH ) == now.get( Calendar.MONTH ) && cal.get( Calendar.YEAR ) == now.get( Calendar.YEAR )
				? now.getTime() : cal.getTime() );
                sum = contractBalance.toBalanceWithoutReserves().subtract( reserveSum );
			}
			else
				sum = contractBalance.toBalanceWithoutReserves();
			resultList.add( new BalanceDetailItem( BalanceDetailItem.TYPE_END_MONTH, date1.getTime(), sum ) );
		}
		catch( BGException e )
		{
			throw new BGException( e );
		}
		return resultList;
	}
	
	@Override
	public List<ContractBalance> contractBalanceList( int contractId, Period period )
	{
		return getBalanceDao().getContractBalanceList( contractId, period );
	}
    
    /**
     * A non-null holder is reset to zero before the DAO fills in the total; a null holder is
     * passed on as is.
     */
    @Override
	public List<ContractAccount> contractAccountList( int contractId, Period period, int members, Holder<BigDecimal> holderTotalSum  )
		throws BGException
	{
    	if(holderTotalSum!=null)
    	{
    		holderTotalSum.value=BigDecimal.ZERO;
    	}
		return getBalanceDao().getContractAccountList( contractId, period, members, holderTotalSum );
	}
    
    @Override
	public ContractBalance contractBalanceGet( int contractId, int year, int month )
		throws BGException
	{
    	return getBalanceDao().getContractBalance( contractId, year, month );
	}

    
    /**
     * Puts the rendered report, always unzipped, into the holder for transfer as
     * application/octet-stream.
     */
    @Override
    public void getDataSource( String type, int mode, int cid, Period period, @XmlMimeType("application/octet-stream") Holder<DataHandler> data )
    		throws BGException
    {
    	data.value = new DataHandler( getData( cid, type, mode, period, false ) );
    }
    
    /**
     * Returns true only when sending finished; a MessagingException is logged and gives false,
     * while a BGException from building the report or encoding the file name propagates.
     */
    @Override
	public boolean sendEmail( String email, String type, int mode, int cid, Period period )
		throws BGException
	{
    	boolean res = false;
    	try
    	{
    		Multipart multipart = new MimeMultipart();
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			mimeBodyPart.setText("Данное письмо отправлено оператором биллинга. В прикрепленном файле содержится информация о балансе договора.","utf-8");
			mimeBodyPart.setHeader("Content-Type", "text/html; charset=utf-8;");
			multipart.addBodyPart(mimeBodyPart, 0);
			
			MimeBodyPart attachBodyPart = new MimeBodyPart();
			// The report is built before sending, so a failure while rendering it means no mail is
			// sent at all.
			DataSource file = getData( cid, type, mode, period, false );
			attachBodyPart.setDataHandler( new DataHandler( file ) );
	    	try
	    	{
	    		// Encodes the file name as UTF-8 with B encoding so that names which are not ASCII
	    		// survive in the header.
	    		attachBodyPart.setFileName(MimeUtility.encodeText(file.getName(), "utf-8", "B"));
	    	}
	    	catch( UnsupportedEncodingException e )
	    	{
	    		throw new BGException(e);
	    	}
			multipart.addBodyPart(attachBodyPart);
			new MailMsg( Setup.getSetup() ).sendMessage(email, "Mailing", multipart);
			res = true;
    	}
    	catch(MessagingException ex)
		{
			Log.error(ex.getMessage(),ex);
		}
    	return res;
	}
    
    /**
     * Mode 2 lists service accounts with a total, mode 3 lists monthly balances, and any other
     * mode gives a per-month detail listing. type equal to "csv" picks the CSV stylesheet and
     * extension, any other value the HTML ones. type, period and its dates must be non-null, since
     * they are used without checks.
     */
    private DataSource getData(int cid, String type, int mode, Period period, boolean zip)
    		throws BGException
    {
		Setup setup = Setup.getSetup();
		String xsl = null;
		String ext = ".html";
		String fileName = null;
		String contentType = null;		
    	Document doc = XMLUtils.newDocument();					
    	
		Element root = XMLUtils.createElement(doc, "data");
		// The root attributes give every stylesheet the contract title, the comment and the report
		// dates as dd.MM.yyyy.
		Contract contract = new ContractManager(getConnection()).getContractById(cid);
		root.setAttribute("contractTitle", contract.getTitle());
		root.setAttribute("comment", contract.getComment());
		String dateFrom = TimeUtils.format(period.getDateFrom(), "dd.MM.yyyy");
		String dateTo = TimeUtils.format(period.getDateTo(), "dd.MM.yyyy");
		root.setAttribute("date1", dateFrom);
		root.setAttribute("date2", dateTo);

		switch (mode) {
			case (2): {
				if (type.equals("csv")) {
					xsl = "contract_balance_account_print_csv.xsl";
					ext = ".csv";
					contentType = "application/csv";
				} else {
					xsl = "contract_balance_account_print.xsl";
					contentType = "text/html";
				}
				fileName = new StringBuilder("account( ").append(dateFrom)
						.append(" - ").append( dateTo ).append( " )" )
						.toString();
				// The holder starts at zero and receives the total of the listed accounts, which
				// ends up in the closing row.
				Holder<BigDecimal> holderSum = new Holder<BigDecimal>(BigDecimal.ZERO);
				List<ContractAccount> accountList = contractAccountList( cid, period, 1, holderSum );
				Directory<Service> serviceDirectory = context.getDirectory( Service.class, moduleId );
				for (ContractAccount account : accountList) {
		        	Element row = XMLUtils.createElement( root, "row" );
		    		Calendar calendar = TimeUtils.convertDateToCalendar( account.getDate() );
		    		row.setAttribute("date", new StringBuilder(
							TimeUtils.monthNames[calendar.get(Calendar.MONTH)])
							.append(" ").append(calendar.get(Calendar.YEAR))
							.toString());
		        	// A service id with no entry in the module's service directory gets a placeholder title.
		        	row.setAttribute( "serviceTitle", serviceDirectory.get( account.getServiceId() ) != null ? serviceDirectory.get( account.getServiceId() ).getTitle()
		        		: "<Тип неизвестен>" );
		        	row.setAttribute( "sum", Utils.formatBigDecimalSumm( account.getSum() ) );
				}
				// A last row with only a sum attribute carries the total, so stylesheets must
				// handle a row without a date or service title.
				Element row = XMLUtils.createElement( root, "row" );	        	
	        	row.setAttribute( "sum", new StringBuilder("Итого: ").append(Utils.formatBigDecimalSumm(holderSum.value)).toString() );
	        	
				break;
			}
			case (3): {
				if (type.equals("csv")) {
					xsl = "contract_balance_print_csv.xsl";
					ext = ".csv";
					contentType = "application/csv";
				} else {
					xsl = "contract_balance_print.xsl";
					ext = ".html";
					contentType = "text/html";
				}
				fileName = "balance";
				
				List<ContractBalance> list = contractBalanceList( cid, period );
				for ( ContractBalance contractBalance : list  )
				{
		        	Element row = XMLUtils.createElement( root, "row" );
		        	// getMonth is 1-based, hence the minus one when indexing the month names.
		        	row.setAttribute( "month", new StringBuilder(TimeUtils.monthNames[contractBalance.getMonth()-1]).append(" ").append(contractBalance.getYear()).toString() );
		        	row.setAttribute( "input_balance", Utils.formatBigDecimalSumm( contractBalance.getIncomingSaldo() )  );
		        	row.setAttribute( "charge", Utils.formatBigDecimalSumm( contractBalance.getCharges() )  );
		        	row.setAttribute( "account", Utils.formatBigDecimalSumm( contractBalance.getAccounts() )  );
		        	row.setAttribute( "payment", Utils.formatBigDecimalSumm( contractBalance.getPayments() )  );
		        	
		    		BigDecimal outBalance;
		        	// Outgoing balance = incoming + payments − accounts − charges, e.g. 100 + 50 −
		        	// 30 − 20 = 100.
		        	outBalance = contractBalance.getIncomingSaldo().add( contractBalance.getPayments() );
		        	outBalance = outBalance.subtract( contractBalance.getAccounts() ).subtract( contractBalance.getCharges() ) ;
		        	row.setAttribute( "output_balance", Utils.formatBigDecimalSumm( outBalance ) );
				}
				
				break;
			}
			default: {
				if (type.equals("csv")) {
					xsl = "contract_balance_detail_print_csv.xsl";
					ext = ".csv";
					contentType = "application/csv";
				} else {
					xsl = "contract_balance_detail_print.xsl";
					ext = ".html";
					contentType = "text/html";
				}
				fileName = "balance";
				
				Calendar d1 = period.getDateFromCalendar();
				Calendar d2 = period.getDateToCalendar();
				// Walks months inclusive of the end month: for 15.03–10.05 the loop handles March,
				// April and May, then d1 becomes 01.06 and the loop stops.
				while ((d1.before(d2)) || (d1.equals(d2))) {
					Element month = XMLUtils.createElement(root, "month");

					month.setAttribute("title", new StringBuilder(
							TimeUtils.monthNames[d1.get(Calendar.MONTH)])
							.append("  ").append(d1.get(Calendar.YEAR))
							.toString());

					Calendar date1 = new GregorianCalendar(
							d1.get(Calendar.YEAR), d1.get(Calendar.MONTH), 1);
					
			    	// Moving d1 to the first day before adding a month keeps later iterations on
			    	// day 1, so a start date on the 31st cannot drift to another day.
			    	d1.set( Calendar.DATE, 1 );
					Calendar date2 = (Calendar) d1.clone();					   
			    	date2.add( Calendar.MONTH, 1 );
			    	date2.set( Calendar.DATE, 1 );
			    	// One month past the first day, minus one day, gives the month's last day,
			    	// e.g. 01.04 − 1 day = 31.03.
			    	date2.add( Calendar.DAY_OF_YEAR, -1 );
					d1.add(Calendar.MONTH, 1);
					Period tmpPeriod = new Period();
					tmpPeriod.setDateFrom(date1.getTime());
					tmpPeriod.setDateTo(date2.getTime());
					
					// Each month is queried on its own without reserves, so each month element
					// carries its own opening and closing rows.
					List<BalanceDetailItem> list = balanceDetailList( cid, tmpPeriod, false );
					for ( BalanceDetailItem balanceDetailItem : list  )
					{
			        	Element row = XMLUtils.createElement( month, "row" );
			        	row.setAttribute( "date", TimeUtils.format( balanceDetailItem.getDate(), "dd.MM.yyyy" ) );
			        	row.setAttribute( "type", balanceDetailItem.getTypeTitle() );
			        	row.setAttribute( "comment", balanceDetailItem.getComment() );
			        	row.setAttribute( "summa", Utils.formatBigDecimalSumm( balanceDetailItem.getSum() ) );
			        	row.setAttribute( "summAfterCharge", Utils.formatBigDecimalSumm( balanceDetailItem.getSumAfterChange() ) );
					}
				}
				break;
			}
		}
		
		// Renders the document with the chosen stylesheet and content type into a data source
		// named by fileName plus extension; both callers pass zip as false.
		return 
			XSLManager.getInstance().transform
			(
					xsl,
					new DOMSource( doc ),
					null,
					contentType,
					new StringBuilder(fileName).append(ext).toString(),
					zip
			);		   	
    }
    
}
