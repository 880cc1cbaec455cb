/*
 * Checks useQuery sources, where Spark SQL runs over a CSV or JSON file loaded under the name
 * sales, through the request runner. query fills one request template whose source always declares
 * a string parameter city, and keysAndTypes reduces the returned metadata to key and type pairs.
 * Tests cover rows and metadata for both file types, binding of declared and undeclared {{name}}
 * parameters, the error for a missing file, and dataset-level against source-level metadata. The
 * last test calls DataCommonServices.getFetchAllData directly and collects what it emits.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.aivhub.data.dao.DatasetDetails;
import com.melterex.data.jobservices.DataCommonServices;
import com.melterex.data.jobservices.SparkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** Sources with useQuery: Spark SQL over a CSV or JSON file, loaded as a view named existingFileName. */
@SpringBootTest(classes = UnifiedlayerApplication.class)
class SparkQueryTest {

    /** The source's parameters are declared as they are bound: {{city}} as a string. */
    static Map<String, Object> query(String sourceType, String file, String query, boolean metaFlag, String paramValues) throws Exception {
        // paramValues is pasted inside the braces, so "" gives an empty object and "\"city\":
        // [\"Porto\"]" gives a one-entry map.
        return Requests.run("""
                {"deptCode": "demo", "traceid": "spark", "dsrc": "src/main/resources/datasources.json", "metaFlag": %s,
                 "paramValues": {%s},
                 "sources": [{"name": "sales", "sourceType": "%s", "useQuery": true, "filePath": "%s",
                              "existingFileName": "sales", "query": "%s",
                              "parameters": [{"name": "city", "paraDataType": "Types.STRING"}]}]}
                """.formatted(metaFlag, paramValues, sourceType, file, query));
    }

    static List<Object> keysAndTypes(Map<String, Object> result) {
        // Each entry is turned into a Map through Jackson, so entries of any shape compare by
        // their key and type fields.
        return ((List<?>) result.get("metaData")).stream().map(m -> Requests.MAPPER.convertValue(m, Map.class))
                .map(m -> (Object) List.of(m.get("key"), m.get("type"))).toList();
    }

    @Test
    void queryOverCsvGivesRowsAndMetadata() throws Exception {
        String sql = "select city, amount from sales where id > 1";
        // The expected CSV values are strings, for example "80.25", and both columns are typed
        // string in the metadata.
        assertEquals(List.of(List.of("Porto", "80.25"), List.of("Braga", "42.0")),
                query("existingCsv", "src/test/resources/spark/sales.csv", sql, false, "").get("data"));
        assertEquals(List.of(List.of("city", "string"), List.of("amount", "string")),
                keysAndTypes(query("existingCsv", "src/test/resources/spark/sales.csv", sql, true, "")));
    }

    @Test
    void queryOverJsonGivesRowsAndMetadata() throws Exception {
        String sql = "select id, city from sales where amount < 100";
        // JSON input gives typed values: id comes back as a Long such as 2L with type long, and
        // amount < 100 drops Lisbon.
        assertEquals(List.of(List.of(2L, "Porto"), List.of(3L, "Braga")),
                query("existingJson", "src/test/resources/spark/sales.json", sql, false, "").get("data"));
        assertEquals(List.of(List.of("id", "long"), List.of("city", "string")),
                keysAndTypes(query("existingJson", "src/test/resources/spark/sales.json", sql, true, "")));
    }

    @Test
    void parameterFromParamValuesIsBound() throws Exception {
        // The bound value Porto selects id 2, which comes back as the string "2" from the CSV.
        assertEquals(List.of(List.of("2")), query("existingCsv", "src/test/resources/spark/sales.csv",
                "select id from sales where city = {{city}}", false,
                "\"city\": [\"Porto\"]").get("data"));
    }

    @Test
    void queryOverMissingFileGivesError() throws Exception {
        // Only an error entry is required, and its text is not checked.
        assertNotNull(query("existingCsv", "src/test/resources/spark/none.csv", "select * from sales", false, "").get("error"));
    }

    @Test
    void datasetMetadataWithoutSourceMetadataGivesRows() throws Exception {
        // Metadata is given only at dataset level, and the answer puts it first, as data[0],
        // followed by the rows.
        List<?> data = (List<?>) Requests.run("""
                {"deptCode": "demo", "traceid": "spark", "dsrc": "src/main/resources/datasources.json",
                 "metaData": [{"key": "city", "alias": "city", "type": "String"}, {"key": "amount", "alias": "amount", "type": "String"}],
                 "sources": [{"name": "sales", "sourceType": "existingCsv", "useQuery": true, "filePath": "src/test/resources/spark/sales.csv",
                              "existingFileName": "sales", "query": "select city, amount from sales where id > 1"}]}
                """).get("data");
        assertEquals(List.of("city", "amount"), Requests.field(data.get(0), "key"));
        assertEquals(List.of(List.of("Porto", "80.25"), List.of("Braga", "42.0")), data.subList(1, data.size()));
    }

    @Test
    void listParameterWithoutDeclarationIsBoundAsText() throws Exception {
        // Only city is declared, not town, yet town's list value binds as text and matches Porto.
        assertEquals(List.of(List.of("2")), query("existingCsv", "src/test/resources/spark/sales.csv",
                "select id from sales where city = {{town}}", false, "\"town\": [\"Porto\"]").get("data"));
    }

    /** A caller that passes no dataset metadata, on a plain and on a pipeline run. */
    @Test
    void noDatasetMetadataGivesRows() throws Exception {
        // executedFrom is put into the JSON unquoted, so "null" gives a null field and
        // "\"pipeline\"" gives a string.
        for (String executedFrom : new String[] {"null", "\"pipeline\""}) {
            DatasetDetails details = Requests.read("""
                    {"deptCode": "demo", "metaData": null, "executedFrom": %s,
                     "sources": [{"name": "sales", "sourceType": "existingCsv", "useQuery": true, "filePath": "src/test/resources/spark/sales.csv",
                                  "existingFileName": "sales", "query": "select city from sales where id > 1",
                                  "metaData": [{"key": "city", "alias": "city", "type": "String"}]}]}
                    """.formatted(executedFrom));
            List<Object> sent = new ArrayList<>();
            // Called directly with an empty parameter map, and each item it emits is collected in
            // order through sent::add.
            new DataCommonServices().getFetchAllData(details, details.getSources().get(0), Map.of(), sent::add, "demo", "spark",
                    "existingCsv", SparkService.class.getName());
            // No metadata item is expected here: the two rows arrive as lists and the run ends
            // with the "STOP" marker, the same for both executedFrom values.
            assertEquals(List.of(List.of("Porto"), List.of("Braga"), "STOP"), sent, executedFrom);
        }
    }
}
