/*
 * Inserts one entity per write through a shared compiled statement; subclasses fill in the
 * bindings.
 */
package database;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityWriter<T> extends SharedStatement {

	public EntityWriter(RoomDatabase database) {
		super(database);
	}

	public final void write(T entity) {
		final SupportSQLiteStatement statement = acquire();
		try {
			bind(statement, entity);
			statement.executeInsert();
		} finally {
			// Runs even when bind or executeInsert throws, so the cached statement is freed.
			release(statement);
		}
	}

	protected abstract void bind(SupportSQLiteStatement statement, T entity);
}
