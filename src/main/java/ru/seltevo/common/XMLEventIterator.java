/*
 * Walks a StAX event stream and yields, one at a time, the start elements whose chain of enclosing
 * tags matches a slash-separated path, where "*" matches any tag. Iteration stays within the
 * content of the element the reader is inside when it starts. hasNext does all the reading, so
 * next only returns the element that hasNext found.
 */
package ru.seltevo.common;

import java.util.Iterator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Итератор прохода в STAX потоке по XML документу по заданному пути.
 *
 * Возвращает события начала элементов, соответствующих пути <code>path</code>.
 * Элементы пути разделяются слэшем, "*" соответствует любому тэгу.
 */
class XMLEventIterator implements Iterator<XMLEvent>, Iterable<XMLEvent> {

    protected final String[] path; // шаблон последовательного появления тэгов
    protected final XMLUtils.BGXMLEventReader reader;

    /**
     * Counts the path segments matched so far. Values at or above path.length count levels opened
     * inside a matched element. iterator() resets it to 0.
     */
    protected int pathDepth = 1; // текущая (очередная) позиция в <code>path</code>
    protected int currentDepth = -1; // текущая глубина тэгов в итерируемом документе
    protected int currentGlobalDepth = -1;

    protected XMLEvent event = null;

    public XMLEventIterator(XMLUtils.BGXMLEventReader reader, String path) {
        this.reader = reader;
        this.path = XMLUtils.slashPattern.split(path);
    }

    @Override
    public Iterator<XMLEvent> iterator() {
        pathDepth = 0;
        currentDepth = -1;
        currentGlobalDepth = reader.getCurrentDepth();
        return this;
    }

    private final boolean isInPath(int currentDepth) {
        if (!path[currentDepth].equals(event.asStartElement().getName().getLocalPart())
                && !"*".equals(path[currentDepth]))
            return false;
        return true;
    }

    private final boolean isInPathEndElement(int currentDepth) {
        if (!path[currentDepth].equals(event.asEndElement().getName().getLocalPart())
                && !"*".equals(path[currentDepth]))
            return false;
        return true;
    }

    @Override
    public boolean hasNext() {
        try {
            event = reader.peek();

            while(!event.isEndDocument()) {
                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT :
                        currentDepth++;
                        // A level matches only when the open depth equals the number of matched
                        // segments, so each segment must be a direct child of the previous one.
                        // Inside a match every start just pushes pathDepth past the length, so
                        // descendants of a match are never reported.
                        if (pathDepth >= path.length || currentDepth == pathDepth && isInPath(currentDepth))
                            pathDepth++;
                        if (pathDepth == path.length) {
                            currentGlobalDepth = reader.getCurrentDepth();
                            // The matched start is consumed, so the next hasNext call continues
                            // after it. Calling hasNext twice without next skips that match.
                            reader.next();
                            return true;
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT :
                        if (pathDepth >= path.length || currentDepth == pathDepth - 1 && isInPathEndElement(currentDepth))
                            pathDepth--;
                        // Going below -1 means this end tag closes the element the iteration began
                        // in. For example, with the reader just after <list>, the </list> tag ends
                        // the iteration.
                        if (currentDepth-- == -1) {
                            return false;
                        }
                        break;
                    case XMLStreamConstants.START_DOCUMENT :
                        // путь, начинающийся со слэша, отсчитывается от начала документа
                        if ("".equals(path[0]))
                            pathDepth++;
                        currentDepth++;
                        break;
                    default:
                        break;
                }
                reader.next();
                event = reader.peek();
            }
        } catch (XMLStreamException e) {
            // A stream error ends the iteration as if no more elements remained.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public XMLEvent next() {
        return event.asStartElement();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
