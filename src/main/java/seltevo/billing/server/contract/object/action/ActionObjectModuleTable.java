/*
 * Lists, for one contract object, what each module linked to the object's type holds for it. The
 * object's type gives a list of module ids. Each id is looked up in ModuleCache and described in a
 * modules element. When the module has an application module bean, it is asked for its entities
 * for this object, and each entity becomes a row under table/data.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

public class ActionObjectModuleTable extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int objectId = getIntParameter("object_id", -1);
        if (objectId <= 0) {
            throw new BGIllegalArgumentException();
        }

        // The table and data elements are created before any lookup, so the response holds an
        // empty table when the object, its type or any entities are missing.
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        ObjectManager objectManager = new ObjectManager(con);
        ObjectTypeManager typeManager = new ObjectTypeManager(con);

        ContractObject object = objectManager.getObject(objectId);

        if (object != null) {
            ObjectType type = typeManager.getType(object.getTypeId());
            if (type != null) {
                // modules is attached to the root as a sibling of table, not inside it.
                Element modules = createElement(rootNode, "modules");

                for (Integer mid : type.getModuleList()) {
                    BGModule module = ModuleCache.getInstance().getModule(mid);
                    // Module ids that the cache does not know are skipped, so such an id produces
                    // neither a module element nor rows.
                    if (module == null) {
                        continue;
                    }

                    Element moduleEl = createElement(modules, "module");

                    moduleEl.setAttribute("id", String.valueOf(mid));
                    moduleEl.setAttribute("name", module.getName());
                    moduleEl.setAttribute("pack_client", module.getInstalledModule().getPackageClient());
                    moduleEl.setAttribute("title", module.getTitle());

                    ApplicationModule moduleBean = ModuleCache.getInstance().getApplicationModule(module.getName());
                    if (moduleBean != null) {
                        List<ModuleEntity> entityList = moduleBean.getObjectEntities(con, module.getId(), objectId);
                        // A null entity list skips only this module's rows; its module element,
                        // already written, stays in the output.
                        if (entityList == null) {
                            continue;
                        }
                        for (ModuleEntity entity : entityList) {
                            Element row = createElement(data, "row");
                            // Rows carry the module title, not its id, so rows from different
                            // modules are told apart by title.
                            row.setAttribute("module", module.getTitle());

                            row.setAttribute("data", entity.getName()+": "+entity.getData());
                            row.setAttribute("period", entity.getPeriod());
                            row.setAttribute("comment", entity.getComment());
                        }
                    }
                }
            }
        }
    }
}
