package ru.seltevo.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.common.util.Matcher;
import ru.seltevo.common.util.Ranger;

/**
 * Range helpers where null, or 0 for longs, means an unbounded end.
 */
public class RangeUtils {
    //Comparable min with possible nulls
    public static <C extends Comparable<C>> C minNull(C x, C y) {
        if (x == null || y == null) {
            return null;
        } else if (x.compareTo(y) <= 0) {
            return x;
        } else {
            return y;
        }
    }

    //modified Comparable min with possible nulls (designed for nullable ranges)
    public static <C extends Comparable<C>> C min(C x, C y) {
        if (x == null) {
            return y;
        } else if (y == null) {
            return x;
        } else if (x.compareTo(y) <= 0) {
            return x;
        } else {
            return y;
        }
    }

    //non-Comparable min with possible nulls
    public static <C> C minNull(Comparator<C> comp, C x, C y) {
        if (x == null || y == null) {
            return null;
        } else if (comp.compare(x, y) <= 0) {
            return x;
        } else {
            return y;
        }
    }

    //modified non-Comparable min with possible nulls (designed for nullable ranges)
    public static <C> C min(Comparator<C> comp, C x, C y) {
        if (x == null) {
            return y;
        } else if (y == null) {
            return x;
        } else if (comp.compare(x, y) <= 0) {
            return x;
        } else {
            return y;
        }
    }

    //Comparable max with possible nulls
    public static <C extends Comparable<C>> C maxNull(C x, C y) {
        if (x == null || y == null) {
            return null;
        } else if (x.compareTo(y) >= 0) {
            return x;
        } else {
            return y;
        }
    }

    //modified Comparable max with possible nulls (designed for nullable ranges)
    public static <C extends Comparable<C>> C max(C x, C y) {
        if (x == null) {
            return y;
        } else if (y == null) {
            return x;
        } else if (x.compareTo(y) >= 0) {
            return x;
        } else {
            return y;
        }
    }

    //non-Comparable max with possible nulls
    public static <C> C maxNull(Comparator<C> comp, C x, C y) {
        if (x == null || y == null) {
            return null;
        } else if (comp.compare(x, y) >= 0) {
            return x;
        } else {
            return y;
        }
    }

    //modified non-Comparable max with possible nulls (designed for nullable ranges)
    public static <C> C max(Comparator<C> comp, C x, C y) {
        if (x == null) {
            return y;
        } else if (y == null) {
            return x;
        } else if (comp.compare(x, y) >= 0) {
            return x;
        } else {
            return y;
        }
    }

    /**
     * Выбор из списка <code>list</code> всех итемов, чьи диапазоны строго входят в диапазон [<code>x</code>, <code>y</code>]
     * 
     * @param list - сам список,
     * @param ranger - реализация диапазона {@link Ranger},
     * @param x - минимум для проверяемых диапазонов,
     * @param y - максимум для проверяемых диапазонов,
     * @return - новый список всех подобранных итемов (или пустой список, если ничего не подобрали)
     */
    public static <C extends Comparable<C>, R> List<R> subListIn(Collection<R> list, Ranger<R, C> ranger, C x, C y) {
        List<R> result = new ArrayList<>(list.size() / 2);
        for (R item : list) {
            C x1, y1;
            // Keeps items lying within [x, y]; a null x or y puts no limit on that side, but an
            // item's null end is rejected when that bound is set. Example: x=1, y=10 keeps [2,5]
            // but not [null,5].
            if (!(x == null || ((x1 = ranger.getMinValue(item)) != null && x.compareTo(x1) <= 0)) || !(y == null || ((y1 = ranger.getMaxValue(item)) != null && y1.compareTo(y) <= 0))) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Выбор всех итемов, чьи диапазоны целиком содержат диапазон [<code>x</code>, <code>y</code>]. Список возвращается отсортированным
     * только в случае, если отсортирован исходный список. Сам исходный список - не изменяется
     * 
     * @param list - сам список,
     * @param ranger - реализация диапазона {@link Ranger},
     * @param x - минимум для проверяемых диапазонов,
     * @param y - максимум для проверяемых диапазонов,
     * @return - новый список всех подобранных итемов (или пустой список, если ничего не подобрали)
     */
    public static <C extends Comparable<C>, R> List<R> subListContains(Collection<R> list, Ranger<R, C> ranger, C x, C y) {
        List<R> result = new ArrayList<>(Math.min(5, list.size() / 2));
        for (R item : list) {
            C x1 = ranger.getMinValue(item);
            C y1 = ranger.getMaxValue(item);
            // An item's null end counts as unbounded and so contains any bound; a null query bound
            // is contained only by a null item end.
            if ((x1 == null || (x != null && x1.compareTo(x) <= 0)) && (y1 == null || (y != null && y.compareTo(y1) <= 0))) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Расширенная версия метода {@link RangeUtils#subListContains(Collection, Ranger, Comparable, Comparable)}, позволяющая выбрать только те итемы, которые
     * обрабатываются входным {@link Matcher}
     * 
     * @param list - исходный список,
     * @param matcher - простой обработчик {@link Matcher},
     * @param ranger - реализация диапазона {@link Ranger},
     * @param x - минимум для проверяемых диапазонов,
     * @param y - максимум для проверяемых диапазонов,
     * @return - новый список всех подобранных итемов
     */
    public static <C extends Comparable<C>, R> List<R> subListContains(Collection<R> list, Matcher<R> matcher, Ranger<R, C> ranger, C x, C y) {
        List<R> result = new ArrayList<>(Math.min(5, list.size() / 2));
        for (R item : list) {
            C x1 = ranger.getMinValue(item);
            C y1 = ranger.getMaxValue(item);
            if (matcher.matched(item) && (x1 == null || x != null && x1.compareTo(x) <= 0) && (y1 == null || y != null && y.compareTo(y1) <= 0)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Принудительная выборка с удалением из списка <code>list</code> всех итемов, чьи диапазоны целиком содержат диапазон [<code>x</code>, <code>y</code>].
     * 
     * @param list - исходный список,
     * @param ranger - реализация {@link Ranger} диапазона,
     * @param x - минимум для проверяемых диапазонов,
     * @param y - максимум для проверяемых диапазонов,
     * @return - новый список всех подобранных итемов (или пустой список, если ничего не подобрали)
     */
    public static <C extends Comparable<C>, R> List<R> extractListContains(Collection<R> list, Ranger<R, C> ranger, C x, C y) {
        List<R> result = new ArrayList<>(Math.min(5, list.size() / 2));
        for (Iterator<R> iter = list.iterator(); iter.hasNext(); ) {
            R item = iter.next();
            C x1 = ranger.getMinValue(item);
            C y1 = ranger.getMaxValue(item);
            // Inverse of the containment test above; matching items are removed from the source
            // collection via the iterator, so it must support removal.
            if ((x1 != null && (x == null || x1.compareTo(x) > 0)) || (y1 != null && (y == null || y.compareTo(y1) > 0))) {
                continue;
            }
            result.add(item);
            iter.remove();
        }
        return result;
    }

    /**
     * Формирование одного большого диапазона (из двух или более), последовательно упорядоченных (находящихся встык или с наложением)
     * 
     * @param result - массив результата (2 значения),
     * @param x1 - минимум первого диапазона,
     * @param y1 - максимум первого диапазона,
     * @param x2 - минимум второго диапазона,
     * @param y2 - максимум второго диапазона,
     * @return - null - возвращается, если пересечение не образуется, иначе result
     */
    public static <C extends Comparable<C>> C[] intersectionOr(C[] result, C x1, C y1, C x2, C y2) {
        assert result != null && result.length == 2;

        // Ranges that touch or overlap join into one; example [1,5] and [5,9] give [1,9], while
        // [1,4] and [5,9] give null.
        if ((x1 == null || y2 == null || x1.compareTo(y2) <= 0)
                && (x2 == null || y1 == null || x2.compareTo(y1) <= 0)) {
            // minNull/maxNull keep an open end open: a null start on either range makes the union
            // start null.
            result[0] = minNull(x1, x2);
            result[1] = maxNull(y1, y2);
            return result;
        }
        return null;
    }

    /**
     * Формирование одного большого диапазона (из двух или более), последовательно упорядоченных (находящихся встык или с наложением) с использованием внешнего {@link
     * Comparator}.
     * 
     * @param result - массив результата (2 значения),
     * @param x1 - минимум первого диапазона,
     * @param y1 - максимум первого диапазона,
     * @param x2 - минимум второго диапазона,
     * @param y2 - максимум второго диапазона,
     * @return - null - возвращается, если пересечение не образуется
     */
    public static <C> C[] intersectionOr(C[] result, Comparator<C> comp, C x1, C y1, C x2, C y2) {
        assert result != null && result.length == 2;

        if ((x1 == null || y2 == null || comp.compare(x1, y2) <= 0)
                && (x2 == null || y1 == null || comp.compare(x2, y1) <= 0)) {
            result[0] = minNull(comp, x1, x2);
            result[1] = maxNull(comp, y1, y2);
            return result;
        }
        return null;
    }

    /**
     * Пересечение двух диапазонов
     * 
     * @param result
     * @param x1 - минимум первого диапазона,
     * @param y1 - максимум первого диапазона,
     * @param x2 - минимум второго диапазона,
     * @param y2 - максимум второго диапазона,
     * @return - null - возвращается, если пересечение отсутствует, в обратном случае возвращается result
     */
    public static <C extends Comparable<C>> C[] intersectionAnd(C[] result, C x1, C y1, C x2, C y2) {
        assert result != null && result.length == 2;

        // Null bounds are ignored, so the intersection keeps the tighter given limit; result null
        // means no overlap.
        C c1 = max(x1, x2);
        C c2 = min(y1, y2);
        if (c1 != null && c2 != null && c1.compareTo(c2) > 0) {
            return null;
        }
        result[0] = c1;
        result[1] = c2;
        return result;
    }

    /**
     * Пересечение двух диапазонов
     * 
     * @param result - массив результата (2 элемента),
     * @param x1 - минимум первого диапазона,
     * @param y1 - максимум первого диапазона,
     * @param x2 - минимум второго диапазона,
     * @param y2 - максимум второго диапазона,
     * @return - null - возвращается, если пересечение отсутствует, в обратном случае возвращается result
     */
    public static long[] intersectionAnd(long[] result, long x1, long y1, long x2, long y2) {
        assert result != null && result.length == 2;

        // Zero stands for an unbounded end. Example: [0,10] and [5,0] give [5,10].
        long c1 = x1 == 0 ? x2 : (x2 == 0 ? x1 : (x1 >= x2 ? x1 : x2));
        long c2 = y1 == 0 ? y2 : (y2 == 0 ? y1 : (y1 <= y2 ? y1 : y2));

        if (c1 != 0 && c2 != 0 && c1 > c2) {
            return null;
        }
        result[0] = c1;
        result[1] = c2;
        return result;
    }

    /**
     * Пересечение двух диапазонов
     * 
     * @param result
     * @param x1 - минимум первого диапазона,
     * @param y1 - максимум первого диапазона,
     * @param x2 - минимум второго диапазона,
     * @param y2 - максимум второго диапазона,
     * @return - null - возвращается, если пересечение отсутствует, в обратном случае возвращается result
     */
    public static <C> C[] intersectionAnd(C[] result, Comparator<C> comp, C x1, C y1, C x2, C y2) {
        assert result != null && result.length == 2;

        // Unlike the Comparable version, this checks overlap before computing the bounds.
        if ((x1 == null || y2 == null || comp.compare(x1, y2) <= 0)
                && (x2 == null || y1 == null || comp.compare(x2, y1) <= 0)) {
            result[0] = max(comp, x1, x2);
            result[1] = min(comp, y1, y2);
            return result;
        }
        return null;
    }

    /**
     * Включается ли диапазон [<code>checking1</code>, <code>checking2</code>] в заданный [<code>rangeStart</code>, <code>rangeEnd</code>]
     * 
     * @param checking1 диапазон
     * @param checking2 диапазон
     * @param rangeStart диапазон
     * @param rangeEnd диапазон
     * @return
     */
    public static <C extends Comparable<C>> boolean inRange(C checking1, C checking2, C rangeStart, C rangeEnd) {
        // A null range end is unbounded; a null checked end passes only when that range end is
        // also null.
        if ((rangeStart == null || (checking1 != null && rangeStart.compareTo(checking1) <= 0)) && (rangeEnd == null || (checking2 != null && rangeEnd.compareTo(checking2) >= 0))) {
            return true;
        }
        return false;
    }

    /**
     * Включается ли диапазон [<code>checking1</code>, <code>checking2</code>] в заданный [<code>rangeStart</code>, <code>rangeEnd</code>] с использованием
     * некоторого {@link Comparator}, определенного во внешнем коде
     * 
     * @param comparator
     * @param checking1
     * @param checking2
     * @param rangeStart
     * @param rangeEnd
     * @return
     */
    public static <C> boolean inRange(Comparator<C> comparator, C checking1, C checking2, C rangeStart, C rangeEnd) {
        if ((rangeStart == null || (checking1 != null && comparator.compare(rangeStart, checking1) <= 0)) && (rangeEnd == null || (checking2 != null && comparator.compare(rangeEnd, checking2) >= 0))) {
            return true;
        }
        return false;
    }

    public static boolean inRange(long checking1, long checking2, long rangeStart, long rangeEnd) {
        // Same rule as the Comparable version with 0 as unbounded.
        if ((rangeStart == 0 || (checking1 != 0 && rangeStart <= checking1)) && (rangeEnd == 0 || (checking2 != 0 && rangeEnd >= checking2))) {
            return true;
        }
        return false;

    }

    /**
     * Пересечение двух диапазонов [<code>checking1</code>, <code>checking2</code>] и [<code>rangeStart,</code> <code>rangeEnd</code>]. Предполагается, что
     * checking1 <= checking2 (но можно и пренебречь) и rangeStart <= rangeEnd.
     * 
     * @param checking1
     * @param checking2
     * @param rangeStart
     * @param rangeEnd
     * @return
     */
    public static <C extends Comparable<C>> boolean intersects(C checking1, C checking2, C rangeStart, C rangeEnd) {
        // Ends are inclusive: [1,5] and [5,9] intersect.
        if ((rangeStart == null || checking2 == null || rangeStart.compareTo(checking2) <= 0) && (rangeEnd == null || checking1 == null || rangeEnd.compareTo(checking1) >= 0)) {
            return true;
        }
        return false;
    }

    /**
     * Пересечение двух диапазонов [<code>x1</code>, <code>y1</code>] и [<code>x2</code>, <code>y2</code>]. Предполагается, что x1 <= y1 (но можно и пренебречь) и x2 <= y2
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public static boolean intersects(long x1, long y1, long x2, long y2) {
        // Zero ends are open, so [0,0] intersects everything.
        if ((x2 == 0 || y1 == 0 || x2 <= y1) && (y2 == 0 || x1 == 0 || y2 >= x1)) {
            return true;
        }
        return false;
    }

    public static <C> boolean intersects(Comparator<C> comparator, C checking1, C checking2, C rangeStart, C rangeEnd) {
        if ((rangeStart == null || checking2 == null || comparator.compare(rangeStart, checking2) <= 0) && (rangeEnd == null || checking1 == null || comparator.compare(rangeEnd, checking1) >= 0)) {
            return true;
        }
        return false;
    }
}
