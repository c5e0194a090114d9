// Stand-in for the Oracle database's JDBC connection (see stubs/oracle-db): takes the code's
// jdbc:oracle:thin:USER/PASSWORD@HOST:PORT:SID URLs and opens the local PostgreSQL server at
// HOST:PORT, database SID, keeping the few Oracle behaviours that the code relies on.
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;

public class OracleStandInDriver implements Driver {

  static final Pattern URL = Pattern.compile("jdbc:oracle:thin:([^/]*)/(.*)@([^:]+):(\\d+):(\\w+)");

  static {
    try {
      DriverManager.registerDriver(new OracleStandInDriver());
    }
    catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    Matcher m = URL.matcher(url);
    if (!m.matches()) {
      return null;
    }
    Properties props = new Properties();
    props.setProperty("user", m.group(1));
    props.setProperty("password", m.group(2));
    // Oracle rolls back only the statement that failed, not the whole transaction.
    props.setProperty("autosave", "always");
    Connection conn = new org.postgresql.Driver().connect(
        "jdbc:postgresql://" + m.group(3) + ":" + m.group(4) + "/" + m.group(5), props);
    return (Connection) wrap(conn, Connection.class, conn, null);
  }

  /** Oracle's SQL as PostgreSQL takes it: SYSDATE, and "5and" read as "5 and". */
  static String toPostgres(String sql) {
    sql = sql.replaceAll("(?i)\\bSYSDATE\\b", "LOCALTIMESTAMP");
    return sql.replaceAll("\\b(\\d+)([A-Za-z_])", "$1 $2");
  }

  static Object wrap(Object target, Class<?> type, Connection conn, String sql) {
    Class<?>[] types = type == CallableStatement.class
        ? new Class<?>[] { OracleCallableStatement.class, CallableStatement.class } : new Class<?>[] { type };
    return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), types,
        new Handler(target, type, conn, sql));
  }

  /** Hands each call on to the PostgreSQL object, changing only what Oracle does otherwise. */
  static class Handler implements InvocationHandler {
    final Object target;
    final Class<?> type;
    final Connection conn;
    final String sql;

    Handler(Object target, Class<?> type, Connection conn, String sql) {
      this.target = target;
      this.type = type;
      this.conn = conn;
      this.sql = sql;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      boolean sqlArg = args != null && args.length > 0 && args[0] instanceof String;
      if (sqlArg && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
        args[0] = toPostgres((String) args[0]);
      }
      String text = sqlArg ? (String) args[0] : sql;
      if (target instanceof Statement && name.startsWith("execute") && text != null) {
        String statement = text.trim().toLowerCase();
        boolean lock = statement.startsWith("lock");
        if (name.equals("executeQuery") && !statement.matches("(?s)(select|with)\\b.*")) {
          // A statement that is no query runs, and gives an empty result set.
          call(type.getMethod("execute", method.getParameterTypes()), args, lock);
          Statement empty = conn.createStatement();
          empty.closeOnCompletion();
          return empty.executeQuery("SELECT 1 WHERE FALSE");
        }
        return call(method, args, lock);
      }
      Object result = call(method, args, false);
      if (name.equals("createStatement")) {
        return wrap(result, Statement.class, conn, null);
      }
      if (name.equals("prepareStatement")) {
        return wrap(result, PreparedStatement.class, conn, text);
      }
      if (name.equals("prepareCall")) {
        return wrap(result, CallableStatement.class, conn, text);
      }
      return result;
    }

    /**
     * Calls the method on the PostgreSQL object. Oracle commits a LOCK TABLE under autocommit at
     * once, so there it runs in its own short transaction.
     */
    Object call(Method method, Object[] args, boolean lock) throws Throwable {
      if (!method.getDeclaringClass().isInstance(target)) {
        method = type.getMethod(method.getName(), method.getParameterTypes());
      }
      boolean ownTransaction = lock && conn.getAutoCommit();
      try {
        if (ownTransaction) {
          conn.setAutoCommit(false);
        }
        Object result = method.invoke(target, args);
        if (ownTransaction) {
          conn.commit();
        }
        return result;
      }
      catch (InvocationTargetException ex) {
        if (ownTransaction) {
          conn.rollback();
        }
        throw ex.getCause();
      }
      finally {
        if (ownTransaction) {
          conn.setAutoCommit(true);
        }
      }
    }
  }

  public boolean acceptsURL(String url) {
    return URL.matcher(url).matches();
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
