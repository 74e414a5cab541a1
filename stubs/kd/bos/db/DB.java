// Stand-in for the host platform's database access, running on one embedded H2 in-memory database.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.dataentity.SqlParameter;

public final class DB {
    private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static final String[] SCHEMAS = {"kd/bos/db/platform-schema.sql", "botp-schema.sql"};
    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis() * 1000);
    private static boolean initialized;

    private interface Work<T> {
        T run(PreparedStatement ps) throws Exception;
    }

    public static long genGlobalLongId() { return ID.incrementAndGet(); }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) values[i] = params[i].getValue();
        return query(route, sql, values, handler);
    }

    /**
     * The route argument is ignored in this stub and every call opens a connection to the same
     * embedded H2 database, unlike the platform, which picks the database by route.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return execute(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) { return execute(sql, params, PreparedStatement::executeUpdate); }

    private static <T> T execute(String sql, Object[] params, Work<T> work) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) ps.setObject(i + 1, params[i]);
            return work.run(ps);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized Connection connect() throws Exception {
        Connection conn = DriverManager.getConnection(URL, "sa", "");
        for (String res : initialized ? new String[0] : SCHEMAS) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream(res); Statement st = conn.createStatement()) {
                if (in == null) continue;
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) st.execute(sql);
                }
            }
        }
        initialized = true;
        return conn;
    }
}
