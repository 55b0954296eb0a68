/*
 * Builds RegisterLoadPattern objects from setup keys under "charge.load.pattern.N" or
 * "payment.load.pattern.N", reading N = 1, 2, … until a title key is missing. Each pattern gets
 * its file type, balance item types, regex, positions, date format, contract search rules,
 * encoding and sum replacements. A pattern whose keys fail to load is logged and left out, while
 * later numbers are still read. Patterns are rebuilt from setup on every lookup, so nothing is
 * cached between calls.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.server.contract.bean.find.SearchContract;
import seltevo.billing.server.contract.bean.find.SearchContracts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class RegisterLoadPatternManager {
    private static final Logger log = Logger.getLogger(RegisterLoadPatternManager.class);

    private Setup setup;

    public RegisterLoadPatternManager(Setup setup) {
        this.setup = setup;

    }

    public List<RegisterLoadPattern> getLoadPatterns(int regType) {
        return getPatterns(regType);
    }

    /**
     *
     * @param registerType -
     *            тип реестра: расходы(1) или платежи(иначе)
     * @return - список шаблонов загрузки
     */
    private List<RegisterLoadPattern> getPatterns(int registerType) {
        List<RegisterLoadPattern> result = new ArrayList<RegisterLoadPattern>();

        int id = 0;

        // Charge registers read the charge.load.pattern keys; every other type reads the
        // payment.load.pattern keys.
        String prefix = (registerType == RegisterManager.TYPE_CHARGE) ? "charge.load.pattern." : "payment.load.pattern.";

        String title;
        // Numbering must be contiguous: with keys 1, 2 and 4, only 1 and 2 are read.
        while ((title = setup.get(prefix + (++id), null)) != null) {
            if (id > 0)
                try {
                    // A missing type key gives null, and split then throws, so the pattern is
                    // skipped; the constructor parses the comma list into ids.
                    String[] balanceItemTypes = setup.get(prefix + id + (registerType == RegisterManager.TYPE_CHARGE ? ".charge_type" : ".payment_type"), null).split(",");
                    // Defaults to 1, the text file type.
                    int type = setup.getInt(prefix + id + ".type", 1);

                    RegisterLoadPattern registerPattern = new RegisterLoadPattern(setup, id, title, type, balanceItemTypes, registerType);

                    // Uses the same key as title, so both fields hold the same text.
                    String patternTitle = setup.get(prefix + id, null);
                    registerPattern.setPatternTitle(patternTitle);

                    String patternStr = setup.get(prefix + id + ".regexp", null);
                    // Without a regexp, a text pattern logs that no template is set and loads no
                    // lines.
                    if (Utils.notBlankString(patternStr)) {
                        registerPattern.setPattern(Pattern.compile(patternStr));
                    }

                    // Required: a missing key sends this pattern to the catch.
                    String[] summas = setup.get(prefix + id + ".position_sum", null).split(",");

                    registerPattern.setSummaPos(summas);
                    String positionComment = setup.get(prefix + id + ".position_comment", null);
                    // Only positive positions are set; otherwise the field stays 0 and the comment
                    // is not read.
                    if (Utils.parseInt(positionComment) > 0) {
                        registerPattern.setCommentPos(Utils.parseInt(positionComment));
                    }

                    String idPos = setup.get(prefix + id + ".position_id", null);
                    if (Utils.parseInt(idPos) > 0) {
                        registerPattern.setIdPos(Utils.parseInt(idPos));
                    }

                    int positionDate = setup.getInt(prefix + id + ".position_date", 0);

                    // A date format is read only when a date position is set; a missing or invalid
                    // format becomes BGException and the pattern is skipped.
                    if (positionDate > 0) {
                        registerPattern.setDatePos(positionDate);
                        try {
                            registerPattern.setDateFormat(new SimpleDateFormat(setup.get(prefix + id + ".date_format", null)));
                        } catch (Exception e) {
                            throw new BGException("Date format parse error");
                        }

                    }

                    ParameterMap searchParams = setup.sub(prefix + id + ".search.");


                    // The entries are copied into a plain HashMap for SearchContracts.
                    Map<String, String> params = new HashMap<String, String>();

                    for(Map.Entry<String, String> entry : searchParams.entrySet()) {
                        params.put(entry.getKey(), entry.getValue());
                    }

                    SearchContracts searches=new SearchContracts(params);

                    // The pattern is accepted only if at least one search rule has a non-zero
                    // position.
                    boolean none = true;
                    for (SearchContract s : searches.searchContracts) {
                        if (s.pos != 0) {
                            none = false;
                            break;
                        }
                    }

                    if (none) {
                        throw new Exception(" one of search position must be defined ");
                    }

                    registerPattern.setSearchContracts(searches);

                    String encoding = setup.get(prefix + id + ".encoding","UTF-8");

                    registerPattern.setEncoding(encoding);

                    String replace = setup.get(prefix + id + ".summa.replace",null);

                    if (Utils.notBlankString(replace)) {
                        registerPattern.setSummaReplace(replace);
                    }

                    // Defaults to 1, so the DBF header byte is cleared unless the key is 0 or
                    // less.
                    boolean zeroEncoding = setup.getInt(prefix + id + ".encoding.clear",1) > 0;

                    registerPattern.setZeroEncoding(zeroEncoding);

                    result.add(registerPattern);
                } catch (Exception ex) {
                    log.error(" error loading "+(registerType == RegisterManager.TYPE_CHARGE ? "Charge" : "Payment")+" Load Pattern "+ex.getMessage());
                }
        }

        return result;
    }

    public Map<Integer, RegisterLoadPattern> getLoadPatternMap() {
        Map<Integer, RegisterLoadPattern> result = new HashMap<Integer, RegisterLoadPattern>();

        // Uses register type 0 and keys the result by pattern id.
        for (RegisterLoadPattern rlp : getLoadPatterns(0))
            result.put(rlp.getId(), rlp);

        return result;
    }

    /**
     * Поиск шаблона по id шаблона и типу реестра
     */
    public RegisterLoadPattern getLoadPatternById(int id, int registerType) {
        RegisterLoadPattern result = null;

        // Returns null when no pattern of that type has the id; the list is rebuilt from setup on
        // every call.
        for (RegisterLoadPattern rlp : getLoadPatterns(registerType))
            if (rlp.getId() == id) {
                result = rlp;
                break;
            }

        return result;
    }

    @Deprecated
    public RegisterLoadPattern getLoadPatternByID(int id, int registerType) {
        return getLoadPatternById(id, registerType);
    }
}
