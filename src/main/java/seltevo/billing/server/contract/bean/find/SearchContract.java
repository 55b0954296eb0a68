/*
 * Holds one configured contract lookup: the search module to run, the comparison mode, the group
 * mask, an optional title pattern and value converters. findContract rewrites the raw value
 * through the converters, appends a line describing the attempt to the caller's report, and hands
 * the value and date to the module, which builds and runs the SQL from this object's getters.
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

/**
 *  Класс модели данных для хранения настроек поиска договора
 */
public final class SearchContract {

    /**
     * Matches SearchContractModule.MAX_SELECT, which sets the LIMIT of each query.
     */
    public static final int MAX_RESULT=10;

    /**
     * Comparison modes read by SearchContractModule.addWhereQuery; only LIKE and REGEXP change the
     * operator, and every other value, OFF included, yields equality.
     */
    protected static final int REGIME_OFF = 0; // поиск отключен
    protected static final int REGIME_NORMAL = 1; // равенство
    protected static final int REGIME_LIKE = 2; //like
    protected static final int REGIME_REGEXP = 3; //регулярное выражение

    private final int mid;
    private final int pid;

    private final SearchContractModule search;

    private final SearchConvertPattern[] pattern;

    private final int regime;
    public final int pos;

    /**
     * Bit mask of contract groups; zero disables the group filter.
     */
    private final long groups;

    private final String patternTitle;

    private final boolean contractPeriodCheck;

    @Override
    public String toString() {
        return new StringBuilder(50)
            .append("\nmode=").append(search!=null ? search.getName() : "")
            .append("\nmid=").append(mid)
            .append("\npid=").append(pid)
            .append("\ngroups=").append(groups)
            .append("\nregime").append(regime)
            .append("\nreplace=").append(SearchConvertPattern.toString(pattern))
        .toString();
    }

    protected SearchContract(SearchContractModule search, int mid, int pid, int pos, SearchConvertPattern[] pattern,
                          int regime, long groups, String patternTitle, boolean contractPeriodCheck)
    {
        this.search=search;
        this.mid = mid;
        this.pid = pid;
        this.pos = pos;
        this.pattern = pattern;
        this.regime = regime;
        this.groups = groups;
        this.patternTitle=patternTitle;
        this.contractPeriodCheck=contractPeriodCheck;
    }

    /**
     * Needs a non-null search module, date and report; entries from earlier calls stay in report,
     * separated by semicolons, so a second call turns "поз. 1 ..." into "поз. 1 ...;поз. 2 ...".
     */
    public final List<Contract> findContract(Connection con, String param, Calendar date, StringBuilder report) {
        String searchParamValue = pattern == null ? param : SearchConvertPattern.convert(param, pattern);
        if (report.length()>0) report.append(";");
        report
            .append("поз. ").append(pos)
            .append(" искомое значение ").append(searchParamValue)
            .append(" дата ").append(TimeUtils.formatDate(date));
        return this.search.findContracts(con, this, searchParamValue, date.getTime());
    }

    public int getMid() {
        return mid;
    }

    public int getRegime() {
        return regime;
    }

    public long getGroups() {
        return groups;
    }

    public String getPatternTitle() {
        return patternTitle;
    }

    public int getPid() {
        return pid;
    }

    public boolean isContractPeriodCheck() {
        return contractPeriodCheck;
    }
}
