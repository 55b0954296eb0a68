/*
 * Turns an uploaded text or DBF file into a Register, storing one RegisterItem per balance item
 * type for each line that resolves to exactly one contract. loadRegister splits the input into
 * token arrays: regex groups for text files and record fields for DBF files. It hands each token
 * array to processString, which fills the per-line fields (contract, sums, date, comment, unique
 * id) and returns null or an error text. processParseResult then reads those same fields to store
 * the items or to log the error. Because the line state lives in instance fields, processString
 * and processParseResult must run back to back for each line.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.find.SearchContracts;

import com.linuxense.javadbf.DBFReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class RegisterLoadPattern {
    /**
     * Separates the entries of summaReplace, e.g. ",=>.| =>" holds the two entries ",=>." and "
     * =>".
     */
    private static final Pattern pReplaceDelim = Pattern.compile("\\|");
	/**
	 * Splits one entry into a regex and its replacement.
	 */
	private static final Pattern pArrow = Pattern.compile("=>");
	public static final int TYPE_TXT=1;
	public static final int TYPE_DBF=2;
	 
	private int id;
	private int fileType=TYPE_TXT;

	private String title;
	private String encoding="UTF-8";
	
	/**
	 * One item is stored per entry for each good line; the i-th type takes the i-th value in
	 * summas.
	 */
	private int[] balanceItemTypes;
	private Pattern pattern;
	private int registerType;
	 
	/**
	 * 1-based token positions of the sums: position 1 is regex group 1 or the first DBF field.
	 */
	private int[] summaPositions;
	/**
	 * 1-based like the sum positions; 0 or less means the unique id is not read.
	 */
	private int idPos;
	/**
	 * Holds from=>to entries joined by '|', applied to each sum text before it is parsed.
	 */
	private String summaReplace;
	private int commentPos;
	private int datePos;
	private DateFormat dateFormat;	
	
	/**
	 * Per-line results written by processString and read by processParseResult; each processString
	 * call resets them first.
	 */
	private int contractId;
	private String balanceItemComment;
	private String uniqueId;
	private BigDecimal[] summas;
	private Date date;
	private String patternTitle;
	
	private SearchContracts contractFinders; 
	 
	private Setup setup;
	/**
	 * When true, the DBF path clears a header byte of the uploaded bytes before parsing.
	 */
	private boolean zeroEncoding=true;
	
	
	/**
	 * Each balance item type string is parsed with Utils.parseInt. The file type is kept as given,
	 * so a value other than TYPE_TXT or TYPE_DBF makes loadRegister skip all parsing and log only
	 * the totals.
	 */
	public RegisterLoadPattern(Setup setup, int id, String title, int fileType, String[] balanceItemTypes, int registerType) {
		this.setup = setup;

		this.id = id;
		this.title = title;
		this.fileType = fileType;
		
		int[] types = new int[balanceItemTypes.length];
		
		for(int i = 0; i<balanceItemTypes.length; i++){
			types[i] = Utils.parseInt(balanceItemTypes[i]);
		}
		this.balanceItemTypes = types;
		
		this.registerType = registerType;
	}

	/**
	 * Загрузка данных в регистр.
	 */
	public Register loadRegister(Connection con, RegisterLoadData data) {
		RegisterManager regman = new RegisterManager(con);
		RegisterItemManager itemman = new RegisterItemManager(con);
		
		Register register = new Register();
		
		register.setRegisterType(registerType);
		register.setTitle(data.title);
		register.setLoadTime(new GregorianCalendar());
		register.setDate(data.date);
	        
		register.setPatternTitle(patternTitle);
		
		// The register is written before any line is read because every item takes
		// register.getId(); it is written again at the end with the totals.
		regman.updateRegister(register);

		long startTime = System.currentTimeMillis();
		
		if (fileType == TYPE_TXT) {
			String file="";		
			try{
				// If decoding fails the text stays empty, so no line is processed and only the
				// totals are logged.
				file = new String(data.file, encoding);
			}catch(Exception e){
				data.loadLog.append("Ошибка раскодировки файла: "+e.getMessage()+"\n");
			}
			if(pattern != null) {
				// Splitting on "\n" drops empty lines without counting them, and lines from CRLF
				// files keep a trailing "\r" that the regex must allow for.
				StringTokenizer st = new StringTokenizer(file, "\n");				
				while(st.hasMoreTokens()) {
					data.lineCount++;
					
					String line = st.nextToken();
					
					if (line.startsWith("#")) {
						data.loadLog.append("(");
						data.loadLog.append(data.lineCount);
						data.loadLog.append(") ");
						data.loadLog.append(line);
						
						data.loadLog.append(" => пропуск\n");
						data.commentCount++;
						
						continue;
					}
					
					Matcher m = pattern.matcher(line);
					// find() accepts a match anywhere in the line. Group i+1 becomes token i, and
					// a group that did not take part gives a null token.
					if(m.find()) {
						String[] tokens = new String[m.groupCount()];
						
						int size = tokens.length;
						
						for(int i=0; i<size; i++)
							tokens[i] = m.group(i+1);
						
						String parseResult = processString(con, itemman, register, tokens, data.date);
						
						processParseResult(data, itemman, register, line, parseResult);
					}
					else {
						data.loadLog.append("(");
						data.loadLog.append(data.lineCount);
						data.loadLog.append(") ");
						data.loadLog.append(line);
						
						data.loadLog.append(" => строка не совпала с шаблоном\n");
					}			
				}
			}
			else {
				data.loadLog.append("пропуск - не задан шаблон для разбора\n");				
			}
		}
		else if(fileType == TYPE_DBF) {
			
			// The name is made unique by the current time; the finally block deletes the file
			// whether parsing succeeds or fails.
			String name="payment_load_tmp_"+System.currentTimeMillis();
			
			File tmpFile = new File(setup.getTempDirPath() + File.separator+name+".DBF");
			
			try {
				// data.file is changed in place, so the caller's array also keeps the cleared
				// byte; an array shorter than 30 bytes fails into the outer catch.
				if(zeroEncoding){
					// сброс байта кодовой страницы в заголовке DBF
					data.file[29] = 0;
				}
				FileOutputStream fos = new FileOutputStream(tmpFile);
				fos.write(data.file);
				fos.close();
                // All records are read before any is processed, so a bad record (e.g. a date field
                // with no dateFormat) ends the file before any item is stored.
                List<String[]> lines = new ArrayList<String[]>();

				DBFReader read = new DBFReader(new FileInputStream(setup.getTempDirPath()+File.separator+name+".DBF"));
				
				Object[] rowObjects;
				int columnCount = read.getFieldCount();
				read.setCharactersetName(encoding);

				while ((rowObjects = read.nextRecord()) != null) {
					// A null field is read as an empty string, so an unused column does not abort
					// the rest of the file through the outer catch.
					String[] tokens = new String[columnCount];
					for (int i = 0; i < rowObjects.length; i++) {
						if (rowObjects[i] instanceof Double) {
							// Numbers get at most two fraction digits in the default locale's
							// symbols, e.g. 100.0 becomes "100".
							tokens[i] = new DecimalFormat("#.##").format(rowObjects[i]);
						} else if (rowObjects[i] instanceof Date) {
							if (dateFormat != null) {
								// Dates go back to text with dateFormat so processString can parse
								// them again at datePos.
								tokens[i] = dateFormat.format(rowObjects[i]);
							} else {
								throw new BGMessageException("Не указан формат даты");
							}
						} else {
							tokens[i] = rowObjects[i] == null ? "" : rowObjects[i].toString();
						}
					}
					lines.add(tokens);
                }

                StringBuilder line = new StringBuilder(200);

				for (String[] tokens : lines) {
					// The buffer is reused, and clearing it keeps the previous record's text out
					// of this record's log entry.
					line.setLength(0);
					String parseResult = processString(con, itemman, register, tokens, data.date);

					// строка собирается только для вывода в лог ошибки
					if (parseResult != null) {
						for (String token : tokens) {
							if (line.length() != 0) {
								line.append("\t|\t");
						}
							line.append(token);
						}
					}

					processParseResult(data, itemman, register, line.length() > 0 ? line.toString() : null, parseResult);
				}
            } catch (Exception e) {
				// Any failure here ends DBF loading; items already stored stay, and the totals
				// below are still written.
				data.loadLog.append("Ошибка разбора DBF: " + e.getMessage() + "\n");
				e.printStackTrace();
            } finally {
				tmpFile.delete();
			}
		}
	
		data.loadLog.append("Обработано строк => ");
		data.loadLog.append(data.lineCount);
		data.loadLog.append("; из них комментариев => ");
		data.loadLog.append(data.commentCount);
		data.loadLog.append(", ошибочных => ");
		data.loadLog.append(data.errorCount);
		data.loadLog.append(", загружено => ");
		data.loadLog.append(data.okCount);
		data.loadLog.append("\n");

		data.loadLog.append("Итого загружено "+((registerType == RegisterManager.TYPE_CHARGE) ? "расходов" : "платежей")+" => ");
		// Each loaded line stores one item per balance item type, e.g. 10 lines with 2 types
		// report 20.
		data.loadLog.append(data.okCount*balanceItemTypes.length);
		data.loadLog.append("\n");
		
		data.loadLog.append("Время обработки: ");
		// Integer division passes whole seconds, e.g. 2500 ms becomes 2.
		data.loadLog.append(TimeUtils.formatDeltaTime((System.currentTimeMillis()-startTime)/1000));
		
		register.setStringsCount(data.okCount);
		register.setErrorCount(data.errorCount);
		
		register.setSumm(data.summa);
		register.setLoadLog(data.loadLog.toString());
		
		regman.updateRegister(register);

		return register;
	}
	
	/**
	 * A null parseResult means the line resolved. It then stores one item per balance item type
	 * from the fields processString just filled, adds each stored sum to data.summa and counts the
	 * line as loaded. A non-null result, or a storage failure, is logged with the line count and
	 * text and counted as an error.
	 */
	private void processParseResult(RegisterLoadData data, RegisterItemManager rim, Register register, String line, String parseResult) {
		if (parseResult == null) {
			for(int i=0; i<balanceItemTypes.length; i++){
				RegisterItem item=new RegisterItem();
				item.setContractId(contractId);
				item.setBalanceItemTypeId(balanceItemTypes[i]);
				item.setSumma(summas[i]);
				item.setRegisterId(register.getId());

				item.setBalanceItemComment(balanceItemComment);
				item.setDate(date);
				item.setUniqueId(uniqueId);
				
				try {
					rim.updateRegisterItem(register, item);
				} catch (RuntimeException e) {
					// an item that cannot be stored makes this an error line; the rest of the file still loads
					parseResult = "ошибка записи " + e.getMessage();
					// Items of this line that were stored before the failure stay stored, and
					// their sums stay in data.summa.
					break;
				}
				data.summa = data.summa.add(item.getSumma());
			}
			if (parseResult == null) {
				data.okCount++;
				return;
			}
		}
		
		data.loadLog.append("(");
		data.loadLog.append(data.lineCount);
		data.loadLog.append(") ");
		data.loadLog.append(line);

		data.loadLog.append("  => ");
		data.loadLog.append(parseResult);
		
		data.loadLog.append("\n");

		data.errorCount++;
	}
	
	/**
	 * Resets the per-line fields, then checks in turn the sums, the optional date, the contract
	 * search, the comment and the unique id, returning the first error text or null. The contract
	 * search uses the line's date when one is parsed, otherwise pdate. An unexpected exception,
	 * such as trim on a null token, becomes a parse error with its message.
	 */
	public String processString(Connection con, RegisterItemManager itemManager, Register register, String[] line, Date pdate) {
		contractId = 0;
		summas = new BigDecimal[summaPositions.length];
		balanceItemComment = "";
		date = pdate;
		uniqueId="";

		try {
			for (int i = 0; i < summaPositions.length; i++) {
				// Positions are 1-based: 0, negative values and positions past the last token are
				// rejected, e.g. position 4 with three tokens.
				if (summaPositions[i] <= 0 || summaPositions[i] > line.length)
					return "невозможно извлечь сумму с позиции "+ summaPositions[i];
				
				String value = line[summaPositions[i] - 1].trim();
				
				if (summaReplace != null) {
					// Entries apply in order and from is a regex, e.g. ",=>." turns "12,50" into
					// "12.50". An entry without "=>" is skipped, and one with nothing after the
					// arrow deletes what it matches.
					for(String replace : pReplaceDelim.split(summaReplace)) {
						if(pArrow.matcher(replace).find()) {
				    		String from = null;
				    		String to = null;
				    		
				    		String[] replacePair = pArrow.split(replace);
				    		from = replacePair[0];
				    		to = replacePair.length == 1 ? "" : replacePair[1];
				    		
				    		value = value.replaceAll(from, to);
						}
					}
				}

				try {
					summas[i] = new BigDecimal(value);
				}
				catch (Exception e) {
					return "неверный формат суммы "+value;					
				}	
			}		
			
			// A date position outside the tokens is ignored, so the register date stays in use.
			if (datePos > 0 && datePos <= line.length) {
				if (dateFormat != null) {
					String value = line[datePos - 1];
					try {
						date=dateFormat.parse(value);
					} catch (Exception e) {
						return "ошибка разбора даты "+value;
					}
				} else {

					return "не указан формат для даты";
				}
			}
				
			StringBuilder report = new StringBuilder();
			// The report gathered by the finders is added to the error text when zero or several
			// contracts match.
			List<Contract> findResult = contractFinders.findContract(con, TimeUtils.convertDateToCalendar(date), line, report);
			if (findResult.size() > 1) {
				return "найдено несколько договоров по заданным условиям \n\t" + report.toString();
			}
			if (findResult.size() == 0) {
				return "договор не найден \n\t" + report.toString();
			}
			if (findResult.size() == 1) {
				contractId = findResult.get(0).getId();
			}			
				
			if (commentPos > 0 && commentPos <= line.length) {
				balanceItemComment = line[commentPos - 1];
			}
	
			// With a unique id configured, the id check is the last step and decides the result; a
			// non-blank message from checkItemsWithUniqueId rejects the line.
			if (idPos > 0) {
				if (idPos <= line.length) {
					uniqueId = line[idPos-1];
					String error = itemManager.checkItemsWithUniqueId(register, uniqueId);					
					
					if (Utils.notBlankString(error))
						return error;
					else
						return null;
						
				} else
					return "ошибка извлечения уникального идентификатора с позиции " + idPos;
			}
		} catch (Exception ex) {
			 ex.printStackTrace();
			return "ошибка разбора строки " + ex.getMessage();
		}
	    	
		return null;
	}	


	public int getId() {
		return id;
	}

	@Deprecated
	public int getID() {
		return id;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setSummaPos(int[] summaPos) {
		this.summaPositions = summaPos;
	}

	/**
	 * Each value is parsed with Utils.parseInt; a value parsed to 0 or less makes every line fail
	 * with the position error.
	 */
	public void setSummaPos(String[] summaPos) {
		int[] summas = new int[summaPos.length];

		for (int i = 0; i < summaPos.length; i++) {
			summas[i] = Utils.parseInt(summaPos[i]);
		}
		this.summaPositions = summas;
	}

	public void setIdPos(int idPos) {
		this.idPos = idPos;
	}

	/**
	 * Overwritten by the next processString call, which first resets it to 0.
	 */
	public void setContractId(int contractId) {
		this.contractId = contractId;
	}

	@Deprecated
	public void setContractID(int contractID) {
		this.contractId = contractID;
	}

	public void setCommentPos(int commentPos) {
		this.commentPos = commentPos;
	}

	public void setSearchContracts(SearchContracts contractFinders) {
		this.contractFinders = contractFinders;
	}

	/**
	 * Returns the comment of the most recently processed line.
	 */
	public String getPaymentComment() {
		return balanceItemComment;
	}


	public void setSummaReplace(String summaReplace) {
		this.summaReplace = summaReplace;
	}

	public void setType(int type) {
		this.fileType=type;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	
	public void setBalanceItemTypes(int[] paymentType) {
		this.balanceItemTypes = paymentType;
	}


	public String getTitle() {
		return title;
	}

	public void setDatePos(int datePos) {
		this.datePos = datePos;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	
	public void setZeroEncoding(boolean zeroEncoding) {
		this.zeroEncoding = zeroEncoding;
	}


	public String getPatternTitle() {
		return patternTitle;
	}

	public void setPatternTitle(String patternTitle) {
		this.patternTitle = patternTitle;
	}


	public int getRegisterType() {
		return registerType;
	}


	public void setRegisterType(int registerType) {
		this.registerType = registerType;
	}

}
