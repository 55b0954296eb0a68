/*
 * Carries one page of search results: the items, the page and period they belong to, and extra
 * string attributes kept as an array of key-value pairs. The getters marked @XmlElement expose
 * these fields to JAXB. Attributes are found by a linear scan over the pairs.
 */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SearchResult<L> {
    private Page page = new Page();
    private Period period = new Period();
    private List<L> list = new ArrayList<>();
    private String[][] attrs = new String[0][0];
    
    public SearchResult() {
    }

    @XmlElement
    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    @XmlElement
    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public void setList(List<L> list) {
        this.list = list;
    }

    @XmlElement
    public List<L> getList() {
        return list;
    }

    /**
     * A null key or value is ignored. An existing key has its value replaced in place. A new key
     * copies the pairs into an array one longer and appends {key, value}, so keys stay unique and
     * in insertion order.
     */
    public void setAttribute(String key, String value) {
        if (key==null||value==null)
            return;
        
        boolean found = false;
        
        for (String[] attr: attrs) {
            if (attr[0].equals(key)) {
                attr[1] = value;
                found = true;
                break;
            }  
        }
        
        if (!found) {
            int i =0;
            String[][] array = new String[attrs.length+1][];
            for (String[] attr: attrs) {
                array[i++] = attr;
            }
            array[i] = new String[] {key,value};
            attrs = array;
        }
        
    }
    
    /**
     * Returns the value of the first matching pair, or null for a null or absent key.
     */
    public String getAttribute(String key) {
        String value = null;
        if (key==null)
            return value;
        
        for (String[] attr: attrs) {
            if (attr[0].equals(key)) {
                value = attr[1];
                break;
            }   
        }
        
        return value;
    }

    /**
     * Replaces the whole pair array; each inner array is read as {key, value}.
     */
    public void setAttributes(String[][] attributes) {
        this.attrs = attributes;
    }
    
    @XmlElement
    public String[][] getAttributes() {
        return attrs;
    }

    
}
