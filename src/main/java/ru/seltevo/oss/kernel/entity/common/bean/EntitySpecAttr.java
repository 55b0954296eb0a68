package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.event.EntitySpecAttrModifiedEvent;

/**
 * Attribute specification held as a directory item. type holds one of the TYPE_ constants, and
 * EntityAttr subclasses report the matching constant from their own getType.
 */
@DirectoryItem(eventClass = EntitySpecAttrModifiedEvent.class)
public class EntitySpecAttr extends IdTitle
{
    /**
     * Текст
     */
    public final static int TYPE_TEXT = 1;

    /**
     * Число
     */
    public final static int TYPE_INT = 2;

    /**
     * Длинное число
     */
    public final static int TYPE_LONG = 3;

    /**
     * Список
     */
    public final static int TYPE_LIST = 4;

    /**
     * Дата/Время
     */
    public final static int TYPE_DATE = 5;

    /**
     * Период
     */
    public final static int TYPE_PERIOD = 6;

    /**
     * Дом
     */
    public final static int TYPE_HOUSE = 7;

    /**
     * Адрес
     */
    public final static int TYPE_ADDRESS = 8;

    /**
     * Ссылка (другая сущность)
     */
    public final static int TYPE_ENTITY_LINK = 10;

    /**
     * Лицевой счет
     */
    public final static int TYPE_CONTRACT_LINK = 11;

    /**
     * Тип атрибута
     */
    private int type;

    /**
     * Значения атрибута сохраняется в историю измений
     */
    private boolean history;

    /**
     * Комментарий
     */
    private String comment;

    /**
     * Возвращает тип атрибута
     */
    public int getType()
    {
        return type;
    }

    /**
     * Устанавливает тип атрибута
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Возвращает признак сохранения значений атрибута в историю изменений
     */
    public boolean isHistory()
    {
        return history;
    }

    /**
     * Устанавливает признак сохранения значений атрибута в историю изменений
     */
    public void setHistory(boolean history)
    {
        this.history = history;
    }

    /**
     * Возвращает комментарий к атрибуту
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Устанавливает комментарий к атрибуту
     */
    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Делает из коллекции описателей атрибутов сущности карту тип атрибута -> список.
     * @param entitySpecAttrList коллекция описателей атрибутов сущности
     * @return карта, в которой ключ - тип атрибута, а значение - список описателей
     */
    public static Map<Integer, List<EntitySpecAttr>> toTypeMap(List<EntitySpecAttr> entitySpecAttrList)
    {
        Map<Integer, List<EntitySpecAttr>> result = new HashMap<Integer, List<EntitySpecAttr>>();
        for (EntitySpecAttr sa : entitySpecAttrList)
        {
            List<EntitySpecAttr> list = result.get(sa.getType());
            if (list == null)
                result.put(sa.getType(), list = new ArrayList<EntitySpecAttr>());
            list.add(sa);
        }
        return result;
    }
}
