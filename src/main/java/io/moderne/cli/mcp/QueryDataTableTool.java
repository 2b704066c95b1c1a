/*
 * Registers an MCP tool that takes a run id and a SQL text, loads that run's data table rows into
 * a fresh H2 in-memory database, and runs the query there. The rows come from RecipeRunner's kept
 * runs. Each call builds, queries and drops its own database, so calls share no state. Results
 * return as JSON with columns, rows and a row count, capped at MAX_ROWS with a truncated flag. A
 * failed query returns the error together with each table's columns, so the caller can correct the
 * query.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * MCP tool that answers a SQL query over the data tables of an earlier recipe run. Each data table
 * is a table named after its class (e.g. {@code TypesInUse}) in a private in-memory database.
 */
public class QueryDataTableTool implements McpTool {
    /**
     * This caps the returned rows. The statement fetches one row more, so the loop can tell
     * whether the result had more rows than this.
     */
    private static final int MAX_ROWS = 500;

    private final McpToolContext ctx;

    public QueryDataTableTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The input schema lists runId and sql as required, and handle() checks both itself
        // because the arguments arrive as an untyped map.
        McpSchema.Tool tool = new McpSchema.Tool(
                "query_datatable",
                null,
                "Query the data tables a recipe run produced with SQL, e.g. "
                + "`SELECT sourcePath, COUNT(*) FROM TypesInUse GROUP BY sourcePath`.\n\n"
                + "Returns:\n"
                + "- `columns` and `rows` of the result (at most " + MAX_ROWS + " rows; `truncated` when there were more).\n"
                + "- `tables`: the run's tables and their columns, when the query fails.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of("runId", Map.of("type", "string", "description", "The runId a recipe-running tool returned"),
                                "sql", Map.of("type", "string", "description", "A SQL query over the run's data tables")),
                        List.of("runId", "sql"), null, null, null),
                null, null, null
        );
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> arguments = request.arguments();
        Object runId = arguments.get("runId");
        Object sql = arguments.get("sql");
        // instanceof also rejects a missing key, which gives null, and a value of another JSON
        // type, such as a number.
        if (!(runId instanceof String) || !(sql instanceof String)) {
            return ctx.error("The 'runId' and 'sql' parameters are required.");
        }
        Map<String, List<Map<String, Object>>> tables = RecipeRunner.dataTables((String) runId);
        // This is null when the id was never issued or has since been dropped from RecipeRunner's
        // bounded history.
        if (tables == null) {
            return ctx.error("Unknown runId: " + runId + ". Data tables are kept for the most recent runs of this session only.");
        }

        // A random name gives each call its own in-memory database. H2 discards it when its last
        // connection closes, which happens when this outer try ends.
        String url = "jdbc:h2:mem:datatables-" + UUID.randomUUID();
        try (Connection db = DriverManager.getConnection(url)) {
            Map<String, List<String>> schema = load(db, tables);
            // The query runs as a user that may only read the tables, without administrator functions.
            String password = UUID.randomUUID().toString();
            try (Statement grant = db.createStatement()) {
                grant.execute("CREATE USER QUERY_USER PASSWORD '" + password + "'");
                grant.execute("GRANT SELECT ON SCHEMA PUBLIC TO QUERY_USER");
            }
            // The reader connects by the same URL and finds the loaded tables only because db is
            // still open around it.
            try (Connection reader = DriverManager.getConnection(url, "QUERY_USER", password);
                 Statement statement = reader.createStatement()) {
                // The limit is MAX_ROWS + 1. With 600 matching rows the driver returns 501: the
                // loop stores 500, then meets row 501 with the list full and sets truncated.
                statement.setMaxRows(MAX_ROWS + 1);
                try (ResultSet rs = statement.executeQuery((String) sql)) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // getColumnLabel returns the alias when the query uses AS, so the returned
                        // columns carry the names the query chose.
                        columns.add(meta.getColumnLabel(i));
                    }
                    List<List<Object>> rows = new ArrayList<>();
                    boolean truncated = false;
                    while (rs.next()) {
                        if (rows.size() == MAX_ROWS) {
                            truncated = true;
                            break;
                        }
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= columns.size(); i++) {
                            // Loaded columns are all VARCHAR, so plain columns come back as
                            // strings, while computed values such as COUNT(*) keep their own SQL
                            // type.
                            row.add(rs.getObject(i));
                        }
                        rows.add(row);
                    }
                    Map<String, Object> body = new LinkedHashMap<>();
                    body.put("columns", columns);
                    body.put("rows", rows);
                    body.put("rowCount", rows.size());
                    if (truncated) {
                        body.put("truncated", true);
                    }
                    return ctx.toJson(body);
                }
            } catch (SQLException e) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("error", e.getMessage());
                body.put("tables", schema);
                return ctx.toJsonError(body);
            }
        } catch (SQLException e) {
            // This is reached when connecting, loading rows or creating the user fails, and it
            // returns the message without a table list.
            return ctx.error("Cannot load the data tables: " + e.getMessage());
        }
    }

    /**
     * Creates a table per data table, with a text column per row field, and inserts the rows.
     *
     * @return the columns of each table
     */
    private static Map<String, List<String>> load(Connection db, Map<String, List<Map<String, Object>>> tables) throws SQLException {
        Map<String, List<String>> schema = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> table : tables.entrySet()) {
            Set<String> columnSet = new LinkedHashSet<>();
            // The columns are the union of all rows' keys, in first-seen order. For example, rows
            // {a=1} and {b=2} give columns [a, b] and are inserted as (1, NULL) and (NULL, 2).
            table.getValue().forEach(row -> columnSet.addAll(row.keySet()));
            List<String> columns = new ArrayList<>(columnSet);
            schema.put(table.getKey(), columns);
            // A table with no rows, or whose rows have no keys, is still listed in the returned
            // schema but gets no SQL table.
            if (columns.isEmpty()) {
                continue;
            }
            StringBuilder create = new StringBuilder("CREATE TABLE ").append(quote(table.getKey())).append(" (");
            StringBuilder insert = new StringBuilder("INSERT INTO ").append(quote(table.getKey())).append(" VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                // Every column is VARCHAR, so comparing or ordering these columns works on text,
                // where '10' sorts before '9', unless the query casts the values.
                create.append(i == 0 ? "" : ", ").append(quote(columns.get(i))).append(" VARCHAR");
                insert.append(i == 0 ? "?" : ", ?");
            }
            try (Statement statement = db.createStatement()) {
                statement.execute(create.append(")").toString());
            }
            try (PreparedStatement ps = db.prepareStatement(insert.append(")").toString())) {
                for (Map<String, Object> row : table.getValue()) {
                    for (int i = 0; i < columns.size(); i++) {
                        Object value = row.get(columns.get(i));
                        // Each value is stored by its toString(), and a missing key or a null
                        // value becomes SQL NULL.
                        ps.setString(i + 1, value == null ? null : value.toString());
                    }
                    ps.addBatch();
                }
                // All rows of one table are sent in a single batch.
                ps.executeBatch();
            }
        }
        return schema;
    }

    /**
     * Names are quoted so that queries use them as written, in any case.
     */
    private static String quote(String name) {
        // Embedded double quotes are doubled, so the name a"b becomes "a""b".
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
