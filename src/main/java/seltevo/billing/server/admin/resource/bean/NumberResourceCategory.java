package seltevo.billing.server.admin.resource.bean;

/**
 * Category of phone number resources (number_resource_category_&lt;mid&gt;).
 */
public class NumberResourceCategory
	extends ResourceCategory<NumberResourceCategory>
{
}
