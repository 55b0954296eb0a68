package seltevo.billing.server.admin.resource.bean;

/**
 * Category of IP address resources (ip_resource_category_&lt;mid&gt;).
 */
public class IPResourceCategory
	extends ResourceCategory<IPResourceCategory>
{
}
