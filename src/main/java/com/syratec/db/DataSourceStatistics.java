package com.syratec.db;

/**
 * Immutable snapshot of three pool counts. Values are stored as given, without checks, so they
 * need not add up. toString prints all three.
 */
public class DataSourceStatistics
{
	private final int poolActiveCount;
	private final int poolAvailableCount;
	private final int poolInUseCount;

	public DataSourceStatistics(int poolActiveCount, int poolAvailableCount, int poolInUseCount)
	{
		super();
		this.poolActiveCount = poolActiveCount;
		this.poolAvailableCount = poolAvailableCount;
		this.poolInUseCount = poolInUseCount;
	}

	/**
	 * Returns the number of active connections in the pool.
	 *
	 * @return the number of active connections in the pool
	 */
	public int getPoolActiveCount()
	{
		return poolActiveCount;
	}

	/**
	 * Returns the number of available connections in the pool.
	 *
	 * @return the number of available connections in the pool
	 */
	public int getPoolAvailableCount()
	{
		return poolAvailableCount;
	}

	/**
	 * Returns the number of connections in use in the pool.
	 *
	 * @return the number of connections in use in the pool
	 */
	public int getPoolInUseCount()
	{
		return poolInUseCount;
	}

	@Override
	public String toString()
	{
		return "DataSourceStatistics[poolActiveCount=" + poolActiveCount + ", poolAvailableCount=" + poolAvailableCount
			+ ", poolInUseCount=" + poolInUseCount + "]";
	}
}
