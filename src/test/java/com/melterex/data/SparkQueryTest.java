package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** Sources with useQuery: Spark SQL over a CSV or JSON file, loaded as a view named existingFileName. */
@SpringBootTest(classes = UnifiedlayerApplication.class)
class SparkQueryTest {

    /** The source's parameters are declared as they are bound: {{city}} as a string. */
    static Map<String, Object> query(String sourceType, String file, String query, boolean metaFlag, String paramValues) throws Exception {
        return Requests.run("""
                {"deptCode": "demo", "traceid": "spark", "dsrc": "src/main/resources/datasources.json", "metaFlag": %s,
                 "paramValues": {%s},
                 "sources": [{"name": "sales", "sourceType": "%s", "useQuery": true, "filePath": "%s",
                              "existingFileName": "sales", "query": "%s",
                              "parameters": [{"name": "city", "paraDataType": "Types.STRING"}]}]}
                """.formatted(metaFlag, paramValues, sourceType, file, query));
    }

    static List<Object> keysAndTypes(Map<String, Object> result) {
        return ((List<?>) result.get("metaData")).stream().map(m -> Requests.MAPPER.convertValue(m, Map.class))
                .map(m -> (Object) List.of(m.get("key"), m.get("type"))).toList();
    }

    @Test
    void queryOverCsvGivesRowsAndMetadata() throws Exception {
        String sql = "select city, amount from sales where id > 1";
        assertEquals(List.of(List.of("Porto", "80.25"), List.of("Braga", "42.0")),
                query("existingCsv", "src/test/resources/spark/sales.csv", sql, false, "").get("data"));
        assertEquals(List.of(List.of("city", "string"), List.of("amount", "string")),
                keysAndTypes(query("existingCsv", "src/test/resources/spark/sales.csv", sql, true, "")));
    }

    @Test
    void queryOverJsonGivesRowsAndMetadata() throws Exception {
        String sql = "select id, city from sales where amount < 100";
        assertEquals(List.of(List.of(2L, "Porto"), List.of(3L, "Braga")),
                query("existingJson", "src/test/resources/spark/sales.json", sql, false, "").get("data"));
        assertEquals(List.of(List.of("id", "long"), List.of("city", "string")),
                keysAndTypes(query("existingJson", "src/test/resources/spark/sales.json", sql, true, "")));
    }

    @Test
    void parameterFromParamValuesIsBound() throws Exception {
        assertEquals(List.of(List.of("2")), query("existingCsv", "src/test/resources/spark/sales.csv",
                "select id from sales where city = {{city}}", false,
                "\"city\": [\"Porto\"]").get("data"));
    }

    @Test
    void queryOverMissingFileGivesError() throws Exception {
        assertNotNull(query("existingCsv", "src/test/resources/spark/none.csv", "select * from sales", false, "").get("error"));
    }
}
