/*
 * Declares the database calls the code relies on: Cursor-returning queries, one of them
 * cancellable, SQL execution with or without bind arguments, compiled statements, transaction
 * control, the path and attached databases. Being Closeable, instances are also closed.
 */
package db.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {
   Cursor rawQuery(SqlQuery2 query);

   void beginTransaction();

   boolean inTransaction();

   void execBindSql(String sql, Object[] bindArgs) throws SQLException;

   Cursor query(String sql);

   boolean isOpen();

   void endTransaction();

   String getPath();

   List<Pair<String, String>> getAttachedDbs();

   Cursor query(SqlQuery2 query, CancellationSignal cancellationSignal);

   void shutdown();

   void execSql(String sql) throws SQLException;

   SqliteStatement compileStatement(String sql);
}
