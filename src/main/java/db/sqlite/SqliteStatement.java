/*
 * Adds two ways to run a compiled statement: one returns a long, the other an int.
 */
package db.sqlite;

public interface SqliteStatement extends SqliteProgram {
   long simpleQueryForLong();

   int executeUpdateDelete();
}
