package database;

import androidx.room.h_2;

import db.sqlite.SqliteStatement;

public abstract class EntityWriter<T> extends SharedStatement {

	public EntityWriter(h_2 database) {
		super(database);
	}

	/**
	 * The statement is released even when binding or execution throws, so the cached statement is
	 * freed again.
	 */
	public final void write(T entity) {
		final SqliteStatement statement = acquire();
		try {
			bind(statement, entity);
			statement.simpleQueryForLong();
		} finally {
			release(statement);
		}
	}

	protected abstract void bind(SqliteStatement statement, T entity);
}
