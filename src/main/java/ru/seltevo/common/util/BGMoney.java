/*
 * Holds a money amount as a long count of hundredths, mde, built from a long, BigDecimal, double
 * or decimal string and turned back into a string or BigDecimal. Arithmetic, equals and compareTo
 * work directly on that count, with mdeFactor at 100.
 */
package ru.seltevo.common.util;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;

public class BGMoney {

    public static final BGMoney ZERO = new BGMoney(0);
    /**
     * JAXB maps this field to the XML attribute mde.
     */
    @XmlAttribute(name = "mde")
    private long mde;
    private int mdeFactor = 100;
    private BigDecimal mdeFactorBD = new BigDecimal(mdeFactor);
    private int fractionDigits = 2;

    public BGMoney() {
        this(0);
    }

    public BGMoney(long mde) {
        this.mde = mde;
    }

    public BGMoney(BigDecimal val) {
        // Truncates beyond the hundredth: 1.239 becomes 123.
        this.mde = val.multiply(mdeFactorBD).longValue();
    }

    public BGMoney(double val) {
        // Rounds to the nearest hundredth: 0.125 gives 12.5, stored as 13.
        this.mde = Math.round(val * mdeFactor);
    }

    public BGMoney(String val) throws NumberFormatException {
        char[] digits = val.toCharArray();
        long mul = 1;
        boolean wasDot = false;
        // Reads right to left so each digit's weight is known: "-12.05" builds 5, 205, 1205, mul
        // is 100 at the dot, and the leading minus negates the result to -1205.
        for (int i = digits.length - 1; i >= 0; i--) {
            char curr = digits[i];
            if (Character.isDigit(curr)) {
                mde += mul * (curr - '0');
                mul *= 10;
            } else if (curr == '.') {
                // Exactly two digits must follow the dot; "1.5" reaches it with mul 10 and is
                // rejected.
                if (mul != mdeFactor)
                    throw new NumberFormatException("неверное количество знаков после запятой в '" + val + "'");
                wasDot = true;
            } else if (curr == '-') {
                if (i != 0)
                    throw new NumberFormatException("минус не первый в '" + val + "'");
                mde = -mde;
            } else
                throw new NumberFormatException("плохой символ '" + curr + "' в '" + val + "'");
        }
        // With no dot the digits are whole units, so "12" becomes 1200.
        if (!wasDot) {
            mde *= 100;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        long value = mde;
        if (value < 0) {
            sb.append("-");
            value = -value;
        }
        // For 1205 this appends "12.", and the loop then appends 0 and 5 from the remainder 5.
        sb.append(value / mdeFactor).append(mdeFactor > 1 ? "." : "");
        long kop = value % mdeFactor;
        long del = mdeFactor / 10;
        for (int i = fractionDigits; i > 0; i--) {
            sb.append(kop / del);
            kop %= del;
            del /= 10;
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (mde != ((BGMoney) o).mde) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (mde ^ (mde >>> 32));
        result = 31 * result + mdeFactor;
        return result;
    }

    public String toHumanString() {
        throw new UnsupportedOperationException();
    }

    public BigDecimal toBigDecimal() {
        // mde divided by 100 at scale 2 is exact, so ROUND_UNNECESSARY cannot throw.
        return new BigDecimal(this.mde).divide(
                this.mdeFactorBD,
                this.fractionDigits,
                BigDecimal.ROUND_UNNECESSARY);
    }

    public BGMoney multiply(BGMoney multiplicand) {
        // 150 times 205 is 30750, divided back to 307, so 1.50 times 2.05 gives 3.07, truncating
        // 3.075.
        return new BGMoney((this.mde * multiplicand.mde) / this.mdeFactor);
    }

    public BGMoney add(BGMoney augend) {
        return new BGMoney(this.mde + augend.mde);
    }

    public int compareTo(BGMoney val) {
        return this.mde == val.mde ? 0 : (this.mde < val.mde ? -1 : 1);
    }
}
