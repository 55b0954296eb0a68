/*
 * Reads, edits and bulk-imports the rows of one module's geographic code table, where each row
 * maps a dialing prefix to a destination id and a start and end level. The getTree methods read
 * the rows ordered by code and nest each code under an earlier code that is a prefix of it, giving
 * a tree whose root has an empty code. update and importFromFile write rows and then call
 * ServerUtils.changeLastModificationTime with the key zone_map_ plus mid. importFromFile turns
 * tab-separated text lines into rows through parsePrefixes, which expands compact prefix notations
 * such as 495(10-12) into plain prefixes.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import seltevo.billing.server.tariff.voice.bean.DestManager;
import seltevo.billing.server.tariff.voice.bean.TableManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.AbstractGeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Класс для работы с географическим деревом префиксов.
 */
public class GeographicCodeManager {

    private final Connection con;

    private final int mid;

    private final String tableName;

    private final String destTableName;

    public GeographicCodeManager(final Connection con, final int mid) {
        this.con = con;
        this.mid = mid;

        // Both table names share the prefix from TableManager and end with mid, so every query of
        // this instance touches only that module's code and destination tables.
        String prefix = TableManager.getPrefix(con, mid);
        this.tableName = prefix + "geographic_code_" + mid;
        this.destTableName = prefix + "dest_" + mid;
    }

    /**
     * Возвращает список географических кодов, отсортированный по коду.
     * @return список географических кодов, отсортированный по коду.
     */
    public List<GeographicCode> list() throws BGException {
        try {
            List<GeographicCode> result = new ArrayList<>();
            // The LEFT JOIN keeps codes whose dest_id has no matching destination row; for them
            // the title column is null, and so is the destination set on the bean.
            PreparedStatement ps = con.prepareStatement("SELECT code, dest_id, start_level, end_level, dest.title FROM "
                    + tableName + " as gc LEFT JOIN " + destTableName + " as dest ON dest.id=gc.dest_id ORDER BY code");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                GeographicCode code = new GeographicCode();
                code.setCode(rs.getString(1));
                code.setDestinationId(rs.getInt(2));
                code.setStartLevel(rs.getInt(3));
                code.setEndLevel(rs.getInt(4));
                code.setDestination(rs.getString(5));
                result.add(code);
            }
            ps.close();

            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Возвращает географическое дерево.
     */
    public GeographicCode getTree(boolean destinationTitle) throws BGException {
        // включен показ наименования направления, поэтому формируем запрос с обращением к таблице направлений
        if (destinationTitle) {
            // With titles wanted, the work goes to getTree(), which runs the same tree build over
            // a query that also joins the destination table.
            return getTree();
        }

        // наименование направления показывать не требуется, формируем более легкий запрос
        try {
            // Without the join only the destination id is filled in; the destination title of
            // every returned code stays unset.
            GeographicCode root = new GeographicCode();
            root.setCode("");
            root.setLevel(0);

            PreparedStatement ps = con.prepareStatement("SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level"
                    + " FROM " + tableName + " as gc"
                    + " ORDER BY code");

            // path[i] holds the most recent code at depth i, from the root at 0 down to the last
            // code read; with 20 slots the tree can hold at most 19 levels below the root.
            GeographicCode[] path = new GeographicCode[20];
            String lastCode = root.getCode();
            int level = 0;
            path[level] = root;
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String currCode = rs.getString(1);
                GeographicCode code = new GeographicCode();
                code.setCode(currCode);
                code.setDestinationId(rs.getInt(2));
                code.setStartLevel(rs.getInt(3));
                code.setEndLevel(rs.getInt(4));

                // Ordering by code puts every prefix before its extensions, so a code that starts
                // with the previous one is its child; otherwise the loop climbs path until it
                // finds a code that is a prefix of the current one. The root's empty code is a
                // prefix of everything, so the climb stops at level 0 at the latest. Example:
                // after 7, 71 and 712 at levels 1 to 3, code 72 climbs past 71 to 7 and lands at
                // level 2.
                if (!currCode.startsWith(lastCode)) {
                    while ((--level >= 0) && (!currCode.startsWith(path[level].getCode())));
                }

                GeographicCode parent = path[level];
                parent.addChild(code);

                // The new code becomes the deepest entry of path, so the next row is first tried
                // as its child.
                level++;
                path[level] = code;

                code.setLevel(level);

                lastCode = currCode;
            }
            rs.close();
            ps.close();

            return root;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Возвращает географическое дерево.
     */
    public GeographicCode getTree() throws BGException {
        try {
            GeographicCode root = new GeographicCode();
            root.setCode("");
            root.setLevel(0);

            PreparedStatement ps = con.prepareStatement("SELECT gc.code, gc.dest_id, gc.start_level, gc.end_level, dest.title"
                    + " FROM " + tableName + " as gc"
                    + " LEFT JOIN " + destTableName + " as dest ON dest.id=gc.dest_id"
                    + " ORDER BY code");

            GeographicCode[] path = new GeographicCode[20];
            String lastCode = root.getCode();
            int level = 0;
            path[level] = root;
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String currCode = rs.getString(1);
                GeographicCode code = new GeographicCode();
                code.setCode(currCode);
                code.setDestinationId(rs.getInt(2));
                code.setStartLevel(rs.getInt(3));
                code.setEndLevel(rs.getInt(4));
                // The title is null when dest_id matches no destination row, because of the LEFT
                // JOIN.
                code.setDestination(rs.getString(5));

                if (!currCode.startsWith(lastCode)) {
                    while ((--level >= 0) && (!currCode.startsWith(path[level].getCode())));
                }

                GeographicCode parent = path[level];
                parent.addChild(code);

                level++;
                path[level] = code;

                code.setLevel(level);

                lastCode = currCode;
            }
            rs.close();
            ps.close();

            return root;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Добавляет или изменяет географический код.
     * @param code географический код.
     */
    public void update(GeographicCode code) throws BGException {
        try {
            String query = "UPDATE " + tableName + " SET dest_id=?, start_level=?, end_level=? WHERE code=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, code.getDestinationId());
            ps.setInt(2, code.getStartLevel());
            ps.setInt(3, code.getEndLevel());
            ps.setString(4, code.getCode());

            // The UPDATE is tried first; a row count of zero means no row has this code, so the
            // same values are inserted instead.
            if (ps.executeUpdate() == 0) {
                ps.close();
                query = "INSERT INTO " + tableName + " (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)";
                ps = con.prepareStatement(query);
                ps.setString(1, code.getCode());
                ps.setInt(2, code.getDestinationId());
                ps.setInt(3, code.getStartLevel());
                ps.setInt(4, code.getEndLevel());
                ps.executeUpdate();
            }
            ps.close();

            // Runs only after the write succeeded, since an SQLException skips it.
            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Удаляет географический код.
     * @param code код.
     */
    public int delete(final String code) throws BGException {
        try {
            PreparedStatement ps = con.prepareStatement("DELETE FROM " + tableName + " WHERE code=?");
            ps.setString(1, code);
            // The count of removed rows, 0 when no row has that code.
            int result = ps.executeUpdate();
            ps.close();
            return result;
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Same import with compact off, so every parsed prefix is stored as its own row.
     */
    public void importFromFile(String data, String prfx, boolean addNew, boolean updateExist) throws BGException {
        importFromFile(data, prfx, addNew, updateExist, false);
    }

    /**
     * data holds one code per line, split on tabs into prefix notation, destination title, start
     * level and end level, the last three optional. prfx goes in front of every prefix, addNew
     * allows inserting codes and updateExist allows overwriting existing ones; with both false no
     * row is written. compact keeps wide ranges folded and drops lines that only refine the
     * previous title.
     */
    public void importFromFile(String data, String prfx, boolean addNew, boolean updateExist, boolean compact) throws BGException {
        try {
            // A blank prfx becomes an empty string so it adds nothing in front of the prefixes.
            if (Utils.isBlankString(prfx)) {
                prfx = "";
            }

            // Loaded once before parsing; titles are turned into destination ids through its
            // getCode.
            DestManager du = new DestManager(con, mid);
            du.load();

            PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + tableName + " (code, dest_id, start_level, end_level) VALUES (?, ?, ?, ?)");
            PreparedStatement psUpdate = con.prepareStatement("UPDATE " + tableName + " SET dest_id=?, start_level=?, end_level=? WHERE code=?");

            Statement stmt = con.createStatement();
            // The code and destination tables stay write-locked through the whole parse and write
            // phase; the finally block below releases them.
            stmt.execute("LOCK TABLES " + tableName + "  WRITE," + destTableName + " WRITE");
            try {
                List<GeographicCode> result = new ArrayList<>();
                // p matches titles ending in a number in square or curly brackets, such as "Region
                // [2]" or "Region {3}"; in compact mode such titles count as continuations of the
                // last base title.
                Pattern p = Pattern.compile("^.+((\\[\\d+\\])|(\\{\\d+\\}))$");
                String last = null;
                AbstractGeographicCode parent = null;

                // All lines are parsed into result before any row is written, so a format error in
                // any line throws BGMessageException before the table is changed.
                StringTokenizer st = new StringTokenizer(data, "\n");
                while (st.hasMoreTokens()) {
                    String line = st.nextToken();

                    // The split swallows spaces around each tab, so "495 \t Region" yields 495 and
                    // Region; missing columns leave destination 0, no title and levels 0.
                    String[] code_dest = line.split("\\s*\t\\s*");
                    String code = code_dest[0];

                    int destCode = 0;
                    String destTitle = null;
                    int startLevel = 0;
                    int endLevel = 0;

                    if (code_dest.length > 1)
                        destTitle = code_dest[1].trim();
                    if (code_dest.length > 2)
                        startLevel = Utils.parseInt(code_dest[2].trim());
                    if (code_dest.length > 3)
                        endLevel = Utils.parseInt(code_dest[3].trim());

                    // Without compact, or for a line with no title, every prefix is expanded in
                    // full and the destination stays 0 for a blank title. Here prfx is added after
                    // parsing, so it never takes part in the range syntax.
                    if (!compact || Utils.isBlankString(destTitle)) {
                        if (Utils.notBlankString(destTitle)) {
                            destCode = du.getCode(destTitle);
                        }

                        for (String prefix : parsePrefixes(code, false)) {
                            append(result, new StringBuilder(String.valueOf(prfx)).append(prefix).toString(), destCode, startLevel, endLevel);
                        }
                        continue;
                    }

                    // Ranges come back folded, for example 1000-1999 as 1(000-999); only the codes
                    // kept below are expanded again, with prfx already in front.
                    List<String> rangedPrefixes = parsePrefixes(code, true);
                    for (String rangedPrefix : rangedPrefixes) {
                        rangedPrefix = prfx + rangedPrefix;

                        AbstractGeographicCode current = new AbstractGeographicCode();
                        current.setCode(rangedPrefix);

                        // The code is stored, with its destination looked up again, unless the
                        // title extends the last base title, ends in a bracketed number and the
                        // code's prefix starts with the parent's prefix; such refining lines are
                        // dropped. Each stored code becomes the new parent. destTitle is never
                        // blank here, since blank titles took the branch above.
                        if (last == null || !destTitle.startsWith(last) || !p.matcher(destTitle).matches() || parent == null || !current.getPrefix().startsWith(parent.getPrefix())) {
                            destCode = du.getCode(destTitle);
                            parent = current;
                            List<String> prefixes = parsePrefixes(rangedPrefix, false);
                            for (String prefix : prefixes) {
                                append(result, prefix, destCode, startLevel, endLevel);
                            }
                        }
                    }

                    // last only moves to a title that is not such a continuation, so "Region",
                    // "Region [1]" and "Region [2]" are all compared with "Region".
                    if (last == null || !destTitle.startsWith(last) || !p.matcher(destTitle).matches()) {
                        last = destTitle;
                    }
                }

                // With updateExist an UPDATE runs first and an insert is needed only when it
                // matched no row; the insert itself runs only with addNew.
                for (GeographicCode code : result) {
                    boolean needInsert = true;
                    if (updateExist) {
                        psUpdate.setInt(1, code.getDestinationId());
                        psUpdate.setInt(2, code.getStartLevel());
                        psUpdate.setInt(3, code.getEndLevel());
                        psUpdate.setString(4, code.getCode());

                        needInsert = psUpdate.executeUpdate() == 0;
                    }

                    if (addNew && needInsert) {
                        psInsert.setString(1, code.getCode());
                        psInsert.setInt(2, code.getDestinationId());
                        psInsert.setInt(3, code.getStartLevel());
                        psInsert.setInt(4, code.getEndLevel());

                        // A failing insert is ignored and the loop goes on with the next code, so
                        // one rejected row does not stop the import.
                        try {
                            psInsert.executeUpdate();
                        } catch (Exception e) {
                        }
                    }
                }
            } finally {
                // UNLOCK TABLES runs on success and on any exception, and the inner finally closes
                // the three statements even if the unlock fails.
                try {
                    stmt.execute("UNLOCK TABLES");
                } finally {
                    stmt.close();
                    psUpdate.close();
                    psInsert.close();
                }
            }

            // Reached only when parsing and writing finished without an exception.
            ServerUtils.changeLastModificationTime(con, "zone_map_" + mid);
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private static final void append(List<GeographicCode> result, String prefix, int destCode, int startLevel, int endLevel) {
        // Drops any prefix that Utils.parseLong turns into zero or less, such as 0; the rest
        // become codes with the given destination and levels.
        if (Utils.parseLong(prefix) <= 0) {
            return;
        }

        GeographicCode geoCode = new GeographicCode();
        geoCode.setCode(prefix);
        geoCode.setDestinationId(destCode);
        geoCode.setStartLevel(startLevel);
        geoCode.setEndLevel(endLevel);

        result.add(geoCode);
    }

    /**
     * Base digits followed by a suffix list, either in parentheses or after whitespace, e.g.
     * "495(10-12,15)" or "495 10-12": group 1 is the base, group 2 or 3 the list.
     */
    private static final Pattern patternPrefixes = Pattern.compile("^(\\d+)(?:(?:\\s*\\(([\\d,\\s-]+)\\))|(?:\\s+([\\d,\\s-]+)))$");
    /**
     * A bare list with no base, such as "100-199" or "12,15"; params then gets an empty base.
     */
    private static final Pattern patternPrefixes2 = Pattern.compile("^(?:([\\d-]+)\\s*,\\s*\\d+.*)|(?:([\\d-]+))$");
    /**
     * Digits, whitespace, digits and anything after, such as "495 12 x"; the piece is split on
     * whitespace and only the first two words serve as base and suffix list.
     */
    private static final Pattern patternPrefixes3 = Pattern.compile("^(\\d+)|(\\d+\\s+\\d+.*)$");

    /**
     * Splits the string on semicolons and turns each piece into a base and a suffix list, adding
     * every suffix to the base. A range a-b is listed number by number or, with withRanges set and
     * a span above 4, folded into base, common digits and the differing rest in parentheses. A
     * piece that fits no pattern makes the call throw BGMessageException naming the full string.
     */
    public static List<String> parsePrefixes(String string, boolean withRanges) throws BGMessageException {
        String[] prefixes = string.trim().split("\\s*;\\s*");
        List<String> result = new ArrayList<>(4);

        String[] params;
        for (String prefix : prefixes) {
            Matcher matcher = patternPrefixes.matcher(prefix);
            if (matcher.matches()) {
                params = new String[]{matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3)};
            } else if (patternPrefixes2.matcher(prefix).matches()) {
                params = new String[]{"", prefix};
            } else if (patternPrefixes3.matcher(prefix).matches()) {
                params = prefix.split("\\s+");
            } else {
                throw new BGMessageException("Не верный формат строки: " + string);
            }

            if (params.length <= 1) {
                result.add(params[0]);
                continue;
            }

            // Each comma-separated item is either a single value appended to the base, so
            // "495(1,2)" gives 4951 and 4952, or a range.
            for (String suf : params[1].split("\\s*,\\s*")) {
                String[] rangeParts = suf.split("\\s*-\\s*");
                if (rangeParts.length <= 1) {
                    result.add(new StringBuilder(String.valueOf(params[0])).append(suf).toString());
                    continue;
                }

                int rangeStart = Utils.parseInt(rangeParts[0], -1);
                int rangeEnd = Utils.parseInt(rangeParts[1], -1);
                // Both ends must parse as non-negative ints of equal length with start not above
                // end, so "5-10" has to be written "05-10", and "10-5" throws.
                if (rangeParts[0].length() != rangeParts[1].length() || rangeStart < 0 || rangeEnd < 0 || rangeStart > rangeEnd) {
                    throw new BGMessageException("Не верный формат строки: " + string);
                }

                int dim = rangeEnd - rangeStart;
                if (withRanges && dim > 4) {
                    // The ends can share at most their length minus ceil(log10(dim)) leading
                    // digits. For 120-129 dim is 9, giving 3-1=2, and 12 matches, so the result is
                    // 12(0-9); 1000-1999 gives 1(000-999); for 20-45 dim is 25, giving 2-2=0.
                    int commonLength = rangeParts[0].length() - (int)Math.ceil(Math.log10(dim));
                    // Steps down from that estimate until the leading digits match: 10-20 with dim
                    // 10 starts at 1, but 1 and 2 differ, so it falls to 0.
                    while (commonLength > 0) {
                        if (rangeParts[0].regionMatches(0, rangeParts[1], 0, commonLength)) {
                            break;
                        }
                        commonLength--;
                    }

                    // With no common digits the whole range goes in parentheses after the base,
                    // e.g. (20-45).
                    if (commonLength <= 0) {
                        result.add(new StringBuilder(String.valueOf(params[0])).append("(").append(rangeParts[0]).append("-").append(rangeParts[1]).append(")").toString());
                    } else {
                        result.add(new StringBuilder(String.valueOf(params[0])).append(rangeParts[0].substring(0, commonLength)).append("(").append(rangeParts[0].substring(commonLength)).append("-").append(rangeParts[1].substring(commonLength)).append(")").toString());
                    }
                } else {
                    // Ranges of at most 4 steps, or any range without withRanges, are listed in
                    // full, each number padded with zeros to the width of the start, so 05-08
                    // gives 05, 06, 07 and 08 after the base; 0000-9999 yields 10000 entries.
                    DecimalFormat fmt = new DecimalFormat(Utils.multiLetter("0", rangeParts[0].length()));

                    for (int number = rangeStart; number <= rangeEnd; number++) {
                        result.add(new StringBuilder(String.valueOf(params[0])).append(fmt.format(number)).toString());
                    }
                }
            }
        }

        return result;
    }
}
