/*
 * Stand-in for the host platform's SQL access: runs SQL through JDBC on the route's database. The
 * system property db.ROUTE.url sets its URL, by default an in-memory H2 database; when a route is
 * first opened, the schema/ROUTE.sql resource, if there is one, is run on it.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public final class DB {

    private static final Set<String> OPENED = new HashSet<>();

    private DB() {
    }

    public static void execute(DBRoute route, String sql) {
        String name = route.getRouteKey();
        String url = System.getProperty("db." + name + ".url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            InputStream schema = OPENED.add(url) ? DB.class.getResourceAsStream("/schema/" + name + ".sql") : null;
            if (schema != null) {
                try (Scanner scanner = new Scanner(schema, StandardCharsets.UTF_8.name()).useDelimiter(";")) {
                    while (scanner.hasNext()) {
                        String schemaSql = scanner.next().trim();
                        if (!schemaSql.isEmpty()) {
                            statement.execute(schemaSql);
                        }
                    }
                }
            }
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed on route " + name + ": " + sql, e);
        }
    }
}
