/*
 * Merges two lists of different element types into one sequence ordered by a comparable key that a
 * subclass extracts from each type. sort orders both lists in place by that key. hasNext and
 * getNext then walk them with one index per list, each time returning the head whose key comes
 * first. The indexes are never reset, so an instance gives a single pass.
 */
package ru.seltevo.common.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class Sorter<O, T, V extends Comparable<V>> {

    private List<O> listOne;
    private List<T> listTwo;
    private boolean ascending;
    private int indexOne = 0;
    private int indexTwo = 0;

    public Sorter(List<O> listOne, List<T> listTwo, boolean ascending) {
        this.listOne = listOne;
        this.listTwo = listTwo;
        this.ascending = ascending;
    }

    public abstract V getFirstValue(O value);

    public abstract V getSecondValue(T value);

    /**
     * Sorts both lists in place, in the configured order. Call it before iterating, since getNext assumes
     * both lists are in order.
     */
    public void sort() {
        Collections.sort(listOne, new Comparator<O>() {

            @Override
            public int compare(O o1, O o2) {
                return ascending ? getFirstValue(o1).compareTo(getFirstValue(o2))
                        : getFirstValue(o2).compareTo(getFirstValue(o1));
            }

        });

        Collections.sort(listTwo, new Comparator<T>() {

            @Override
            public int compare(T o1, T o2) {
                return ascending ? getSecondValue(o1).compareTo(getSecondValue(o2))
                        : getSecondValue(o2).compareTo(getSecondValue(o1));
            }

        });
    }

    public boolean hasNext() {
        if (indexOne >= listOne.size() && indexTwo >= listTwo.size()) {
            return false;
        }
        return true;
    }

    /**
     * Once one list is exhausted, the other list's heads are returned in turn; with both exhausted
     * it returns null, so check hasNext first.
     */
    public Object getNext() {

        O one = (indexOne < listOne.size()) ? listOne.get(indexOne) : null;
        T two = (indexTwo < listTwo.size()) ? listTwo.get(indexTwo) : null;
        int compare;

        if (one == null) {
            indexTwo++;
            return two;
        } else if (two == null) {
            indexOne++;
            return one;
        }

        // Ascending returns the smaller key and descending the larger: ascending with keys 3 and 5
        // returns the listOne element, and descending with keys 5 and 3 also returns it.
        if ((compare = getFirstValue(one).compareTo(getSecondValue(two))) > 0) {
            Object result = null;
            if (ascending) {
                result = two;
                indexTwo++;
            } else {
                result = one;
                indexOne++;
            }
            return result;
        } else if (compare < 0) {
            Object result = null;
            if (!ascending) {
                result = two;
                indexTwo++;
            } else {
                result = one;
                indexOne++;
            }
            return result;
        } else {
            // On equal keys the listOne element comes out first, so ties keep listOne ahead.
            indexOne++;
            return one;
        }

    }

}
