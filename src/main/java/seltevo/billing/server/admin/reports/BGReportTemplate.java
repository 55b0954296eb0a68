/*
 * Loads JasperReports XML designs from URLs, optionally sets a default embedded PDF font on their
 * text elements, compiles them, and caches the compiled reports by URL. The fill methods pass each
 * compiled report through processReport and processQuery, which build a ReportResult from the
 * report's query. That query can be a BeanShell script, Java or JavaScript engine code, SQL with
 * filter placeholders expanded, or XPath over a supplied DOM document. The filled print is then
 * written raw, as PDF, or as XLS. Shared static state is the compiled-report cache, a constructor
 * cache keyed by query text, and a month-name map filled once at class load.
 */
package seltevo.billing.server.admin.reports;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.Server;

import bsh.Interpreter;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public class BGReportTemplate {
	/**
	 * Callback that filler code of the "java" and "javascript" query languages must implement; it
	 * receives the connection, the filter and the ReportResult to populate.
	 */
	public interface ReportFiller {
		void fillReport(Connection con, BGReportFilter filter, ReportResult result) throws Exception;
	}

	/**
	 * Carries what a fill needs: the data source, the parameter map and the mid used when
	 * expanding module table placeholders in sql().
	 */
	public static class ReportResult {
		protected JRDataSource dataSource;
		protected Map<String,Object> params;
		/**
		 * Taken from the filter's "mid" parameter, -1 when absent; only parseQuery's
		 * $module_month_table expansion reads it.
		 */
		protected int mid;
		
		public ReportResult(int mid, JRDataSource dataSource, Map<String, Object> params) {
			this.dataSource = dataSource;
			this.params = params;
			this.mid = mid;
		}

		public ReportResult(int mid) {
			this.mid = mid;
		}

		public void setDataSource(JRDataSource dataSource) {
			this.dataSource = dataSource;
		}
		
		public void setMid(int mid) {
			this.mid = mid;
		}

		/**
		 * Wraps the rows in a BGMapCollectionDataSource so scripts can hand over plain maps.
		 */
		public void setDataSource(Collection<Map<String,Object>> dataSource) {
			this.dataSource = new BGMapCollectionDataSource(dataSource);
		}
		
		public void setDataSource(ResultSet dataSource) {
			this.dataSource = new BGRSDataSource(dataSource);
		}
		
		public void setParams(Map<String,Object> params) {
			this.params = params;
		}

		/**
		 * Lets filler scripts expand the same placeholders as "sql" queries, using this result's
		 * mid.
		 */
		public String sql(String sql, BGReportFilter filter) {
			return parseQuery(sql, filter, mid);
		}

		public JRDataSource createDataSource(ResultSet rs) {
			return new BGRSDataSource(rs);
		}

		public JRDataSource createDataSource(Collection<Map<String,Object>> coll) {
			return new BGMapCollectionDataSource(coll);
		}

		public int getMid() {
			return this.mid;
		}

		/**
		 * Returns the live map that processQuery created before the filler ran, so fillers can add
		 * parameters to it directly.
		 */
		public Map<String, Object> getParams() {
			return params;
		}
	}

	private BGReportTemplate() {
	}

	/**
	 * Keyed by the design URL; a failed compile stores null, so the next lookup misses and
	 * compiles again.
	 */
	private static final Map<Object, JasperReport> reports = Collections.synchronizedMap(new HashMap<Object, JasperReport>());
	/**
	 * Keyed by the query source text; holds the no-arg constructor of the class produced by the
	 * "java" script engine.
	 */
	private static final Map<Object,Constructor<? extends ReportFiller>> javaConstructors = new ConcurrentHashMap<Object, Constructor<? extends ReportFiller>>();
	
	/**
	 * Month index to name, passed to every report as the "_months" parameter.
	 */
	private static final Map<Integer, String> months = new HashMap<Integer, String>();
	static {
		// Exceptions are printed rather than rethrown so the class still loads; the map may then
		// be partly filled.
		try {
			for (int i = 0; i < TimeUtils.monthNames.length; i++)
				months.put(i, TimeUtils.monthNames[i]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the server's setup data for the cache and PDF-font settings.
	 */
	public static JasperReport getJasperReport(URL in) {
		return getJasperReport(Server.getSetupData(), in);
	}
	
	// relative report URIs are resolved against the working directory
	private static URI contextURI = new File(".").toURI().normalize();
	
	/**
	 * Falls back to an empty setup when none is available, so every setting takes its default:
	 * cache on, PDF defaults on.
	 */
	public static JasperReport getJasperReport(URI uri) {
		ParameterMap setup = Setup.getSetup();
		if(setup==null)
			setup = emptySetup;
		return getJasperReport(setup, uri);
	}
	
	private static final ParameterMap emptySetup =
		new ParameterMap.DefaultParameterMap(Collections.emptyMap());
	
	/**
	 * Relative URIs are resolved against the working directory; a malformed URL prints its trace
	 * and yields null.
	 */
	public static JasperReport getJasperReport(ParameterMap setup, URI uri) {
		try {
			if (!uri.isAbsolute())
				uri = contextURI.resolve(uri);
			return getJasperReport(setup, uri.toURL());
		} catch(MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static JasperReport getJasperReport(ParameterMap setup, URL in) {
		JasperReport result;
		// Caching is on unless "reports.cache" is exactly "0"; with "0", every call reloads and
		// recompiles the design.
		if(!"0".equals(setup.get("reports.cache", "1"))) {
			result = reports.get(in);
		
			if (result == null)
				reports.put(in, result = newJasperReport(setup, in));
		} else {
			result = newJasperReport(setup, in);
		}
		return result;
	}
	
	/**
	 * Each pattern captures word-character parameter names inside parentheses, with whitespace
	 * allowed; for example "$mm( from )" captures "from". Only patDollar also allows dots in the
	 * name.
	 */
	private static final Pattern
		patMM = Pattern.compile("\\$mm\\(\\s*(\\w+)\\s*\\)"),
		patYY = Pattern.compile("\\$yy\\(\\s*(\\w+)\\s*\\)"),
		patModuleMonth = Pattern.compile("\\$module_month_table\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\)"), 
		patMonth = Pattern.compile("\\$month_table\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*\\)"), 
		patDate = Pattern.compile("\\$date\\(\\s*(\\w+)\\s*\\)"), 
		patTime = Pattern.compile("\\$time\\(\\s*(\\w+)\\s*\\)"),
		patDollar = Pattern.compile("\\$\\(\\s*([\\w\\.]+)\\s*\\)");
	
	/**
	 * Any load or compile failure is printed and returns null, which callers then cache or pass
	 * on.
	 */
	private static JasperReport newJasperReport(ParameterMap setup, URL in) {
		try {
			JasperDesign jd = JRXmlLoader.load(in.openStream());

			prepareJasperDesign(setup, jd);
			
			return JasperCompileManager.compileReport(jd);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Runs only when "reports.pdf.setdefault" is "1", which is the default. The encoding and font
	 * come from setup, or else from the JasperReports default PDF properties, and are applied to
	 * every section, including each group's header and footer.
	 */
	public static void prepareJasperDesign(ParameterMap setup, JasperDesign jd) {
		if("1".equals(setup.get("reports.pdf.setdefault", "1"))) {
			String pdfEncoding = setup.get("reports.pdf.default.encoding", JRProperties.getProperty("net.sf.jasperreports.default.pdf.encoding"));
			String pdfFont = setup.get("reports.pdf.default.font", JRProperties.getProperty("net.sf.jasperreports.default.pdf.font.name"));
			prepareJasperDesign(jd.getBackground(), pdfEncoding, pdfFont);
			prepareJasperDesign(jd.getColumnFooter(), pdfEncoding, pdfFont);
			prepareJasperDesign(jd.getColumnHeader(), pdfEncoding, pdfFont);
			JRGroup[] groups = jd.getGroups();
			if(groups!=null) {
				for (JRGroup group : groups) {
					prepareJasperDesign(group.getGroupHeaderSection(), pdfEncoding, pdfFont);
					prepareJasperDesign(group.getGroupFooterSection(), pdfEncoding, pdfFont);
				}
			}
			prepareJasperDesign(jd.getDetailSection(), pdfEncoding, pdfFont);
			prepareJasperDesign(jd.getLastPageFooter(), pdfEncoding, pdfFont);
			prepareJasperDesign(jd.getPageFooter(), pdfEncoding, pdfFont);
			prepareJasperDesign(jd.getPageHeader(), pdfEncoding, pdfFont);
			prepareJasperDesign(jd.getSummary(), pdfEncoding, pdfFont);
			prepareJasperDesign(jd.getTitle(), pdfEncoding, pdfFont);
			prepareJasperDesign(jd.getNoData(), pdfEncoding, pdfFont);
		}
	}

	/**
	 * Null sections and null band arrays are skipped, since designs commonly leave sections out.
	 */
	private static void prepareJasperDesign(JRSection section, String pdfEncoding, String pdfFont) {
		if(section==null) {
			return;
		}
		JRBand[] bands = section.getBands();
		if(bands==null) {
			return;
		}
		for (JRBand band : bands) {
			prepareJasperDesign(band, pdfEncoding, pdfFont);
		}
	}

	private static void prepareJasperDesign(JRBand band, String pdfEncoding, String pdfFont) {
		if(band==null) {
			return;
		}
		
		// Only elements that implement JRFont are touched. Those already embedded, directly or
		// through a style that says so, keep their own settings.
		for (JRElement e : band.getElements()) {
			if(e instanceof JRFont) {
				JRFont ff = (JRFont)e;
				if(!ff.isPdfEmbedded() && (ff.getStyle()==null || !Boolean.TRUE.equals(ff.getStyle().isPdfEmbedded()))) {
					ff.setPdfEmbedded(true);
					ff.setPdfFontName(pdfFont);
					ff.setPdfEncoding(pdfEncoding);
				}
			}
		}
	}

	/**
	 * JRException is wrapped in a plain Exception; everything else propagates unchanged.
	 */
	public static void fillReportToStream(JasperReport report, BGReportFilter filter,
			Connection conn, Document doc, OutputStream out) throws Exception {

		try {
			ReportResult result = processReport(report, filter, conn, doc);

			JasperFillManager.fillReportToStream(report, out, result.params, result.dataSource);
		} catch(JRException e) {
			throw new Exception(e);
		} catch(Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Failures are printed and not rethrown, so the caller gets no error signal.
	 */
	public static void fillReportToPdfStream(JasperReport report, BGReportFilter filter,
			Connection conn, Document doc, OutputStream out) {

		try {
			ReportResult result = processReport(report, filter, conn, doc);
			
			JasperPrint print = JasperFillManager.fillReport(report, result.params, result.dataSource);
			JasperExportManager.exportReportToPdfStream(print, out);
			
		} catch(JRException e) {
			e.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void fillReportToXlsStream(JasperReport report,
			BGReportFilter filter, Connection conn, Document doc, OutputStream out) {
		try {
			ReportResult result = processReport(report, filter, conn, doc);

			JasperPrint print = JasperFillManager.fillReport(report, result.params, result.dataSource);

			JRXlsExporter jrXlsExporter = new JRXlsExporter();
			jrXlsExporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
			jrXlsExporter.setParameter(JRExporterParameter.OUTPUT_STREAM,out);
			// With one-page-per-sheet off, all pages go onto a single sheet.
			jrXlsExporter.setParameter(JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
			jrXlsExporter.exportReport();

		} catch(JRException e) {
			e.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills each report in list order with the same filter, connection and document, then exports
	 * all prints as one PDF through JASPER_PRINT_LIST.
	 */
	public static void fillReportToPdfStream(List<JasperReport> reports,
			BGReportFilter filter, Connection conn, Document doc,
			OutputStream out) {
		try {
			List<JasperPrint> prints = new ArrayList<JasperPrint>();
			for(JasperReport report : reports) {
				ReportResult result = processReport(report, filter, conn, doc);
				
				prints.add(JasperFillManager.fillReport(report, result.params, result.dataSource));
			}
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, prints);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
			exporter.exportReport();
			
		} catch(JRException e) {
			e.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void fillReportToStream(JasperReport report, BGReportFilter filter,
			Connection conn, OutputStream out) throws Exception {
		// Passes no document, so "xpath" queries fall through to an empty data source.
		fillReportToStream(report, filter, conn, null, out);
	}

	@SuppressWarnings("deprecation")
	private static ReportResult processReport(JasperReport report,
			BGReportFilter filter, Connection conn, Document doc)
			throws Exception {

		// Read before the null check; -1 when the filter has no "mid".
		int mid = filter.getIntParam("mid", -1);
			
		if (report == null) {
			System.out.println("Reports: Report is null!!!");
			return null;
		}

		ReportResult result;

		JRQuery query = report.getQuery();
		result = processQuery(report, report.getFields(), filter, query, conn, doc, mid);

		// Added after the filler has run, so these keys override any entries a filler put under
		// the same names.
		result.params.put("_filter", filter);
		result.params.put("_months", months);

		return result;
	}

	@SuppressWarnings("unchecked")
	private static ReportResult processQuery(JasperReport report,
			JRField[] fields, BGReportFilter filter, JRQuery query, Connection conn, Document doc, int mid) throws Exception {
		// Dispatches on the query language, case-insensitively. With no query, an unknown language
		// or "xpath" without a document, the result keeps only "_document" and "_fields" and gets
		// an empty data source.
		ReportResult result = new ReportResult(mid);

		result.params = new HashMap<String, Object>();

		result.params.put("_document", doc);
		result.params.put("_fields", fields);


		if (query != null) {
			if ("bgbs".equalsIgnoreCase(query.getLanguage())) {
				// Evaluates the BeanShell text, then calls the global fillReport method it defined
				// with the connection, the filter and the result.
				Interpreter i = new bsh.Interpreter();
				i.eval(query.getText());
				i.getNameSpace().getGlobal(i).invokeMethod("fillReport", new Object[] { conn, filter, result });
			} else if("java".equalsIgnoreCase(query.getLanguage())) {
				Constructor<? extends ReportFiller> c = null;

				BGReportConf conf = 
					Server.getSetupData().getConfig(0, BGReportConf.class);
				
				// The constructor is stored even when caching is off, but it is read only when
				// BGReportConf.cache is true.
				c = conf.cache?javaConstructors.get(query.getText()):null; 
				
				if(c==null) {
					// The evaluated object's class must implement ReportFiller, or asSubclass
					// throws ClassCastException. A fresh filler is made for each fill, and
					// setAccessible allows a non-public constructor.
					ScriptEngine e = new ScriptEngineManager().getEngineByName("java");
					Object obj = e.eval(query.getText());
					Class<? extends ReportFiller> clazz = 
					obj.getClass().asSubclass(ReportFiller.class);
					c = clazz.getDeclaredConstructor();
					c.setAccessible(true);
					javaConstructors.put(query.getText(), c);
				}
						
				ReportFiller filler = c.newInstance();
				filler.fillReport(conn, filter, result);
			} else if ("javascript".equalsIgnoreCase(query.getLanguage())) {
				// The script must define a top-level fillReport function, which getInterface
				// exposes as a ReportFiller.
				ScriptEngine e = new ScriptEngineManager().getEngineByName("js");
				e.eval(query.getText());
				ReportFiller filler = ((Invocable)e).getInterface(ReportFiller.class);
				filler.fillReport(conn, filter, result);
			} else if ("sql".equalsIgnoreCase(query.getLanguage())) {
				String q = query.getText();
				
				// Placeholders are expanded into the SQL text itself before execution.
				q = parseQuery(q, filter, mid);

				ResultSet rs = conn.createStatement().executeQuery(q);

				result.setDataSource(new BGRSDataSource(rs));
				
			} else if ("xpath".equalsIgnoreCase(query.getLanguage()) && doc != null) {
				// The same data source is also published as "_xpath" so report expressions can
				// reach it.
				BGXmlDataSource ds = new BGXmlDataSource(doc, query.getText(), fields);
				result.setDataSource(ds);
				result.params.put("_xpath", ds);
			}
		}

		// Covers a filler that called setParams(null).
		if (result.params == null)
			result.params = new HashMap<String, Object>();
		// An empty data source lets the fill proceed when no branch or filler supplied one.
		if (result.dataSource == null)
			result.dataSource = new BGMapCollectionDataSource(null);
		return result;
	}
	
	// replaces the $mm(), $yy(), $module_month_table(), $month_table(), $date(), $time() and $() placeholders with filter values
	private static String parseQuery(String q, BGReportFilter f, int mid) {
		// Each placeholder kind is expanded in fixed order. Every loop replaces the first match
		// and then builds a new matcher over the changed string, because replaceFirst returns a
		// new string. A missing filter parameter turns the placeholder into empty text. For
		// example, "$mm(d)" with d in March becomes "03".
		Matcher m = patMM.matcher(q);
		while(m.find()) {
			String name = m.group(1);
			Calendar c = f.getCalendarParam(name);
			if(c != null) {
				SimpleDateFormat mm = new SimpleDateFormat("MM");
				q = m.replaceFirst(mm.format(c.getTime()));
			} else {
				q = m.replaceFirst("");
			}
			m = patMM.matcher(q);
		}

		m = patYY.matcher(q);
		while(m.find()) {
			String name = m.group(1);
			Calendar c = f.getCalendarParam(name);
			if(c != null) {
				// Produces a four-digit year despite the pattern's name.
				SimpleDateFormat yy = new SimpleDateFormat("yyyy");
				q = m.replaceFirst(yy.format(c.getTime()));
			} else {
				q = m.replaceFirst("");
			}
			m = patYY.matcher(q);
		}

		// Group 1 is a base name passed through unchanged; group 2 names the date parameter. The
		// mid also goes to ServerUtils.
		m = patModuleMonth.matcher(q);
		while(m.find()) {
			String name = m.group(1);
			Calendar c = f.getCalendarParam(m.group(2));
			if(c != null) {
				q = m.replaceFirst(
						ServerUtils.getModuleMonthTableName(name, c.getTime(), mid));
			} else {
				q = m.replaceFirst("");
			}
			m = patModuleMonth.matcher(q);
		}

		// Same as the module form, but without the mid.
		m = patMonth.matcher(q);
		while(m.find()) {
			String name = m.group(1);
			Calendar c = f.getCalendarParam(m.group(2));
			if(c != null) {
				q = m.replaceFirst(
						ServerUtils.getMonthTableName(name, c.getTime()));
			} else {
				q = m.replaceFirst("");
			}
			m = patMonth.matcher(q);
		}

		m = patDate.matcher(q);
		while(m.find()) {
			Calendar c = f.getCalendarParam(m.group(1));
			if(c != null) {
				// The converted value's text is inserted as is; no quotes are added around it.
				q = m.replaceFirst(
						TimeUtils.convertCalendarToSqlDate(c).toString());
			} else {
				q = m.replaceFirst("");
			}
			m = patDate.matcher(q);
		}
		
		m = patTime.matcher(q);
		while(m.find()) {
			Calendar c = f.getCalendarParam(m.group(1));
			if(c != null) {
				q = m.replaceFirst(
						TimeUtils.convertCalendarToTimestamp(c).toString());
			} else {
				q = m.replaceFirst("");
			}
			m = patTime.matcher(q);
		}

		m = patDollar.matcher(q);
		while(m.find()) {
			// The string parameter is inserted as given, without the date conversion the earlier
			// forms apply.
			String c = f.getStringParam(m.group(1));
			if (c != null) {
				q = m.replaceFirst(c);
			} else {
				q = m.replaceFirst("");
			}
			m = patDollar.matcher(q);
		}
		
		return q;
	}
}
