// Stand-in for the host platform's database access, running on one embedded H2 in-memory database.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.dataentity.SqlParameter;

public final class DB {
    private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static final String[] SCHEMAS = {"kd/bos/db/platform-schema.sql", "kd/bos/db/botp-schema.sql", "botp-schema.sql"};
    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean initialized;

    private DB() {
    }

    public static long genGlobalLongId() { return ID.incrementAndGet(); }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    SqlParameter p = params[i];
                    if (p == null || p.getValue() == null) {
                        ps.setNull(i + 1, p == null ? java.sql.Types.NULL : p.getSqlType());
                    } else {
                        ps.setObject(i + 1, p.getValue());
                    }
                }
            }
            return handle(ps, handler);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return handle(ps, handler);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    private static <T> T handle(PreparedStatement ps, ResultSetHandler<T> handler) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Connection connect() throws SQLException {
        if (!initialized) {
            init();
        }
        return DriverManager.getConnection(URL, "sa", "");
    }

    private static synchronized void init() throws SQLException {
        if (initialized) {
            return;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = DB.class.getClassLoader();
        }
        try (Connection conn = DriverManager.getConnection(URL, "sa", ""); Statement st = conn.createStatement()) {
            for (String res : SCHEMAS) {
                try (InputStream in = loader.getResourceAsStream(res)) {
                    if (in == null) {
                        continue;
                    }
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Cannot read " + res, e);
                }
            }
        }
        initialized = true;
    }
}
