/*
 * Describes a kind of entity: its modules, type, hidden flag, attribute descriptors and a macro
 * string that turns an entity's data into a display title. The macro is expanded in two separate
 * ways. The instance createEntityTitle formats a full Entity with a per-thread cached MacrosFormat
 * that understands only title and attr placeholders. The static createEntityTitle scans the macro
 * with a regular expression and also fills type, id and the typed attribute prefixes. Both return
 * the plain title when the macro is blank and put an empty string where a placeholder has no
 * value.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElementWrapper;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.util.MacrosFormat;
import ru.seltevo.oss.kernel.entity.common.event.EntitySpecModifiedEvent;

@DirectoryItem(eventClass = EntitySpecModifiedEvent.class)
public class EntitySpec extends IdTitle
{
    /**
     * Модули, к которым привязан тип сущности
     */
    private Set<Integer> moduleIds;

    /**
     * Идентификатор типа сущности
     */
    private int entitySpecTypeId;

    /**
     * Макрос для формирования названия сущности
     */
    private String entityTitleMacros;

    /**
     * Комментарий
     */
    private String comment;

    /**
     * Признак скрытости
     */
    private boolean hidden;

    /**
     * Набор атрибутов
     */
    private List<EntitySpecAttr> attributeList;

    /**
     * Возвращает идентификаторы модулей, к которым привязан тип сущности
     */
    public Set<Integer> getModuleIds()
    {
        return moduleIds;
    }

    /**
     * Устанавливает идентификаторы модулей, к которым привязан тип сущности
     */
    public void setModuleIds(Set<Integer> moduleIds)
    {
        this.moduleIds = moduleIds;
    }

    /**
     * Возвращает идентификатор типа сущности
     */
    public int getEntitySpecTypeId()
    {
        return entitySpecTypeId;
    }

    /**
     * Устанавливает идентификатор типа сущности
     */
    public void setEntitySpecTypeId(int entityTypeId)
    {
        this.entitySpecTypeId = entityTypeId;
    }

    /**
     * Возвращает макрос для формирования названия сущности
     * <ul>
     *   <li>${title} - название сущности</li>
     *   <li>${attr:id_атрибута} - значение атрибута</li>
     *   <li>${id} - идентификатор сущности</li>
     *   <li>${type} - тип сущности (т.е. title из EntitySpec)</li>
     *   <li>${text:id_атрибута}, ${date:id_атрибута}, ${list:id_атрибута}, ${address:id_атрибута} - значение атрибута</li>
     * </ul>
     */
    public String getEntityTitleMacros()
    {
        return entityTitleMacros;
    }

    /**
     * Устанавливает макрос для формирования названия или части названия в UI
     */
    public void setEntityTitleMacros(String entityTitleMakros)
    {
        this.entityTitleMacros = entityTitleMakros;
    }

    /**
     * Возвращает комментарий
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Устанавливает комментарий
     */
    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Возвращает признак скрытости
     */
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * Устанавливает признак скрытости
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Возвращает набор атрибутов
     */
    @XmlElementWrapper
    public List<EntitySpecAttr> getAttributeList()
    {
        return attributeList;
    }

    /**
     * Устанавливает набор атрибутов
     */
    public void setAttributeList(List<EntitySpecAttr> attributes)
    {
        this.attributeList = attributes;
    }

    /**
     * Matches ${name}, where name is letters, digits, underscores and colons, and captures the
     * inner name: "${attr:5}" captures "attr:5". "${ title }" contains spaces, so it is not
     * matched and stays as literal text.
     */
    private static Pattern macrosPattern = Pattern.compile("\\$\\{([\\w:]+)\\}");

    /**
     * Inner class, so each instance belongs to one EntitySpec; any placeholder other than title or
     * attr expands to an empty string.
     */
    class EntityMacrosFormat extends MacrosFormat
    {
        @Override
        protected Object invoke(String macros, Object[] args, Object[] globalArgs)
        {
            // format is called with the Entity as its only global argument, so globalArgs[0] is
            // that entity.
            Entity entity = (Entity)globalArgs[0];
            if ("title".equals(macros))
                return entity.getTitle();
            else if ("attr".equals(macros))
            {
                Map<Integer, EntityAttr> entityAttributes = entity.getEntityAttributes();
                if (entityAttributes != null)
                {
                    // The attribute id may arrive as an Integer or as any object whose text is
                    // parsed into an id; a missing map or a missing attribute gives an empty
                    // string.
                    Object id = args[0];
                    EntityAttr attr;
                    if (id instanceof Integer)
                        attr = entityAttributes.get(((Integer)id).intValue());
                    else
                        attr = entityAttributes.get(Utils.parseInt(id.toString()));
                    if (attr != null)
                        return attr.toString();
                }
            }
            return "";
        }
    }

    /**
     * Holds one formatter per thread, so an instance is never shared between threads. The soft
     * reference lets the collector drop it under memory pressure, after which getMacrosFormat
     * builds a new one.
     */
    private final transient ThreadLocal<SoftReference<EntityMacrosFormat>> macrosFormat = new ThreadLocal<SoftReference<EntityMacrosFormat>>();

    private MacrosFormat getMacrosFormat()
    {
        SoftReference<EntityMacrosFormat> ref = macrosFormat.get();
        if (ref != null)
        {
            EntityMacrosFormat result = ref.get();
            if (result != null)
                return result;
        }
        EntityMacrosFormat result = new EntityMacrosFormat();
        // The macro text is read only when the formatter is built, so a thread with a cached
        // formatter keeps using the macro it saw then until the reference is cleared.
        result.setPattern(entityTitleMacros);
        macrosFormat.set(new SoftReference<EntityMacrosFormat>(result));
        return result;
    }

    /**
     * A blank macro returns the entity's own title unchanged; otherwise the entity is formatted
     * into a buffer that starts with room for 20 characters.
     */
    public String createEntityTitle(Entity entity)
    {
        if (Utils.isBlankString(entityTitleMacros))
            return entity.getTitle();
        MacrosFormat macrosFormat = getMacrosFormat();
        return macrosFormat.format(new StringBuffer(20), entity).toString();
    }

    /**
     * Создает название сущности используя его описатель.
     * @param entityId идентификатор сущности
     * @param title название сущности
     * @param spec описатель сущности
     * @param attributes атрибуты сущности
     * @return название сущности
     */
    public static String createEntityTitle(int entityId, String title, EntitySpec spec, Map<Integer, EntityAttr> attributes)
    {
        // Placeholders are expanded left to right. With spec title "Router", entityId 42 and
        // attribute 5 printing "X", the macro "${type} #${id}: ${attr:5}" yields "Router #42: X".
        // Because the map is queried directly, it must be non-null whenever the macro holds an
        // attribute placeholder.
        final String macros = spec.getEntityTitleMacros();
        if (Utils.isBlankString(macros))
            return title;
        Matcher m = macrosPattern.matcher(macros);
        StringBuffer result = new StringBuffer();
        // end marks where the previous match stopped, so the text between matches and the tail
        // after the last match are copied unchanged.
        int end = 0;
        while (m.find())
        {
            int start = m.start();
            result.append(macros.substring(end, start));
            result.append(processTitleMacros(m.group(1), entityId, title, spec, attributes));
            end = m.end();
        }
        result.append(macros.substring(end, macros.length()));
        return result.toString();
    }

    /**
     * Takes the number after a colon, or failing that after an underscore. It returns 0 when
     * neither separator has text after it or that text is not a number: "attr:12" gives 12, while
     * "attr:" and "attr:x" give 0.
     */
    private static int getMacrosParamId(String str)
    {
        int pos = str.indexOf(':');
        if (pos > 0 && pos < str.length() - 1)
            return Utils.parseInt(str.substring(pos + 1), 0);
        else {
            pos = str.indexOf('_');
            if (pos > 0 && pos < str.length() - 1)
                return Utils.parseInt(str.substring(pos + 1), 0);
        }
        return 0;
    }

    /**
     * type, id and title are filled directly. The prefixes attr, address, date, text and list all
     * look the attribute up by number and print it with toString, so the prefix does not change
     * the output. Anything else gives an empty string.
     */
    private static String processTitleMacros(String macros, int entityId, String title, EntitySpec spec, Map<Integer, EntityAttr> attributes)
    {
        if (macros.equals("type"))
            return spec.getTitle();
        else if (macros.equals("id"))
            return String.valueOf(entityId);
        else if (macros.equals("title"))
            return title;
        else if (macros.startsWith("attr:") || macros.startsWith("address:") || macros.startsWith("date:") || macros.startsWith("text:") || macros.startsWith("list:"))
        {
            EntityAttr attr = attributes.get(getMacrosParamId(macros));
            if (attr != null)
                return attr.toString();
        }
        return "";
    }
}
