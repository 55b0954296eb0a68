package ru.seltevo.common.worker;

/**
 * Work that is completed when the transaction commits.
 */
public interface Commitable
{
	/**
	 * Run when the transaction commits; may throw any exception.
	 */
	public void commit()
		throws Exception;
}
