/*
 * Lets SQLite code ask a query for its SQL text and then have the query bind its own arguments to
 * a compiled program.
 */
package db.sqlite;

/**
 * A query's SQL text and the arguments it binds to a program.
 */
public interface SqlQuery2 {
   String getSql();

   void bindTo(SqliteProgram program);
}
