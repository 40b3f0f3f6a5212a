package database;

import androidx.room.h_2;

import java.util.concurrent.atomic.AtomicBoolean;

import db.sqlite.SqliteStatement;

/**
 * An SQLite pre-compiled statement that can be shared by multiple threads.
 */
public abstract class SharedStatement {
	private final h_2 database;
	private volatile SqliteStatement statement;
	private final AtomicBoolean inUse = new AtomicBoolean(false);

	/**
	 * Defines a statement created by the database with the provided SQL query.
	 * @param database the database to create the statement with.
	 */
	public SharedStatement(h_2 database) {
		this.database = database;
	}

	/**
	 * Compiles a new statement on every call from the subclass's query text.
	 */
	private SqliteStatement createNewStatement() {
		String query = createQuery();
		SqliteStatement stmt = database.d(query);
		return stmt;
	}

	/**
	 * Acquires a single usable statement for the current thread.
	 * @return a statement for the current thread.
	 */
	public SqliteStatement acquire() {
		assertNotMainThread();
		// Only the caller that flips inUse from false to true gets the cached statement;
		// concurrent callers get a freshly compiled one.
		return getStatement(inUse.compareAndSet(false, true));
	}

	private SqliteStatement getStatement(boolean canUseCached) {
		if (canUseCached) {
			if (statement == null) {
				statement = createNewStatement();
			}
			return statement;
		} else {
			// the cached statement is in use, so a fresh one is compiled
			return createNewStatement();
		}
	}

	/**
	 * Releases the acquired statement.
	 * @param statement statement to release.
	 */
	public void release(SqliteStatement statement) {
		// Only releasing the cached statement clears inUse; releasing a fresh statement from a
		// busy acquire leaves the flag unchanged.
		if (statement == this.statement) {
			inUse.set(false);
		}
	}

	protected void assertNotMainThread() {
		database.a();
	}

	/**
	 * @return The SQL query for a statement.
	 */
	protected abstract String createQuery();
}
