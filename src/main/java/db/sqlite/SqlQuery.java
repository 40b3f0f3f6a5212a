/*
 * Pairs an SQL string with positional arguments and binds them onto a SqliteProgram on request.
 * bindTo passes the stored array to bindAll, which walks it in order and lets bindArg choose the
 * typed bind call for each value. The array is stored by reference, so later changes to it show up
 * at the next bindTo.
 */
package db.sqlite;

public final class SqlQuery implements SqlQuery2 {
   private final String sql;
   /**
    * May be null, meaning the statement takes no arguments.
    */
   private final Object[] bindArgs;

   public SqlQuery(String s, Object[] arr) {
      this.sql = s;
      this.bindArgs = arr;
   }

   /**
    * Float widens to bindDouble, and Integer, Short and Byte widen to bindLong. For example, Short
    * 7 binds as long 7. A type outside the handled ones, such as Character, throws
    * IllegalArgumentException.
    */
   private static void bindArg(SqliteProgram statement, int index, Object arg) {
      if(arg == null) {
         statement.bindNull(index);
      } else if(arg instanceof byte[]) {
         statement.bindBlob(index, (byte[])arg);
      } else if(arg instanceof Float) {
         statement.bindDouble(index, (double)((Float)arg).floatValue());
      } else if(arg instanceof Double) {
         statement.bindDouble(index, ((Double)arg).doubleValue());
      } else if(arg instanceof Long) {
         statement.bindLong(index, ((Long)arg).longValue());
      } else if(arg instanceof Integer) {
         statement.bindLong(index, (long)((Integer)arg).intValue());
      } else if(arg instanceof Short) {
         statement.bindLong(index, (long)((Short)arg).shortValue());
      } else if(arg instanceof Byte) {
         statement.bindLong(index, (long)((Byte)arg).byteValue());
      } else if(arg instanceof String) {
         statement.bindString(index, (String)arg);
      } else {
         if(!(arg instanceof Boolean)) {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte," + " string");
         }

         // booleans are stored as 1 / 0
         statement.bindLong(index, ((Boolean)arg).booleanValue()?1L:0L);
      }

   }

   /**
    * A null array binds nothing. Otherwise element i goes to index i+1, so {"a", 5} binds "a" at 1
    * and 5L at 2. An unsupported element throws after the earlier indices are already bound.
    */
   public static void bindAll(SqliteProgram statement, Object[] args) {
      if(args == null) {
         return;
      }

      Object[] values = args;
      int length = args.length;
      int start = 0;

      for(int i = start; i < length; ++i) {
         Object value = values[i];
         // bind indices are 1-based
         int index = i + 1;
         bindArg(statement, index, value);
      }

   }

   /**
    * Without arguments, bindTo leaves the statement untouched.
    */
   public SqlQuery(String query) {
      // The cast selects the (String, Object[]) constructor with a null array.
      this(query, (Object[])null);
   }

   @Override
   public void bindTo(SqliteProgram statement) {
      Object[] args = this.bindArgs;
      bindAll(statement, args);
   }

   @Override
   public String getSql() {
      return this.sql;
   }
}
