package database;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An SQLite pre-compiled statement that can be shared by multiple threads.
 */
public abstract class SharedStatement {
	private final RoomDatabase database;
	private volatile SupportSQLiteStatement statement;
	private final AtomicBoolean inUse = new AtomicBoolean(false);

	/**
	 * Defines a statement created by the database with the provided SQL query.
	 * @param database the database to create the statement with.
	 */
	public SharedStatement(RoomDatabase database) {
		this.database = database;
	}

	/**
	 * Compiles a new statement on every call from the subclass's query text.
	 */
	private SupportSQLiteStatement createNewStatement() {
		String query = createQuery();
		SupportSQLiteStatement stmt = database.compileStatement(query);
		return stmt;
	}

	/**
	 * Acquires a single usable statement for the current thread.
	 * @return a statement for the current thread.
	 */
	public SupportSQLiteStatement acquire() {
		assertNotMainThread();
		// Only the caller that flips inUse from false to true gets the cached statement;
		// concurrent callers get a freshly compiled one.
		return getStatement(inUse.compareAndSet(false, true));
	}

	private SupportSQLiteStatement getStatement(boolean canUseCached) {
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
	public void release(SupportSQLiteStatement statement) {
		// Only releasing the cached statement clears inUse; releasing a fresh statement from a
		// busy acquire leaves the flag unchanged.
		if (statement == this.statement) {
			inUse.set(false);
		}
	}

	protected void assertNotMainThread() {
		database.assertNotMainThread();
	}

	/**
	 * @return The SQL query for a statement.
	 */
	protected abstract String createQuery();
}
