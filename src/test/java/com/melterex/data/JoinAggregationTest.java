/*
 * Covers the two-step join path: a write request stores each source as a directory of parquet
 * files named by a prefix and the source name under a temporary directory. Later requests, with
 * fetchType "pds" or a pipeline request that writes and queries in one go, read those files and
 * then join, filter and aggregate them. An in-memory DuckDB connection reads the parquet back to
 * check the stored values and types. Further tests cover a CDS file from a static source, the
 * failure of AivSinkParquet on a bad cell, and checks that the AivEtlObjects finalMeta and allMeta
 * maps are the same size after a run.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.PipelineDetails;
import com.melterex.data.services.AivEtlObjects;
import com.melterex.data.services.AivSinkParquet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class JoinAggregationTest {

    /**
     * JUnit creates a new test instance, and so a new directory, for each test method; written
     * files never carry over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void sourcesWrittenToParquetAreJoinedAndAggregated() throws Exception {
        DatasetDetails write = Requests.read(Files.readString(Path.of("example/join-write-request.json")));
        // With the trailing slash, the parquet directories land directly inside dir, where the
        // DuckDB read below looks for them.
        write.setOutputPath(dir + "/");
        Requests.run(write);

        List<List<Object>> sales = new ArrayList<>();
        // "jdbc:duckdb:" opens an in-memory database; the glob reads every part file the write
        // produced.
        try (Connection conn = DriverManager.getConnection("jdbc:duckdb:");
                PreparedStatement ps = conn.prepareStatement("SELECT city_id, country_code, amount, CAST(sold_on AS VARCHAR), qty FROM read_parquet(?) ORDER BY amount")) {
            ps.setString(1, dir + "/aivtemp_join_sales.parquet/*.parquet");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    sales.add(Arrays.asList(rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5)));
                }
            }
        }
        // The first row is the smallest sale, 4.0, and the last is the largest, 100.0. qty comes
        // back as a long.
        assertEquals(6, sales.size());
        assertEquals(List.of(2, "PT", 4.0, "2024-03-07", 1L), sales.get(0));
        assertEquals(List.of(1, "PT", 100.0, "2024-03-05", 3L), sales.get(5));

        // Inner Join keeps matched cities; Left Join adds Braga, which has no sale; Right Join adds
        // the sales of no city (city 9, and the ES sale that the child join leaves out). The
        // criterion drops the sale of 4.0. The last column counts distinct country codes.
        Set<List<Object>> inner = Set.of(List.of("Lisbon", 150.0, 75.0, 50.0, 100.0, 2L, 1L), List.of("Porto", 30.0, 30.0, 30.0, 30.0, 1L, 1L));
        // Braga has no sale, so its sums and extremes are null and its counts 0.
        Set<List<Object>> left = new HashSet<>(inner);
        left.add(Arrays.asList("Braga", null, null, null, null, 0L, 0L));
        Set<List<Object>> right = new HashSet<>(inner);
        // The two sales with no city are 20.0 and 70.0: sum 90, average 45, and two different
        // country codes.
        right.add(Arrays.asList(null, 90.0, 45.0, 20.0, 70.0, 2L, 2L));
        for (Map.Entry<String, Set<List<Object>>> join : List.of(Map.entry("Inner Join", inner), Map.entry("Left Join", left), Map.entry("Right Join", right))) {
            DatasetDetails query = Requests.read(Files.readString(Path.of("example/join-request.json")));
            query.setOutputPath(dir + "/");
            query.getJoins().get(0).setJoin(join.getKey());
            // This identity test picks out only the Right Join run, the last in the list, which
            // keeps its sources and therefore cleans up the files.
            if (join.getValue() != right) {
                query.setSources(null); // keeps the parquet files for the next join
            }
            List<?> data = (List<?>) Requests.run(query).get("data");

            // The first entry of "data" is the metadata list; the rows follow it.
            List<?> meta = (List<?>) data.get(0);
            assertEquals(List.of("city", "sum_amount", "average_amount", "min_amount", "max_amount", "count_amount", "countries"),
                    Requests.field(meta, "alias"));
            // Rows are compared as a set, and the join name is shown in the failure message.
            assertEquals(join.getValue(), new HashSet<>(data.subList(1, data.size())), join.getKey());
        }
        // The last query names its sources, so their temporary parquet files are removed.
        assertFalse(Files.exists(dir.resolve("aivtemp_join_sales.parquet")));
    }

    @Test
    void pipelineRequestWritesJoinsAndAggregatesInOneStepEveryTime() throws Exception {
        // Repeated: each source's thread marks its hidden columns in the request's shared metadata
        // while the other thread reads it.
        for (int run = 0; run < 5; run++) {
            // This request file both writes the sources and runs the join and aggregation in one
            // request.
            DatasetDetails pipeline = Requests.read(Files.readString(Path.of("example/pipeline-join-request.json")));
            pipeline.setOutputPath(dir + "/");
            List<?> data = (List<?>) Requests.run(pipeline).get("data");
            assertEquals(List.of("city", "sum_amount", "average_amount", "min_amount", "max_amount", "count_amount"), Requests.field(data.get(0), "alias"));
            assertEquals(Set.of(List.of("Lisbon", 150.0, 75.0, 50.0, 100.0, 2L), List.of("Porto", 30.0, 30.0, 30.0, 30.0, 1L)), new HashSet<>(data.subList(1, data.size())));
            // The temporary parquet directory must be gone after every repetition, not only the
            // last.
            assertFalse(Files.exists(dir.resolve("aivtemp_join_sales.parquet")));
        }
    }

    @Test
    void jdbcDecimalsAndExcelNumbersGivenAsTextAreWrittenInTheirColumnTypesAndJoined() throws Exception {
        String sales = """
                [{"key": "region", "alias": "region", "type": "String", "tableName": "sales"},
                 {"key": "amount", "alias": "amount", "type": "Decimal", "tableName": "sales"}]""";
        // Excel column types are written in capitals, unlike the JDBC metadata above.
        String targets = """
                [{"key": "Region", "alias": "Region", "type": "STRING", "tableName": "targets"},
                 {"key": "Units", "alias": "Units", "type": "INTEGER", "tableName": "targets"},
                 {"key": "Price", "alias": "Price", "type": "DOUBLE", "tableName": "targets"}]""";
        // The request's metaData concatenates the two arrays: the "]" is cut from targets and the
        // "[" from sales, and a comma joins them. %1$s and the others pick the arguments by
        // position.
        Requests.run(String.format("""
                {"deptCode": "demo", "dsrc": "src/main/resources/datasources.json", "makeParquet": true, "outputPath": "%1$s/",
                 "opPathName": "aivtemp_mixed", "metaData": %2$s, "sources": [
                  {"name": "sales", "sourceType": "jdbc", "dataSourceType": "postgresql", "query": "select region, amount from sales", "metaData": %3$s,
                   "dataSource": {"dataSourceName": "dataSource", "dataSourceType": "postgresql", "databaseType": "postgresql"}},
                  {"name": "targets", "sourceType": "existingExcel", "filePath": "src/test/resources/excel/sales.xlsx", "defaultSheetName": "Sales",
                   "rowNumber": 2, "columnName": "B", "requiredCols": ["Region", "Units", "Price"], "metaData": %4$s}]}""",
                dir, targets.substring(0, targets.length() - 1) + "," + sales.substring(1), sales, targets));

        // Joins the targets read from the spreadsheet to the sales on region and sums amount,
        // grouped by the Units and Price of each target.
        List<?> data = (List<?>) Requests.run(String.format("""
                {"deptCode": "demo", "dsrc": "src/main/resources/datasources.json", "fetchType": "pds", "outputPath": "%s/", "opPathName": "aivtemp_mixed",
                 "joins": [{"join": "Inner Join", "table1": "targets", "column1": "Region", "table2": "sales", "column2": "region"}],
                 "aggregation": [{"field": "amount", "operator": "sum", "tableName": "sales"}],
                 "sources": [{"name": "targets"}, {"name": "sales"}],
                 "metaData": [{"key": "Units", "alias": "Units", "type": "Integer", "tableName": "targets"},
                  {"key": "Price", "alias": "Price", "type": "Double", "tableName": "targets"},
                  {"key": "amount", "alias": "sum_amount", "type": "Decimal", "tableName": "sales", "operator": "sum"}]}""", dir)).get("data");
        // North's 162.5 is 120.50 + 42.00. The South value is written as 80.25 + 99.9 so the
        // expected double has the same rounding as adding the two amounts.
        assertEquals(Set.of(List.of(12, 2.5, 162.5), List.of(7, 10.25, 80.25 + 99.9), List.of(30, 1.75, 15.75)), new HashSet<>(data.subList(1, data.size())));
    }

    @Test
    void cdsFileIsWrittenForAStaticSource() throws Exception {
        DatasetDetails details = Requests.read(Files.readString(Path.of("example/static-request.json")));
        details.setMakeCDS(true);
        // Here outputPath names the CDS file itself, not a directory.
        details.setOutputPath(dir.resolve("cities.json").toString());
        Requests.run(details);

        Map<?, ?> cds = Requests.MAPPER.readValue(dir.resolve("cities.json").toFile(), Map.class);
        // The file holds a format marker, then "data", whose first entry is the column metadata
        // and whose remaining entries are the three rows.
        assertEquals("sjson", cds.get("format"));
        List<?> data = (List<?>) cds.get("data");
        assertEquals(List.of("id", "city", "sales"), ((List<?>) data.get(0)).stream().map(m -> ((Map<?, ?>) m).get("alias")).toList());
        assertEquals(List.of(List.of(1, "Lisbon", 120.5), List.of(2, "Porto", 80.25), List.of(3, "Braga", 42.0)), data.subList(1, 4));
    }

    @Test
    void joinsSharingTheirSecondTableOnQuotedNamesWithANullCheckAreJoinedAndLeaveNoRunEntries() throws Exception {
        // Sizes of the shared maps before the run; the assertions at the end require both to be
        // the same afterwards.
        int finalMeta = AivEtlObjects.finalMeta.size(), allMeta = AivEtlObjects.allMeta.size();
        DatasetDetails write = Requests.read(Files.readString(Path.of("example/join-write-request.json")));
        write.setOutputPath(dir + "/");
        // The table name contains escaped double quotes, so every place that uses it must quote it
        // correctly. Both countries come from static JSON.
        DatasetDetails countries = Requests.read("""
                {"metaData": [{"key": "code", "alias": "code", "type": "String", "tableName": "countries \\"ISO\\""},
                  {"key": "name", "alias": "name", "type": "String", "tableName": "countries \\"ISO\\""}],
                 "sources": [{"name": "countries \\"ISO\\"", "sourceType": "staticData",
                  "staticData": "[{\\"code\\": \\"PT\\", \\"name\\": \\"Portugal\\"}, {\\"code\\": \\"ES\\", \\"name\\": \\"Spain\\"}]",
                  "metaData": [{"key": "code", "alias": "code", "type": "String"}, {"key": "name", "alias": "name", "type": "String"}]}]}""");
        // The countries source is written in the same request as the sample cities and sales.
        write.getMetaData().addAll(countries.getMetaData());
        write.getSources().addAll(countries.getSources());
        Requests.run(write);

        // The second join brings in the countries through the sales that the first join brought in.
        List<?> data = (List<?>) Requests.run(String.format("""
                {"deptCode": "demo", "dsrc": "src/main/resources/datasources.json", "fetchType": "pds", "outputPath": "%s/", "opPathName": "aivtemp_join",
                 "joins": [{"join": "Inner Join", "table1": "cities", "column1": "id", "table2": "sales", "column2": "city_id"},
                  {"join": "Inner Join", "table1": "countries \\"ISO\\"", "column1": "code", "table2": "sales", "column2": "country_code",
                   "criteria": [{"condition": "AND", "rules": [{"field": "sales::amount", "operator": "notnull"}]}]}],
                 "aggregation": [{"field": "amount", "operator": "sum", "tableName": "sales"}],
                 "metaData": [{"key": "city", "alias": "city", "type": "String", "tableName": "cities"},
                  {"key": "name", "alias": "name", "type": "String", "tableName": "countries \\"ISO\\""},
                  {"key": "amount", "alias": "sum_amount", "type": "Decimal", "tableName": "sales", "operator": "sum"}]}""", dir)).get("data");
        // The join has no amount criterion beyond notnull here, so Porto's sale of 4.0 now counts:
        // 30 + 4 = 34. The ES sale, which joins to Lisbon, gives its own row of 70.
        assertEquals(Set.of(List.of("Lisbon", "Portugal", 150.0), List.of("Lisbon", "Spain", 70.0), List.of("Porto", "Portugal", 34.0)),
                new HashSet<>(data.subList(1, data.size())));
        assertEquals(finalMeta, AivEtlObjects.finalMeta.size());
        assertEquals(allMeta, AivEtlObjects.allMeta.size());
    }

    @Test
    void sourceColumnsWithABlankTableNameNoTypeOrNoTablesEntryAreWritten() throws Exception {
        // One column has a blank tableName and the other has no type. The source's own metadata
        // supplies the types, and both values must still be written.
        Requests.run(String.format("""
                {"deptCode": "demo", "dsrc": "src/main/resources/datasources.json", "makeParquet": true, "outputPath": "%s/", "opPathName": "aivtemp_plain",
                 "metaData": [{"key": "id", "alias": "id", "type": "Integer", "tableName": ""}, {"key": "city", "alias": "city"}],
                 "sources": [{"name": "cities", "sourceType": "staticData", "staticData": "[{\\"id\\": 1, \\"city\\": \\"Lisbon\\"}]",
                  "metaData": [{"key": "id", "alias": "id", "type": "Integer"}, {"key": "city", "alias": "city", "type": "String"}]}]}""", dir));
        try (Connection conn = DriverManager.getConnection("jdbc:duckdb:");
                PreparedStatement ps = conn.prepareStatement("SELECT id, city FROM read_parquet(?)")) {
            // Written files follow the naming of prefix, underscore, source name and ".parquet".
            ps.setString(1, dir + "/aivtemp_plain_cities.parquet/*.parquet");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(List.of(1, "Lisbon"), List.of(rs.getObject(1), rs.getObject(2)));
            }
        }

        // A pipeline source that tables does not list writes the columns the metadata gives it.
        DatasetDetails pipeline = Requests.read(Files.readString(Path.of("example/pipeline-join-request.json")));
        pipeline.setOutputPath(dir + "/");
        // With cities removed from tables, the pipeline writes the columns the metadata gives, and
        // the answer stays the same.
        pipeline.getTables().remove("cities");
        List<?> data = (List<?>) Requests.run(pipeline).get("data");
        assertEquals(Set.of(List.of("Lisbon", 150.0, 75.0, 50.0, 100.0, 2L), List.of("Porto", 30.0, 30.0, 30.0, 30.0, 1L)), new HashSet<>(data.subList(1, data.size())));
    }

    @Test
    void aParquetRowThatCannotBeWrittenFailsTheWrite() throws Exception {
        DatasetDetails details = Requests.read("""
                {"metaData": [{"key": "amount", "alias": "amount", "type": "Decimal"}], "sources": [{"name": "sales"}]}""");
        // The sink is built directly, outside any pipeline, with an empty PipelineDetails.
        AivSinkParquet sink = new AivSinkParquet(dir + "/sales.parquet", "sales", details, details.getSources().get(0), new PipelineDetails(),
                details.getMetaData(), "sjson", "demo", "sink");
        // A text cell under a Decimal column must make write throw rather than skip the row.
        assertThrows(RuntimeException.class, () -> sink.write(List.of("n/a")));
    }

    @Test
    void joinsWithoutAggregationAnswerTheJoinedRowsInBothForms() throws Exception {
        DatasetDetails write = Requests.read(Files.readString(Path.of("example/join-write-request.json")));
        write.setOutputPath(dir + "/");
        Requests.run(write);
        for (String request : List.of("example/join-request.json", "example/pipeline-join-request.json")) {
            DatasetDetails join = Requests.read(Files.readString(Path.of(request)));
            join.setOutputPath(dir + "/");
            // Removing the aggregation, the operator metadata and the join criterion leaves one
            // city cell per matched sale.
            join.setAggregation(null);
            join.getMetaData().removeIf(m -> m.getOperator() != null);
            join.getJoins().get(0).setCriteria(null);
            List<?> data = (List<?>) Requests.run(join).get("data");
            // Sorting the rows as text compares them regardless of order while keeping duplicates:
            // two sales each for Lisbon and Porto. The request path labels a failure.
            assertEquals(List.of("[Lisbon]", "[Lisbon]", "[Porto]", "[Porto]"), data.subList(1, data.size()).stream().map(Object::toString).sorted().toList(), request);
        }
    }
}
