/*
 * Declares the five typed bind calls that SqlQuery.bindArg chooses among, with indices starting at
 * 1.
 */
package db.sqlite;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {
   void bindLong(int index, long value);

   void bindBlob(int index, byte[] value);

   void bindNull(int index);

   void bindString(int index, String value);

   void bindDouble(int index, double value);
}
