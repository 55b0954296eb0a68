/*
 * Wraps one tariff module tree for a cache and records when it was created and when it was last
 * read, so a caller can drop the entry once it is stale. Each read through getTariffModuleTree
 * resets the idle timer, and isCoincide matches an entry by tree id and module id.
 */
package seltevo.billing.server.tariff;

/**
 *
 * Вспомогательный класс для хранения в кэше дерева модуля тарификации.
 *
 */
class CacheEntry
{
	/**
	 * Idle limit of 20 minutes in milliseconds: 20*60*1000 = 1,200,000.
	 */
	private static final long MAX_NO_USE_TIME = 20 * 60 * 1000;
	/**
	 * Total lifetime of 100 hours: 100*60*60*1000 = 360,000,000 ms, which still fits in int
	 * arithmetic before it is widened to long.
	 */
	private static final long MAX_LIVE_TIME = 100 * 60 * 60 * 1000;	

	private TariffModuleTree _tree;
	private long createTime;
	private long lastUse;
	
    public CacheEntry( TariffModuleTree tree )
    {
        _tree = tree;
        createTime = System.currentTimeMillis();
        lastUse = System.currentTimeMillis(); 
    }

    public boolean isCoincide( int treeId, int mid )
    {
        if( treeId == _tree.getTreeId() && mid == _tree.getMid() )
        {
            return true;
        }
        return false;
    }

    public TariffModuleTree getTariffModuleTree()
    {
    	lastUse = System.currentTimeMillis();
        return _tree;
    }

    public boolean isOld()
    {
    	long now = System.currentTimeMillis();
    	// Either limit is enough on its own, so an entry read a minute ago still counts as old
    	// after 100 hours.
    	if( ( now - lastUse > MAX_NO_USE_TIME ) || ( now - createTime > MAX_LIVE_TIME ) )
    	{
    		return true;	
    	}	
    	return false;
    }
}
