/*
 * Drives existingJson sources end to end through Requests.run, which turns a formatted request
 * JSON into a SafeRunner result map, and checks its metaData, data, format and error entries. run
 * fills the shared REQUEST template, and columns reduces a metadata list to "key:type" strings so
 * column order and types compare as one list. Several tests chain two calls: a metaFlag run finds
 * the metadata, which is then edited and sent back on a data run.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aivhub.data.dao.DatasetDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class JsonSourceTest {
    /**
     * The data assertions below quote this fixture's three rows, and the metadata test expects its
     * columns as region, units, price, paid and sold.
     */
    private static final String FILE = "src/test/resources/json/sales.json";
    /**
     * Positional slots: %1$s is metaFlag, %2$s is the metadata JSON and is used twice, at dataset
     * and at source level, %3$s is the file path and %4$s is originalJson.
     */
    private static final String REQUEST = """
            {"deptCode": "test", "traceid": "json", "dsrc": "src/main/resources/datasources.json", "metaFlag": %1$s, "metaData": %2$s,
             "sources": [{"name": "sales", "sourceType": "existingJson", "metaData": %2$s, "filePath": "%3$s", "originalJson": %4$s}]}""";

    private static Map<String, Object> run(boolean metaFlag, Object metaData, String file, boolean originalJson) throws Exception {
        // metaData goes through Jackson, so List.of() becomes [] and a list of maps becomes a JSON
        // array of objects.
        return Requests.run(String.format(REQUEST, metaFlag, Requests.MAPPER.writeValueAsString(metaData), file, originalJson));
    }

    private static List<String> columns(Object metaData) {
        // Each entry must be a map, and a missing key or type shows up in the string as null, for
        // example "units:null".
        return Requests.MAPPER.convertValue(metaData, List.class).stream()
                .map(m -> ((Map<?, ?>) m).get("key") + ":" + ((Map<?, ?>) m).get("type")).toList();
    }

    @Test
    void metadataThenDataInTheOrderOfTheMetadataPassedBack() throws Exception {
        // Copied into a new ArrayList so the reversal below works on a list this test owns.
        List<Object> metaData = new ArrayList<>((List<?>) run(true, List.of(), FILE, false).get("metaData"));
        assertEquals(List.of("region:String", "units:Integer", "price:Number", "paid:Boolean", "sold:Date"), columns(metaData));
        Collections.reverse(metaData);
        Map<String, Object> result = run(false, metaData, FILE, false);

        List<?> data = (List<?>) result.get("data");
        assertEquals("sjson", result.get("format"));
        // The first element of data echoes the metadata in the reversed order that was sent, and
        // each later row follows that order, so the date comes first and the region last.
        assertEquals(List.of("sold:Date", "paid:Boolean", "price:Number", "units:Integer", "region:String"), columns(data.get(0)));
        assertEquals(List.of(List.of("2024-03-05", true, 2.5, 12, "North"), List.of("2024-04-18", false, 10.25, 7, "South"),
                List.of("2024-05-01", true, 1.75, 30, "East")), data.subList(1, data.size()));
    }

    @Test
    void originalJsonGivesTheDocumentBack() throws Exception {
        Map<String, Object> result = run(false, List.of(), FILE, true);
        assertEquals("nestedjson", result.get("format"));
        // With originalJson the file comes back as nestedjson, compared against Jackson's own
        // reading of the same file.
        assertEquals(Requests.MAPPER.readValue(new File(FILE), List.class), result.get("data"));
    }

    @Test
    void aFileThatIsNotThereGivesAnError() throws Exception {
        Map<String, Object> result = run(true, List.of(), "src/test/resources/json/missing.json", false);
        assertEquals("Not able to fetch data please check logs.", result.get("error"));
    }

    @Test
    void metadataSkipsALeadingByteOrderMarkAndTypesLongIntegersAsInteger() throws Exception {
        // event.json starts with a byte order mark, and the expected types put a long-sized number
        // under Integer.
        Object metaData = run(true, List.of(), "src/test/resources/json/event.json", false).get("metaData");
        assertEquals(List.of("event:String", "at:Integer", "day:Date"), columns(metaData));
    }

    @Test
    void originalJsonWithPathsReadsColumnsOutOfARootArray() throws Exception {
        // Each entry carries a JSONPath in ctype, and $[*].region selects region from every
        // element of the root array.
        List<Map<String, String>> paths = List.of(Map.of("key", "region", "alias", "region", "type", "String", "ctype", "$[*].region"),
                Map.of("key", "units", "alias", "units", "type", "Integer", "ctype", "$[*].units"));
        // the nestedjson answer is the first row
        assertEquals(List.of("North", 12), run(false, paths, FILE, true).get("data"));
    }

    @Test
    void requiredColumnsComeInTheOrderOfTheirMetadata() throws Exception {
        String metaData = Requests.MAPPER.writeValueAsString(run(true, List.of(), FILE, false).get("metaData"));
        // Read as a DatasetDetails rather than run straight away, so requiredCols can be set on
        // the source before the run.
        DatasetDetails details = Requests.read(String.format(REQUEST, false, metaData, FILE, false));
        details.getSources().get(0).setRequiredCols(List.of("sold", "paid", "price", "units", "region"));

        List<?> data = (List<?>) Requests.run(details).get("data");
        // requiredCols lists the columns in reverse, yet the output keeps the metadata order.
        assertEquals(List.of("region:String", "units:Integer", "price:Number", "paid:Boolean", "sold:Date"), columns(data.get(0)));
        assertEquals(List.of("North", 12, 2.5, true, "2024-03-05"), data.get(1));
    }
}
