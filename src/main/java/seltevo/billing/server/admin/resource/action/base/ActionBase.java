/*
 * Shared helpers for resource admin actions: building an XML category tree, expanding a typed list
 * of numbers and number ranges into single numbers, and streaming JAXB-bound items as a table
 * response. addSubcategories walks a ResourceCategory tree depth-first, nesting one item element
 * per category inside its parent's element. parseNumberResources checks each token as it goes and
 * throws BGMessageException at the first bad one, so a caller gets either the whole list or
 * nothing. marshallAsTable writes straight to the response output stream and only prints errors,
 * so a failure can leave a partly written document.
 */
package seltevo.billing.server.admin.resource.action.base;

import seltevo.billing.server.admin.resource.bean.ResourceCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public abstract class ActionBase
    extends seltevo.billing.server.admin.action.base.ActionBase
{

    /**
     * Добавляет ветку категорий и все ее подветки.
     *
     * @param category родительская категория
     * @param parentTreeNode родительский узел веток
     */
    protected void addSubcategories(ResourceCategory<?> category, Element parentTreeNode)
    {
        // Each call creates one item element and recurses with it as the new parent, so the XML
        // nesting mirrors the category hierarchy; a null sub-category list ends that branch.
        Element categoryElement = createElement(parentTreeNode, "item");
        categoryElement.setAttribute("id", String.valueOf(category.getId()));
        categoryElement.setAttribute("title", category.getTitle());
        categoryElement.setAttribute("comment", category.getComment());

        List<?> subCategories = category.getSubCategories();
        if (subCategories != null) {
            for (int i = 0; i < subCategories.size(); i++)
                addSubcategories((ResourceCategory<?>) subCategories.get(i), categoryElement);
        }
    }

    protected List<String> parseNumberResources(String value)
        throws BGException
    {
        List<String> numberResources = new ArrayList<>();

        // Tokens are split on commas with any surrounding whitespace, and each token is either one
        // number or two numbers joined by a hyphen; for example "5, 100-102" yields 5, 100, 101
        // and 102.
        String[] args = value.split("\\s*\\,\\s*");
        for (String arg : args) {
            String[] numberSteps = arg.split("\\s*\\-\\s*");
            if (numberSteps.length == 1) {
                long numberResource = Utils.parseLong(numberSteps[0], -1);
                if (numberResource < 0)
                    throw new BGMessageException("Некорректный номер "+numberSteps[0]);

                // A single number is kept as typed, so leading zeros survive, while range members
                // below are rebuilt from longs and lose them.
                numberResources.add(numberSteps[0]);
            } else if (numberSteps.length == 2) {
                // Both ends must have the same number of characters, so "9-10" is rejected even
                // though it is in order, while "09-10" passes.
                if (numberSteps[0].length() != numberSteps[1].length())
                    throw new BGMessageException("Длина начального номера диапазона " + arg
                            + " не равна длине конечного номера");

                long start = Utils.parseLong(numberSteps[0], 0);
                long end = Utils.parseLong(numberSteps[1], 0);

                if (start == 0)
                    throw new BGMessageException("Некорректное начало диапазона: " + numberSteps[0]);

                if (end == 0)
                    throw new BGMessageException("Некорректное окончание диапазона: " + numberSteps[1]);

                if (start > end)
                    throw new BGMessageException("Начальный номер диапазона " + arg + " превышает конечный");

                // The limit applies to the difference, so up to 10001 numbers can come out; for
                // example "10000-20000" is allowed and expands to 10001 entries.
                if (end - start > 10000) {
                    throw new BGMessageException("Размер диапазона " + arg + " более 10000 номеров, проверьте границы");
                }

                for (long i = start; i <= end; i++) {
                    numberResources.add(String.valueOf(i));
                }
            } else {
                throw new BGMessageException("Некорректный диапазон " + arg);
            }
        }
        return numberResources;
    }

    public void marshallAsTable(Class<?> itemClass, Iterable<? extends Object> items)
    {
        try {
            JAXBContext context = JAXBContext.newInstance(itemClass);
            Marshaller marshaller = context.createMarshaller();
            // Fragment mode stops the marshaller from writing its own XML declaration for each
            // item, so all items end up inside the one document opened below.
            marshaller.setProperty("jaxb.fragment", true);

            //все элементы сериализуются по очереди с обрамлением их в xml блоки
            XMLOutputFactory outf = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = outf.createXMLStreamWriter(response.getOutputStream());
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("data");
            writer.writeStartElement("table");
            writer.writeStartElement("data");
            for( Object item: items) {
                marshaller.marshal(item, writer);
            }
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
        } catch (XMLStreamException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JAXBException ex) {
            ex.printStackTrace();
        }
    }
}
