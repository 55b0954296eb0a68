package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

@XmlSeeAlso(Id.class)
public class TariffOptionActivateMode extends IdTitle {

    /**
     * Период в часах
     *
     * @deprecated  see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_HOURS = 1;

    /**
     * Период в днях
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_DAYS = 2;

    /**
     * Период в днях с периода с {@link #MODE_BEGIN_NEXT} и до {@link #MODE_END_NORMAL}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_DAYS_FROM_NEXT = 3;

    /**
     * Период в днях с {@link #MODE_BEGIN_CURRENT} до {@link #MODE_END_NORMAL}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_DAYS_FROM_THIS = 4;

    /**
     * Период в месяцах.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_MONTHS = 5;

    /**
     * Период в месяцах с {@link #MODE_BEGIN_NEXT} до {@link #MODE_END_NORMAL}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_MONTHS_FROM_NEXT = 6;

    /**
     * Период в месяцах с {@link #MODE_BEGIN_CURRENT} до {@link #MODE_END_NORMAL}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_MONTHS_FROM_THIS = 7;

    /**
     * Период в неделях.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_WEEKS = 8;

    /**
     * Период в неделях с {@link #MODE_BEGIN_NEXT} до {@link #MODE_END_NORMAL}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_WEEKS_FROM_NEXT = 9;

    /**
     * Период в неделях с {@link #MODE_BEGIN_CURRENT} до {@link #MODE_END_NORMAL}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_WEEKS_FROM_THIS = 10;

    /**
     * Период в часах c {@link #MODE_BEGIN_NEXT} и до {@link #MODE_END_NORMAL}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_HOURS_FROM_NEXT = 11;

    /**
     * Период в часах c {@link #MODE_BEGIN_CURRENT} и до {@link #MODE_END_NORMAL}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_HOURS_FROM_THIS = 12;

    /**
     * Период в месяцах от текущего момента.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_MONTHS_FROM_NOW = 13;

    /**
     * Период в месяцах, с {@link #MODE_BEGIN_NEXT_HOUR} и до {@link #MODE_END_ROUNDED}.
     *
     * @deprecated see {@link #mode(int)}
     */
    @Deprecated
    public static final int MODE_MONTHS_FROM_NEXT_HOUR = 14;

    /**
     * Минута
     */
    public static final int MODE_FIELD_MINUTE = 1;

    /**
     * Час
     */
    public static final int MODE_FIELD_HOUR = 2;

    /**
     * День
     */
    public static final int MODE_FIELD_DAY = 3;

    /**
     * Неделя
     */
    public static final int MODE_FIELD_WEEK = 4;

    /**
     * Месяц
     */
    public static final int MODE_FIELD_MONTH = 5;

    /**
     * Начать сейчас (с текущего момента).
     */
    public static final int MODE_BEGIN_NOW = 1;

    /**
     * Начать с текущего h:mm:ss.
     */
    public static final int MODE_BEGIN_CURRENT = 2;

    /**
     * Начать со следующего h:mm:ss.
     */
    public static final int MODE_BEGIN_NEXT = 3;

    /**
     * Начать со следующего часа h:00:00.
     */
    public static final int MODE_BEGIN_NEXT_HOUR = 4;

    /**
     * Длится указанное число единиц в соответствии с {@link #MODE_FIELD_MINUTE}, {@link #MODE_FIELD_HOUR}, {@link #MODE_FIELD_DAY}, {@link #MODE_FIELD_WEEK}, {@link #MODE_FIELD_MONTH}.
     */
    public static final int MODE_END_NORMAL = 1;

    /**
     * Длится до конца периода, указанного в {@link #MODE_FIELD_MINUTE}, {@link #MODE_FIELD_HOUR}, {@link #MODE_FIELD_DAY}, {@link #MODE_FIELD_WEEK}, {@link #MODE_FIELD_MONTH}.
     */
    public static final int MODE_END_ROUNDED = 2;

    /**
     * Значение для {@link TariffOptionActivateMode#deactivationMode} - деактивировать сразу, без вычисления времени деактивации
     */
    public static final int DEACTIVATE_MODE_NOW = 0;

    /**
     * Значение для {@link TariffOptionActivateMode#deactivationMode} - деактивировать к концу дня
     */
    public static final int DEACTIVATE_MODE_DAY = 1;

    /**
     * Значение для {@link TariffOptionActivateMode#deactivationMode} - деактивировать к концу недели
     */
    public static final int DEACTIVATE_MODE_WEEK = 2;

    /**
     * Значение для {@link TariffOptionActivateMode#deactivationMode} - деактивировать к концу месяца
     */
    public static final int DEACTIVATE_MODE_MONTH = 3;

    /**
     * Значение для {@link TariffOptionActivateMode#deactivationMode} - деактивировать к концу часа
     */
    public static final int DEACTIVATE_MODE_HOUR = 4;


    /**
     * Reactivation in the same period is not allowed.
     */
    public static final int REACTIVATE_MODE_OFF = 0;

    /**
     * This is the counterpart of REACTIVATE_MODE_OFF.
     */
    public static final int REACTIVATE_MODE_ON = 1;


    /**
     * Распарсить код периода действия в массив {поле, начало, окончание}.
     */
    public static int[] mode(int mode)
    {
        // Codes up to 14 are the deprecated fixed codes and are looked up in the table below. This
        // means a digit-style code can never be 14 or less: 11, for example, yields {HOUR, NEXT,
        // NORMAL} from the table, not {1, 1, 0}. A value of 14 or less that matches no case, such
        // as 0, falls through to digit parsing, and 0 gives {0, 0, 0}.
        if (mode <= MODE_MONTHS_FROM_NEXT_HOUR)
            switch (mode) {
                case MODE_HOURS:
                    return new int[] {MODE_FIELD_HOUR, MODE_BEGIN_NOW, MODE_END_NORMAL};
                case MODE_DAYS:
                    return new int[] {MODE_FIELD_DAY, MODE_BEGIN_NOW, MODE_END_NORMAL};
                case MODE_DAYS_FROM_NEXT:
                    return new int[] {MODE_FIELD_DAY, MODE_BEGIN_NEXT, MODE_END_NORMAL};
                case MODE_DAYS_FROM_THIS:
                    return new int[] {MODE_FIELD_DAY, MODE_BEGIN_CURRENT, MODE_END_NORMAL};
                case MODE_MONTHS:
                    return new int[] {MODE_FIELD_MONTH, MODE_BEGIN_NOW, MODE_END_NORMAL};
                case MODE_MONTHS_FROM_NEXT:
                    return new int[] {MODE_FIELD_MONTH, MODE_BEGIN_NEXT, MODE_END_NORMAL};
                case MODE_MONTHS_FROM_THIS:
                    return new int[] {MODE_FIELD_MONTH, MODE_BEGIN_CURRENT, MODE_END_NORMAL};
                case MODE_WEEKS:
                    return new int[] {MODE_FIELD_WEEK, MODE_BEGIN_NOW, MODE_END_NORMAL};
                case MODE_WEEKS_FROM_NEXT:
                    return new int[] {MODE_FIELD_WEEK, MODE_BEGIN_NEXT, MODE_END_NORMAL};
                case MODE_WEEKS_FROM_THIS:
                    return new int[] {MODE_FIELD_WEEK, MODE_BEGIN_CURRENT, MODE_END_NORMAL};
                case MODE_HOURS_FROM_NEXT:
                    return new int[] {MODE_FIELD_HOUR, MODE_BEGIN_NEXT, MODE_END_NORMAL};
                case MODE_HOURS_FROM_THIS:
                    return new int[] {MODE_FIELD_HOUR, MODE_BEGIN_CURRENT, MODE_END_NORMAL};
                case MODE_MONTHS_FROM_NOW:
                    return new int[] {MODE_FIELD_MONTH, MODE_BEGIN_NOW, MODE_END_ROUNDED};
                case MODE_MONTHS_FROM_NEXT_HOUR:
                    return new int[] {MODE_FIELD_MONTH, MODE_BEGIN_NEXT_HOUR, MODE_END_ROUNDED};
            }
        // Any other code is read as decimal digits: the ones digit is the field, the tens digit is
        // the begin mode, and the hundreds digit is the end mode. For example, 135 gives {MONTH,
        // NEXT, NORMAL}. Digits above the hundreds are ignored, and no digit is checked against
        // the defined constants.
        int m = mode % 10;
        mode /= 10;
        int n = mode % 10;
        mode /= 10;
        int k = mode % 10;
        return new int[] {m, n, k};
    }

    private int optionId;
    /**
     * The default is deprecated code 1, which is hours from now with a normal end.
     */
    private int periodMode = MODE_HOURS;
    private int periodCol;
    private int deactivationMode = DEACTIVATE_MODE_NOW;
    private int chargeTypeId;
    private String chargeTypeTitle;
    /**
     * toString calls compareTo on this value, so the setter must never be given null.
     */
    private BigDecimal chargeSumma = BigDecimal.ZERO;
    private boolean chargeProportional = false;
    private Date dateFrom;
    private Date dateTo;

    private int reactivationMode = REACTIVATE_MODE_OFF;

    @XmlAttribute
    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    @XmlAttribute
    public int getPeriodMode() {
        return periodMode;
    }

    public void setPeriodMode(int periodMode) {
        this.periodMode = periodMode;
    }

    @XmlAttribute
    public int getPeriodCol() {
        return periodCol;
    }

    public void setPeriodCol(int periodCol) {
        this.periodCol = periodCol;
    }

    @XmlAttribute
    public int getDeactivationMode() {
        return deactivationMode;
    }

    public void setDeactivationMode(int deactivateMode) {
        this.deactivationMode = deactivateMode;
    }

    @XmlAttribute
    public int getChargeTypeId() {
        return chargeTypeId;
    }

    public void setChargeTypeId(int chargeTypeId) {
        this.chargeTypeId = chargeTypeId;
    }

    @XmlAttribute
    public String getChargeTypeTitle() {
        return chargeTypeTitle;
    }

    public void setChargeTypeTitle(String chargeTypeTitle) {
        this.chargeTypeTitle = chargeTypeTitle;
    }

    @XmlAttribute
    public BigDecimal getChargeSumma() {
        return chargeSumma;
    }

    public void setChargeSumma(BigDecimal chargeSumma) {
        this.chargeSumma = chargeSumma;
    }

    @XmlAttribute
    public boolean isChargeProportional() {
        return chargeProportional;
    }

    public void setChargeProportional(boolean chargeProportional) {
        this.chargeProportional = chargeProportional;
    }

    @XmlAttribute
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    @XmlAttribute
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    /**
     * Exposes the readable title as an attribute, so the serialized form carries it. It is either
     * the explicit title or the text built from the mode.
     */
    @XmlAttribute
    public String getModeTitle() {
        return toString();
    }

    @XmlAttribute
    public int getReactivationMode() {
        return reactivationMode;
    }

    public void setReactivationMode(int reactivationMode) {
        this.reactivationMode = reactivationMode;
    }

    /**
     * Получить наименование периода по наименованию или строковому представлению периода.
     *
     */
    @Override
    public String toString()
    {
        // An explicit title always wins over the text generated from periodMode.
        if (Utils.notBlankString(title))
            return title;

        int m, n, k;
        {
            int[] modes = mode(periodMode);

            m = modes[0];
            n = modes[1];
            k = modes[2];
        }
        StringBuilder sb = new StringBuilder();

        // A count prefix is written only for a non-zero periodCol. Each field passes its own first
        // argument to formatCount. A field value outside 1..5 appends nothing but still gets the
        // trailing space.
        if (periodCol != 0) {

            switch (m) {

                case MODE_FIELD_MINUTE:
                    sb.append(TimeUtils.formatCount(12, periodCol));
                    break;

                case MODE_FIELD_HOUR:
                    sb.append(TimeUtils.formatCount(10, periodCol));
                    break;

                case MODE_FIELD_DAY:
                    sb.append(TimeUtils.formatCount(5, periodCol));
                    break;

                case MODE_FIELD_WEEK:
                    sb.append(TimeUtils.formatCount(3, periodCol));
                    break;

                case MODE_FIELD_MONTH:
                    sb.append(TimeUtils.formatCount(2, periodCol));
                    break;
            }

            sb.append(' ');
        }

        // The Russian adjective must agree in gender with the unit noun. Минута and неделя are
        // feminine, so they take the feminine form. Every other field, including unknown values,
        // uses the masculine form.
        boolean male;
        switch (m) {
            case MODE_FIELD_MINUTE:
            case MODE_FIELD_WEEK:
                male = false;
                break;
            default:
                male = true;
                break;
        }

        switch (n) {
            case MODE_BEGIN_NOW:
                // With the normal end, "now" is the exact moment. With the rounded end, the
                // adjective form is used instead.
                if (k == MODE_END_ROUNDED)
                    sb.append(male ? "с текущего" : "с текущей");
                else
                    sb.append("с текущего момента");
                break;

            case MODE_BEGIN_CURRENT:
                sb.append(male ? "с текущего" : "с текущей");
                break;

            case MODE_BEGIN_NEXT:
                sb.append(male ? "со следующего" : "со следующей");
                break;

            // This phrase does not depend on the field, so gender does not matter here.
            case MODE_BEGIN_NEXT_HOUR:
                sb.append("со следующего часа");
                break;

        }

        // The genitive unit noun is added only when no count was written and the begin is current
        // or next. With a count, the formatCount text comes first. With NOW or NEXT_HOUR, no noun
        // is appended.
        if (periodCol == 0) {
            if (n != MODE_BEGIN_NOW && n != MODE_BEGIN_NEXT_HOUR) {
                switch (m) {

                    case MODE_FIELD_MINUTE:
                        sb.append(" минуты");
                        break;

                    case MODE_FIELD_HOUR:
                        sb.append(" часа");
                        break;

                    case MODE_FIELD_DAY:
                        sb.append(" дня");
                        break;

                    case MODE_FIELD_WEEK:
                        sb.append(" недели");
                        break;

                    case MODE_FIELD_MONTH:
                        sb.append(" месяца");
                        break;
                }
            }
        }

        // compareTo ignores scale, so 0.00 counts as zero and adds no suffix, where equals would
        // not treat it as zero. toPlainString avoids exponent notation in the text.
        if (chargeSumma.compareTo(BigDecimal.ZERO) != 0)
            sb.append(" за ").append(chargeSumma.toPlainString());

        return sb.toString();
    }
}
