package database;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import db.sqlite.SqlQuery2;
import db.sqlite.SqliteProgram;

public class SqlQuery implements SqlQuery2, SqliteProgram {

	/**
	 * When the pool grows past 15 entries, release trims it back to 10 by dropping the largest
	 * capacities first.
	 */
	private final static int PRUNE_THRESHOLD = 15;
	private final static int PRUNE_TARGET = 10;

	// binding types stored per argument
	private final static int NULL = 1;
	private final static int LONG = 2;
	private final static int DOUBLE = 3;
	private final static int STRING = 4;
	private final static int BLOB = 5;

	/**
	 * Contains the SqlQuery objects that are not in use.
	 */
	static final TreeMap<Integer, SqlQuery> POOL = new TreeMap<>();
	/**
	 * Values for each bind argument. Element 0 of these arrays is NOT used; Its just there to make the code which uses
	 * these arrays cleaner.
	 */
	final long[] longValues;
	final double[] doubleValues;
	final String[] stringValues;
	final byte[][] blobValues;
	private final int[] bindingTypes;
	/**
	 * The capacity of this query object is equal to the number of placeholders ("?") in the query string.
	 */
	final int capacity;
	/**
	 * Number of arguments in the query.
	 */
	int argCount;
	/**
	 * The SQL query.
	 */
	private volatile String sql;

	/**
	 * This constructor is used by the static factory method {@link #acquire(String,int)}. It also creates arrays of
	 * size = capacity + 1 because of the 1-indexing nature of the bind arguments. The extra size accounts for the
	 * unused element at index 0 of these arrays.
	 * @param capacity The capacity of this object.
	 */
	private SqlQuery(int capacity) {
		this.capacity = capacity;
		// we create the arrays with length = capacity + 1 because of 1-indexing.
		bindingTypes = new int[capacity + 1];
		longValues = new long[capacity + 1];
		doubleValues = new double[capacity + 1];
		stringValues = new String[capacity + 1];
		blobValues = new byte[capacity + 1][];
	}

	/**
	 * Looks for a useable SqlQuery in the internal cache. If cannot find one, a new one is created and returned. The
	 * returned object must be released using {@link #release()} method when the work is done.
	 * @param sql      The SQL query.
	 * @param capacity The number of placeholder ("?") in the query string.
	 * @return A SqlQuery which holds the given SQL query.
	 */
	public static SqlQuery acquire(String sql, int capacity) {
		synchronized (POOL) {
			// Reuses the smallest pooled query whose capacity is at least the one asked for; a
			// larger one works because only argCount slots are bound.
			Map.Entry<Integer, SqlQuery> entry = POOL.ceilingEntry(capacity);
			if (entry != null) {
				POOL.remove(entry.getKey());
				SqlQuery query = entry.getValue();
				query.init(sql, capacity);
				return query;
			}
		}
		// Built outside the lock, so making a new object never blocks other threads using the
		// pool.
		SqlQuery sqlQuery = new SqlQuery(capacity);
		sqlQuery.init(sql, capacity);
		return sqlQuery;
	}

	/**
	 * Removes unused statements from the cache.
	 */
	private static void prune() {
		if (POOL.size() > PRUNE_THRESHOLD) {
			// With 16 pooled entries this removes 6, starting from the largest key, which leaves
			// 10.
			int toBeRemoved = POOL.size() - PRUNE_TARGET;
			final Iterator<Integer> iterator = POOL.descendingKeySet().iterator();
			while (toBeRemoved-- > 0) {
				iterator.next();
				iterator.remove();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bindLong(int index, long value) {
		bindingTypes[index] = LONG;
		longValues[index] = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bindBlob(int index, byte[] value) {
		bindingTypes[index] = BLOB;
		blobValues[index] = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bindTo(SqliteProgram sqliteProgram) {
		// Indices run from 1 to argCount, so slot 0 is never read. A slot that was never bound
		// holds type 0, matches no case and is skipped.
		for (int i = 1; i <= argCount; i++) {
			switch (bindingTypes[i]) {
				case NULL:
					sqliteProgram.bindNull(i);
					break;
				case LONG:
					sqliteProgram.bindLong(i, longValues[i]);
					break;
				case DOUBLE:
					sqliteProgram.bindDouble(i, doubleValues[i]);
					break;
				case STRING:
					sqliteProgram.bindString(i, stringValues[i]);
					break;
				case BLOB:
					sqliteProgram.bindBlob(i, blobValues[i]);
					break;
			}
		}
	}

	/**
	 * Does nothing; {@link #release()} returns this object to the pool instead.
	 */
	@Override
	public void close() {
	}

	/**
	 * numArgs must not exceed capacity, or bindTo reads past the end of the arrays.
	 */
	void init(String sql, int numArgs) {
		this.sql = sql;
		argCount = numArgs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bindString(int index, String value) {
		bindingTypes[index] = STRING;
		stringValues[index] = value;
	}

	/**
	 * Call this method if you want to release this object to the pool. Calling methods should assume that this object
	 * does not exist after this call is made.
	 */
	public void release() {
		// After this call acquire may hand the object to another thread, so the caller must not
		// bind to it or read it again.
		synchronized (POOL) {
			// Only one pooled object is kept per capacity; releasing a second query of the same
			// capacity replaces the first one in the pool.
			POOL.put(capacity, this);
			prune();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bindDouble(int index, double value) {
		bindingTypes[index] = DOUBLE;
		doubleValues[index] = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bindNull(int index) {
		// Only the type changes; any old value stays in its array, but bindTo ignores it.
		bindingTypes[index] = NULL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSql() {
		return sql;
	}
}
