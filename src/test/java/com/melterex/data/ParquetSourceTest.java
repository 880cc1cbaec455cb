/*
 * Checks parquet sources whose SQL runs either on Spark or, with isLightEngine set, on DuckDB,
 * over parquet folders written once into a temporary directory. writeParquet builds the orders and
 * regions folders before any test, and query fills one request template and runs it through
 * Requests.run. Most tests loop over both engine flags and put the flag in the assertion message.
 * The checks cover rows, column metadata, {{name}} parameter binding, joins across two folders,
 * and that tables named in a query are not left in Spark's catalog. The last test calls
 * DataCommonServices and PipelineQueryService directly instead of going through the request
 * runner.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.GlobalVar;
import com.melterex.data.jobservices.DataCommonServices;
import com.melterex.data.jobservices.ParquetService;
import com.melterex.data.jobservices.PipelineQueryService;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.SparkSession;
import org.duckdb.DuckDBConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;

/** Parquet sources: a query over Spark-written folders, run by Spark SQL or, with isLightEngine, by DuckDB. */
@SpringBootTest(classes = UnifiedlayerApplication.class)
class ParquetSourceTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void writeParquet() {
        // The local master runs Spark inside the test JVM, and getOrCreate returns any session
        // that is already running.
        SparkSession spark = SparkSession.builder().master("local").appName("AIV").getOrCreate();
        // coalesce(1) writes each folder as a single partition, and the requests point at the
        // folder, not at a file inside it.
        spark.sql("select * from values (1, 'Lisbon', 120.5D), (2, 'Porto', 80.25D), (3, 'Braga', 42.0D) as t(id, city, amount)")
                .coalesce(1).write().parquet(dir.resolve("orders").toString());
        spark.sql("select * from values ('Lisbon', 'Centre'), ('Porto', 'North') as t(city, region)")
                .coalesce(1).write().parquet(dir.resolve("regions").toString());
    }

    /**
     * names fills existingFileName and is the comma list of tables the query uses, while filePath
     * is always the orders folder and filePaths always lists orders and then regions. A non-empty
     * paramValues, such as "\"city\": [\"Porto\"]", also adds type ParameterDataset to the source,
     * and "" leaves it out. The only declared parameter is city, as VARCHAR IN.
     */
    static Map<String, Object> query(boolean lightEngine, String names, String query, boolean metaFlag, String paramValues) throws Exception {
        return Requests.run("""
                {"deptCode": "demo", "traceid": "parquet", "dsrc": "src/main/resources/datasources.json", "metaFlag": %s,
                 "paramValues": {%s},
                 "sources": [{"name": "orders", "sourceType": "parquet", %s"isLightEngine": %s,
                              "existingFileName": "%s", "filePath": "%s", "filePaths": ["%s", "%s"], "query": "%s",
                              "parameters": [{"name": "city", "paraDataType": "Types.VARCHAR", "paraType": "IN"}]}]}
                """.formatted(metaFlag, paramValues, paramValues.isEmpty() ? "" : "\"type\": \"ParameterDataset\", ", lightEngine, names, dir.resolve("orders"), dir.resolve("orders"),
                dir.resolve("regions"), query));
    }

    @Test
    void queryGivesRowsAndMetadataOnEachEngine() throws Exception {
        String sql = "select id, city, amount from orders where amount > 50";
        for (boolean light : new boolean[] {false, true}) {
            // Only ids 1 and 2 have an amount above 50, so Braga's 42.0 is dropped.
            assertEquals(List.of(List.of(1, "Lisbon", 120.5), List.of(2, "Porto", 80.25)), query(light, "orders", sql, false, "").get("data"), "light " + light);
            List<?> meta = (List<?>) query(light, "orders", sql, true, "").get("metaData");
            // The expected type names differ by engine: DuckDB gives Integer, String and Double,
            // and Spark gives its lowercase integer, string and double.
            assertEquals(light ? List.of(List.of("id", "Integer"), List.of("city", "String"), List.of("amount", "Double"))
                    : List.of(List.of("id", "integer"), List.of("city", "string"), List.of("amount", "double")),
                    meta.stream().map(m -> Requests.MAPPER.convertValue(m, Map.class)).map(m -> List.of(m.get("key"), m.get("type"))).toList());
        }
        // The orders table used by the queries must not stay registered in Spark's shared catalog
        // after the runs.
        assertFalse(GlobalVar.spark.catalog().tableExists("orders"));
    }

    @Test
    void parameterIsBoundOnEachEngine() throws Exception {
        for (boolean light : new boolean[] {false, true}) {
            // {{city}} is filled from the bound value Porto, which only id 2 matches.
            assertEquals(List.of(List.of(2)), query(light, "orders", "select id from orders where city = {{city}}", false,
                    "\"city\": [\"Porto\"]").get("data"), "light " + light);
        }
    }

    @Test
    void twoParquetFoldersJoinInOneQueryOnEachEngine() throws Exception {
        // Both folder names go into existingFileName, so each becomes a table of its own, and
        // Braga has no region row, so the inner join yields two rows.
        String sql = "select o.id, r.region from orders o join regions r on o.city = r.city order by o.id";
        for (boolean light : new boolean[] {false, true}) {
            assertEquals(List.of(List.of(1, "Centre"), List.of(2, "North")), query(light, "orders,regions", sql, false, "").get("data"), "light " + light);
        }
        // The second table, regions, must not stay registered either.
        assertFalse(GlobalVar.spark.catalog().tableExists("regions"));
    }

    @Test
    void undeclaredListParameterIsBoundOnEachEngine() throws Exception {
        for (boolean light : new boolean[] {false, true}) {
            // town is not among the declared parameters, which hold only city, yet its list value
            // still binds.
            assertEquals(List.of(List.of(2)), query(light, "orders", "select id from orders where city = {{town}}", false,
                    "\"town\": [\"Porto\"]").get("data"), "light " + light);
        }
    }

    @Test
    void columnHoldingAFolderNameKeepsItOnEachEngine() throws Exception {
        // The alias orders_id contains the folder name orders, and the rows must still match the
        // plain join above.
        String sql = "select o.id as orders_id, r.region from orders o join regions r on o.city = r.city order by o.id";
        for (boolean light : new boolean[] {false, true}) {
            assertEquals(List.of(List.of(1, "Centre"), List.of(2, "North")), query(light, "orders,regions", sql, false, "").get("data"), "light " + light);
        }
    }

    /** A caller that passes no dataset metadata gets the rows, and the columns from the result. */
    @Test
    void noDatasetMetadataGivesRowsAndMetadata() throws Exception {
        // Both metaFlag values are run, and in each the dataset metaData is null.
        for (boolean metaFlag : new boolean[] {false, true}) {
            DatasetDetails details = Requests.read("""
                    {"deptCode": "demo", "metaData": null, "metaFlag": %s,
                     "sources": [{"name": "orders", "sourceType": "parquet", "existingFileName": "orders", "filePath": "%s",
                                  "query": "select id, city from orders where amount > 50"}]}
                    """.formatted(metaFlag, dir.resolve("orders")));
            List<Object> sent = new ArrayList<>();
            // getFetchAllData hands each output item to the consumer, so sent records them in the
            // order they were emitted.
            new DataCommonServices().getFetchAllData(details, details.getSources().get(0), Map.of(), sent::add, "demo", "parquet",
                    "parquet", ParquetService.class.getName());
            // With metaFlag the first item is the column metadata, checked by its key fields;
            // without it the first item is Lisbon's row, the first one with an amount above 50.
            assertEquals(metaFlag ? List.of("id", "city") : List.of(1, "Lisbon"), metaFlag ? Requests.field(sent.get(0), "key") : sent.get(0));
        }
        DatasetDetails details = Requests.read("{\"metaData\": null}");
        // "jdbc:duckdb:" with nothing after the colon opens an in-memory database, which
        // try-with-resources closes afterwards.
        try (DuckDBConnection conn = (DuckDBConnection) DriverManager.getConnection("jdbc:duckdb:")) {
            // The query reads the folder's files with read_parquet, and the expected answer is an
            // empty first element followed by the single row for Porto.
            assertEquals(List.of(List.of(), List.of(2)), new PipelineQueryService(details, "demo", "parquet", conn, -1,
                    "select id from read_parquet('" + dir.resolve("orders") + "/*.parquet') where city = 'Porto'").call());
        }
    }
}
