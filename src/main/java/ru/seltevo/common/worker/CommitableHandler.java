package ru.seltevo.common.worker;

/**
 * Collects Commitables to run on commit.
 */
public interface CommitableHandler
{
	/**
	 * Registers work to run when the transaction commits.
	 */
	public void addCommitable( Commitable commitable );
}
