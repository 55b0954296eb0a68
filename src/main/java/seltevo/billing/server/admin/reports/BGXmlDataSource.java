/*
 * Feeds JasperReports rows from a DOM tree. moveFirst selects the row nodes, either by XPath from
 * the context node or as its direct children when no expression is given. next steps a cursor
 * through them, and getFieldValue reads each report field from the current row. Each field becomes
 * one cached Field object that either reads an attribute of the last element row or evaluates an
 * XPath against the current node, then converts the text to the field's value class. The
 * constructors call moveFirst, so the row list exists before the first next; select and
 * selectObject run separate XPath queries on the context node or the current row.
 */
package seltevo.billing.server.admin.reports;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;

/**
 * Реализация {@link JRRewindableDataSource} для XML файла.
 */
public final class BGXmlDataSource implements JRRewindableDataSource {
	/**
	 * Base of the per-field readers: getValue(Element) finds the raw text, and each anonymous
	 * subclass made in newField converts that text through getValue(String).
	 */
	private abstract class Field {
		/**
		 * Attribute name for plain fields; XPath expression for ExpressionField.
		 */
		protected final String expression;
		protected Field(String expression) {
			this.expression = expression;
		}
		/**
		 * currentElement is kept from the last element row, so a non-element row still reads the
		 * attributes of the previous element; before the first element every attribute reads as "".
		 */
		public Object getValue(Element currentElement) throws JRException {
			return getValue(currentElement != null ? currentElement.getAttribute(expression) : "");
		}
		public abstract Object getValue(String text) throws JRException;
	}
	/**
	 * Reader for fields whose description holds an XPath; it ignores the element passed in and
	 * evaluates against currentNode, so non-element rows such as text nodes are queried too.
	 */
	private abstract class ExpressionField extends Field {
		protected ExpressionField(String expression) {
			super(expression);
		}
		public Object getValue(Element currentElement) throws JRException {
			Node node = null;
	        try {
	            // Evaluated relative to the current row node; when nothing matches, the converter
	            // receives "" rather than null.
	            node = xpathAPI.selectSingleNode(currentNode, expression);
	        } catch (TransformerException e) {
	            throw new JRException("XPath selection failed. Expression: " + expression, e);
	        }        
	        if (node != null)
	            return getValue(getText(node));
	        else
	            return getValue("");
		}
	}
	
	/**
	 * Keyed by report field name and filled on the first read of each field. The description and
	 * value class of the first JRField seen under a name decide how that name is read for the rest
	 * of this object's life, including after moveFirst.
	 */
	private Map<String, Field> fieldMap = new HashMap<String, Field>();
	
	/**
	 * Day.month.four-digit-year pattern, shared by every Date and Calendar field and by convert.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private Node contextNode;
    private String selectExpression;
    /**
     * Row set of the current pass; lastNode is its last index, or -1 after a failed XPath so that
     * next returns false at once.
     */
    private NodeList nodeList;
    private int lastNode;
    private Node currentNode;
	private Element currentElement;
    /**
     * -1 means the cursor is before the first row.
     */
    private int currentNodeIndex = -1;

    /**
     * One cached XPath API instance serves every query this object makes.
     */
    private CachedXPathAPI xpathAPI = new CachedXPathAPI();
	
	public BGXmlDataSource(Node contextNode) throws JRException {
        this(contextNode, (String) null, (JasperReport)null);
	}

	public BGXmlDataSource(Node contextNode, String selectExpression) throws JRException {
        this(contextNode, selectExpression, (JasperReport)null);
    }

    public BGXmlDataSource(Node contextNode, String selectExpression, JasperReport report) throws JRException {
        this.contextNode = contextNode;
        this.selectExpression = selectExpression;
        moveFirst();
    }

    public BGXmlDataSource(Node contextNode, String selectExpression, JRField[] fields) throws JRException {
        this.contextNode = contextNode;
        this.selectExpression = selectExpression;
        moveFirst();
    }

    /**
     * Rejects a null context node before touching any state, then clears the cursor so that a
     * rewind replays the same rows from the start.
     */
    public void moveFirst() throws JRException {
        if (contextNode == null)
            throw new JRException("document cannot be not null");
        try {
            currentNode = null;
            currentElement = null;
            currentNodeIndex = -1;
            if (selectExpression != null) {
                nodeList = xpathAPI.selectNodeList(contextNode, selectExpression);
            } else {
                nodeList = contextNode.getChildNodes();
            }
            // E.g. three matched nodes give lastNode 2, and next yields indexes 0, 1 and 2 before
            // returning false.
            lastNode = nodeList.getLength() - 1;
        } catch (TransformerException e) {
            // Keeps next returning false if the caller catches the exception and goes on
            // iterating.
            lastNode = -1;
            throw new JRException("XPath selection failed. Expression: " + selectExpression, e);
        }        
    }
    
    public boolean next() throws JRException {
        if (currentNodeIndex >= lastNode)
            return false;
        currentNode = nodeList.item(++currentNodeIndex);
        // Only element rows replace currentElement, which attribute-based fields read.
        switch (currentNode.getNodeType()) {
        	case Node.ELEMENT_NODE: currentElement = (Element)currentNode;
        		break;
        }
        return true;
    }

    public Object getFieldValue(JRField jrField) throws JRException {
        // Null before the first next and after moveFirst, which clears currentNode.
        if (currentNode == null) return null;
        Field f = fieldMap.get(jrField.getName());
        if (f==null) {
        	fieldMap.put(jrField.getName(), f = newField(jrField));
        }
        return f.getValue(currentElement);
    }
    
    /**
     * Chooses the reader kind from the field description and the converter from the value class.
     * The class is compared by exact equality, so any class not listed, such as Short or Boolean,
     * falls to the ConvertUtils branch.
     */
    private Field newField(final JRField f) {
    	Field result;
		String desc = f.getDescription();
		Class<?> clazz = f.getValueClass();
    	// With an absent or empty description, the field name is used as an attribute name on the
    	// last element row.
    	if (desc==null || desc.length()==0) {
    		// описание ресурса отсутствует, данные из атрибута текущего узла - currentNode
        	String expression = f.getName();
        	if (clazz.equals(String.class))
				result = new Field(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return text;
    	        	}
    			};
            else if (clazz.equals(BigDecimal.class))
				result = new Field(expression) {
    	    		// Parses with zero as the fallback; the Float and Double readers below
    	    		// likewise pass 0 as their fallback.
    	    		public BigDecimal getValue(String text) throws JRException {
    	        		return Utils.parseBigDecimal(text,BigDecimal.ZERO);
    	        	}
    			};
            else if (clazz.equals(Integer.class))
				result = new Field(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return Utils.parseInt(text);
    	        	}
    			};
            else if (clazz.equals(Long.class))
				result = new Field(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return Utils.parseLong(text);
    	        	}
    			};
            else if (clazz.equals(Float.class))
				result = new Field(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return Utils.parseFloat(text, 0f);
    	        	}
    			};
            else if (clazz.equals(Double.class))
				result = new Field(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return Utils.parseDouble(text, 0.0);
    	        	}
    			};
            else if (clazz.equals(Date.class))
				result = new Field(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return TimeUtils.parseDate(text, dateFormat);
    	        	}
    			};
            else if (clazz.equals(Calendar.class))
				result = new Field(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return TimeUtils.parseCalendar(text, dateFormat);
    	        	}
    			};
            else
				result = new Field(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		// Catch-all: the trimmed text goes to commons-beanutils ConvertUtils for
    	        		// the exact value class.
    	        		return ConvertUtils.convert(text.trim(), clazz);
    	        	}
    			};
    	} else {
    		// description содержит XPath expression для данных поля
    		String expression = desc;
    		if (clazz.equals(String.class))
    			result = new ExpressionField(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return text;
    	        	}
    			};
    		else if (clazz.equals(BigDecimal.class))
    			result = new ExpressionField(expression) {
    	    		public BigDecimal getValue(String text) throws JRException {
    	        		return Utils.parseBigDecimal(text,BigDecimal.ZERO);
    	        	}
    			};
    		else if (clazz.equals(Integer.class))
    			result = new ExpressionField(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return Utils.parseInt(text);
    	        	}
    			};
    		else if (clazz.equals(Long.class))
    			result = new ExpressionField(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return Utils.parseLong(text);
    	        	}
    			};
    		else if (clazz.equals(Float.class))
    			result = new ExpressionField(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return Utils.parseFloat(text, 0f);
    	        	}
    			};
    		else if (clazz.equals(Double.class))
    			result = new ExpressionField(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return Utils.parseDouble(text, 0.0);
    	        	}
    			};
    		else if (clazz.equals(Date.class))
    			result = new ExpressionField(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return TimeUtils.parseDate(text, dateFormat);
    	        	}
    			};
    		else if (clazz.equals(Calendar.class))
    			result = new ExpressionField(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		return TimeUtils.parseCalendar(text, dateFormat);
    	        	}
    			};
    		else
    			result = new ExpressionField(expression) {
    	    		public Object getValue(String text) throws JRException {
    	        		// Only this catch-all guards against null: getText returns a node's own
    	        		// value when the matched node has no children, and for an element that DOM
    	        		// value is null.
    	        		return text == null ? null : ConvertUtils.convert(text.trim(), clazz);
    	        	}
    			};    		    		
    	}
    	return result;
    }
    
    /**
     * A childless node returns its own value, such as an attribute's text. Otherwise the direct
     * text and CDATA children are concatenated and entity references are expanded recursively,
     * while child elements are skipped, so <a>x<b>y</b>z</a> gives "xz".
     */
    public String getText(Node node) {
	    if (!node.hasChildNodes())
	        return node.getNodeValue();
	    StringBuilder result = new StringBuilder();
	    NodeList list = node.getChildNodes();
	    for (int i=0; i < list.getLength(); i++) {
	        Node subnode = list.item(i);
	        if (subnode.getNodeType() == Node.TEXT_NODE) {
	            String value = subnode.getNodeValue();
	            if (value != null)
	                result.append(value);
	        } else if (subnode.getNodeType() == Node.CDATA_SECTION_NODE) {
	            String value = subnode.getNodeValue();
	            if (value != null)
	                result.append(value);
	        } else if (subnode.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
	            String value = getText(subnode);
	            if (value != null)
	                result.append(value);
	        }
	    }
	    return result.toString();
    }
    
    /**
     * Returns the matched node's own value, or "" when nothing matches or the XPath fails (after
     * printing the trace). For a matched element the DOM node value is null, so callers may
     * receive null.
     */
    protected final String select(Node node, String expression) {
        Node result;
		try {
			result = xpathAPI.selectSingleNode(node, expression);
	        return result!=null ? result.getNodeValue() : "";
		} catch (TransformerException e) {
			e.printStackTrace();
		}
        return "";
    }
    
    /**
     * Evaluated relative to the context node, independent of the cursor.
     */
    public String select(String expression) {
	    return select(contextNode,expression);    	
    }
    /**
     * Evaluated relative to the current row, so the result follows next.
     */
    public String selectOnCurrent(String expression) {
    	return select(currentNode,expression);
    }
    
    public Object selectObject(String expression, Class<?> clazz) {
    	return convert(select(expression),clazz);
    }
    public Object selectObjectOnCurrent(String expression, Class<?> clazz) {
    	return convert(selectOnCurrent(expression),clazz);
    }
    /**
     * Maps text onto clazz with the same converters the fields use. String and Object return the
     * text unchanged, while Long, BigDecimal and every other class go through ConvertUtils on the
     * trimmed text.
     */
    protected final Object convert(String text, Class<?> clazz) {
        if (clazz == String.class || (clazz == java.lang.Object.class)) return text;
        if (clazz == Float.class) return Utils.parseFloat(text, 0f);
        else if (clazz == Double.class) return Utils.parseDouble(text, 0.0);
        else if (clazz == Date.class) return TimeUtils.parseDate(text, dateFormat);
        else if (clazz == Calendar.class) return TimeUtils.parseCalendar(text, dateFormat);
        else if (clazz == Integer.class) return Utils.parseInt(text);
        return ConvertUtils.convert(text.trim(), clazz);    	
    }
}
