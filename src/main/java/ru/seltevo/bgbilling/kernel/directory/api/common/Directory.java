/*
 * Backend operations a directory offers: fetch one item by id or title, fetch all items, save one
 * item, and delete by id.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

public interface Directory<K extends Id> {

    K get(int id) throws BGException;

    K get(String title) throws BGException;

    List<K> list() throws BGException;

    void update(K k) throws BGException;

    int delete(int id) throws BGException;
}
