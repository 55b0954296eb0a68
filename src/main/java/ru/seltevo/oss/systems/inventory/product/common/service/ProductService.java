/*
 * Declares a JAX-WS web service contract over product specifications and products: reading,
 * listing, tree-building, updating, moving and deleting specifications, reading their activation
 * modes, reading and replacing their service links, and listing, reading, updating and deleting
 * products and their periods. Every operation reports failure through BGException. Specification
 * operations are addressed by specification id alone, while most product operations also take a
 * contract id.
 */
package ru.seltevo.oss.systems.inventory.product.common.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

@WebService
public interface ProductService {

    ProductSpec productSpecGet(
        @WebParam(name = "id") int id)
    throws BGException;

    /**
     * Возвращает спецификацию по идентификатору.
     */
    ProductSpec productSpecGetByIdentifier(
        @WebParam(name = "identifier") String identifier)
    throws BGException;

    /**
     * moduleId is a boxed Integer, unlike the int ids elsewhere, so a caller can pass null for it.
     * productSpecTree takes the same five filter parameters but returns a single ProductSpec
     * instead of a list.
     */
    List<ProductSpec> productSpecList(
        @WebParam(name = "moduleId") Integer moduleId,
        @WebParam(name = "dateFrom") Date dateFrom,
        @WebParam(name = "dateTo") Date dateTo,
        @WebParam(name = "title") String title,
        @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter
    )
    throws BGException;

    ProductSpec productSpecTree(
        @WebParam(name = "moduleId") Integer moduleId,
        @WebParam(name = "dateFrom") Date dateFrom,
        @WebParam(name = "dateTo") Date dateTo,
        @WebParam(name = "title") String title,
        @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter
    )
    throws BGException;

    /**
     * Returns an int, as productUpdate and productPeriodUpdate do, while the delete operations
     * return nothing.
     */
    int productSpecUpdate(
        @WebParam(name = "productSpec") ProductSpec productSpec)
    throws BGException;

    void productSpecDelete(
        @WebParam(name = "id") int id)
    throws BGException;

    List<ProductSpecActivationMode> productSpecActivationModeList(
        @WebParam(name = "productSpecId") int productSpecId,
        @WebParam(name = "date") Date date)
    throws BGException;

    /**
     * Takes several specification ids with one parentId, and the ids arrive as a Set, so a
     * repeated id counts once.
     */
    void productSpecMove(
        @WebParam(name = "parentId") int parentId,
        @WebParam(name = "ids") Set<Integer> ids
    )
    throws BGException;

    List<ProductSpecServiceLink> serviceLinkList(
        @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "date") Date date)
        throws BGException;

    /**
     * Takes the whole link list for one specification in a single call, while serviceLinkList
     * reads the links for a given date.
     */
    void serviceLinkUpdate(
        @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "linkList") List<ProductSpecServiceLink> linkList)
        throws BGException;

    /**
     * kernel, nonActive and the three ids are primitives, so they always carry a value; only the
     * four Date bounds can be left null by a caller.
     */
    List<Product> productList(
        @WebParam(name = "moduleId") int moduleId,
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "accountId") int accountId,
        @WebParam(name = "kernel") boolean kernel,
        @WebParam(name = "timeFrom") Date timeFrom,
        @WebParam(name = "timeTo") Date timeTo,
        @WebParam(name = "intersectTimeFrom") Date intersectTimeFrom,
        @WebParam(name = "intersectTimeTo") Date intersectTimeTo,
        @WebParam(name = "nonActive") boolean nonActive)
    throws BGException;

    int productUpdate(
        @WebParam(name = "product") Product product)
    throws BGException;

    /**
     * Products are addressed by contractId together with productId here, as they are in
     * productDelete and productPeriodList.
     */
    Product productGet(
        @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId)
        throws BGException;

    void productDelete(
        @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId)
        throws BGException;

    int productPeriodUpdate(
        @WebParam(name = "contractId") int contractId, @WebParam(name = "productPeriod") ProductPeriod productPeriod)
        throws BGException;

    List<ProductPeriod> productPeriodList(
        @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId)
        throws BGException;
}
