/*
 * Renders values as readable text for debugging. dumpVar walks a value recursively and writes one
 * line per leaf. Maps, collections and arrays get a class-name header line and a closing bracket,
 * with their members one tab deeper. Map entries are folded into one key=value line, and DOM nodes
 * are written as indented XML. dumpObject instead lists a single object's declared fields by
 * reflection.
 */
package ru.seltevo.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class DebugUtils {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static void dumpVar(Object var) throws Exception {
        // The PrintWriter wraps System.out without autoflush, so output appears only because the
        // two-argument overload flushes it.
        dumpVar(var, new PrintWriter(System.out));
    }

    public static void dumpVar(Object var, Writer writer) throws Exception {
        dumpVar(var, writer, 0);
        writer.flush();
    }

    /**
     * level is the nesting depth and becomes that many leading tabs. Every other branch ends by
     * recursing with a String, which reaches the final branch, so only that branch writes. Null is
     * written as the text <null>.
     */
    private static void dumpVar(Object var, Writer writer, int level) throws Exception {
        if (var == null) {
            dumpVar("<null>", writer, level);

        } else if (var instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) var;
            dumpVar(map.getClass().getCanonicalName() + " (Map)[", writer, level);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                dumpVar(entry, writer, level + 1);
            }
            dumpVar("]", writer, level);

        } else if (var instanceof Collection) {
            Collection<?> col = (Collection<?>) var;
            dumpVar(col.getClass().getCanonicalName() + " (Collection)[", writer, level);
            for (Object val : col) {
                dumpVar(val, writer, level + 1);
            }
            dumpVar("]", writer, level);

        } else if (var instanceof Map.Entry) {
            Map.Entry<?,?> entry = (Map.Entry<?, ?>) var;
            // The value is rendered at the same level into a buffer and trimmed. For example, at
            // level 1 the value "abc" becomes a tab, "abc" and a separator, which trims to "abc",
            // so the line written is a tab followed by "key=abc".
            StringWriter innerWriter = new StringWriter();
            dumpVar(entry.getValue(), innerWriter, level);
            dumpVar(entry.getKey()+"="+innerWriter.toString().trim(), writer, level);

        } else if (var instanceof Node) {
            Node node = (Node) var;

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer;

            transformer = tf.newTransformer();
            // A Transformer built without a stylesheet copies the node unchanged, and INDENT only
            // adds line breaks and indentation.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter innerWriter = new StringWriter();

            transformer.transform(new DOMSource(node), new StreamResult(innerWriter));
            dumpVar(innerWriter.toString(), writer, level);

        } else if (var.getClass().isArray()) {
            dumpVar(var.getClass().getCanonicalName() + " (array)[", writer, level);
            for (int i = 0; i < Array.getLength(var); i++) {
                dumpVar(Array.get(var, i), writer, level + 1);
            }
            dumpVar("]", writer, level);
        } else {
            for (int i = 0; i < level; i++) {
                writer.append('\t');
            }
            writer.append(var.toString());
            writer.append(LINE_SEPARATOR);
        }
    }

    public static String dumpObject(Object obj) {
        StringBuilder sb = new StringBuilder();
        sb.append( obj.getClass().getName()).append( "@[");
        // getDeclaredFields covers only the object's own class, not inherited fields. A field
        // whose read throws shows the exception text instead of a value.
        for (Field f : obj.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            sb.append(f.getName()).append("=");
            try {
                sb.append( f.get(obj));
            } catch (Exception e) {
                sb.append( e);
            }
            sb.append(";");
        }
        sb.append("]@").append(Integer.toHexString(obj.hashCode()));
        return sb.toString();
    }

}
