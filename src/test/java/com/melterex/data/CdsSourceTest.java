/*
 * Reads local files through the cds, pds, stash, static and empty sources and checks that each
 * answer gives column metadata first and rows after. Most tests build a one-source request from
 * JSON text, run it through Requests.run and compare its data or metaData entry. The STOP test and
 * the no-metadata test call a service's getData or getMetaData directly, with a list as consumer,
 * so they can inspect the raw sequence that ends in the STOP marker. The files under
 * src/test/resources/cds/ cover both the .sjson and the .json layout.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melterex.data.jobservices.CDSServices;
import com.melterex.data.jobservices.EmptyServices;
import com.melterex.data.jobservices.PDSService;
import com.melterex.data.jobservices.StashServices;
import com.melterex.data.jobservices.StaticServices;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class CdsSourceTest {

    /**
     * The folder of the test files. pds and stash sources name the folder, cds sources a file in
     * it.
     */
    static final String DIR = "src/test/resources/cds/";
    /**
     * The pds source gets the folder plus the map file pds.json, which decides the file read for
     * the source named cities.
     */
    static final String PDS = "\"sourceType\": \"pds\", \"filePath\": \"" + DIR + "\", \"metaDataFilePath\": \"" + DIR + "pds.json\"";

    /** A request for one source named "cities", the source's own fields given as JSON. */
    static String request(String source, boolean metaFlag) {
        // metaFlag true asks for columns only. dsrc points at the application's own datasources
        // list.
        return "{\"deptCode\": \"demo\", \"traceid\": \"cds\", \"dsrc\": \"src/main/resources/datasources.json\", \"metaFlag\": "
                + metaFlag + ", \"sources\": [{\"name\": \"cities\", " + source + "}]}";
    }

    static String cds(String file) {
        return "\"sourceType\": \"cds\", \"filePath\": \"" + DIR + file + "\"";
    }

    @Test
    void eitherLayoutComesBackAsMetadataThenRows() throws Exception {
        // The sample request reads the .sjson layout and cities.json the .json layout. Both give
        // an alias list, then rows with ids kept as integers, not strings.
        List<?> sjson = (List<?>) Requests.run(Files.readString(Path.of("example/cds-request.json"))).get("data");
        assertEquals(List.of("id", "city"), Requests.field(sjson.get(0), "alias"));
        assertEquals(List.of(List.of(1, "Lisbon"), List.of(2, "Porto"), List.of(3, "Braga")), sjson.subList(1, sjson.size()));

        List<?> json = (List<?>) Requests.run(request(cds("cities.json"), false)).get("data");
        assertEquals(List.of("id", "city"), Requests.field(json.get(0), "alias"));
        assertEquals(List.of(List.of(4, "Faro"), List.of(5, "Evora")), json.subList(1, json.size()));
    }

    @Test
    void metadataModeAnswersTheColumnsOfEitherLayout() throws Exception {
        // rows.json gives the same two columns as the other layouts. The file name is the
        // assertion message, so a failure shows which file broke.
        for (String file : List.of("cities.sjson", "cities.json", "rows.json")) {
            assertEquals(List.of("id", "city"), Requests.field(Requests.run(request(cds(file), true)).get("metaData"), "alias"), file);
        }
    }

    @Test
    void aFileThatIsNotThereAnswersWithAnError() throws Exception {
        // A missing file does not throw to the caller: the result holds the generic error text and
        // an empty data list.
        Map<String, Object> result = Requests.run(request(cds("nothere.sjson"), false));
        assertEquals("Not able to fetch data please check logs.", result.get("error"));
        assertEquals(List.of(), result.get("data"));
    }

    @Test
    void pdsReadsTheFileThatItsMapNamesForTheSource() throws Exception {
        // pds gives the same rows as the sjson sample, and its metadata mode gives the same
        // aliases.
        List<?> data = (List<?>) Requests.run(request(PDS, false)).get("data");
        assertEquals(List.of("id", "city"), Requests.field(data.get(0), "alias"));
        assertEquals(List.of(List.of(1, "Lisbon"), List.of(2, "Porto"), List.of(3, "Braga")), data.subList(1, data.size()));
        assertEquals(List.of("id", "city"), Requests.field(Requests.run(request(PDS, true)).get("metaData"), "alias"));
    }

    @Test
    void everyReadEndsWithExactlyOneStop() throws Exception {
        // The static source's fields come from the example request. name is dropped, since request
        // adds its own, and the outer braces are stripped so the fields splice into request's
        // template.
        ObjectNode example = (ObjectNode) Requests.MAPPER.readTree(Files.readString(Path.of("example/static-request.json"))).get("sources").get(0);
        String staticSource = example.without("name").toString().replaceAll("^\\{|\\}$", "");
        // A stash source over the folder whose group file name is filled in below. The groupsParam
        // filter, year gte 2023, sends the read through parameter filtering.
        String stash = "\"sourceType\": \"stash\", \"filePath\": \"" + DIR + "\", \"groupFileName\": \"%s\", \"params\": {\"groupsParam\": "
                + "{\"year\": {\"condition\": \"gte\", \"paraDataType\": \"Integer\", \"value1\": [2023]}}}";
        // Each service is paired with the sources it reads, including the nothere files, so the
        // failure paths must end in STOP too.
        Map<CommonDatasource, List<String>> reads = Map.of(
                new CDSServices(), List.of(cds("cities.sjson"), cds("cities.json"), cds("rows.json"), cds("nothere.sjson")),
                new PDSService(), List.of(PDS),
                new StashServices(), List.of(String.format(stash, "years"), String.format(stash, "nothere")),
                new StaticServices(), List.of(staticSource),
                new EmptyServices(), List.of("\"sourceType\": \"empty\""));
        for (Map.Entry<CommonDatasource, List<String>> kind : reads.entrySet()) {
            for (String source : kind.getValue()) {
                // Both modes for every source, so every combination is checked.
                for (boolean metaFlag : new boolean[] {false, true}) {
                    DatasetDetails details = Requests.read(request(source, metaFlag));
                    DatasetDetails.Source src = details.getSources().get(0);
                    // An empty list, which for the cds read in
                    // aReadWithNoMetadataListStillSendsItsRows still yields every column.
                    src.setRequiredCols(new ArrayList<>());
                    List<Object> sent = new ArrayList<>();
                    if (metaFlag) {
                        kind.getKey().getMetaData(details, src, Map.of(), sent::add, "demo", "cds");
                    } else {
                        kind.getKey().getData(details, src, Map.of(), sent::add, "demo", "cds");
                    }
                    String read = source + (metaFlag ? " (metaFlag)" : "");
                    // For every service, file and mode, missing files included, there is exactly
                    // one STOP and nothing comes after it.
                    assertEquals(1, Collections.frequency(sent, "STOP"), read);
                    assertEquals("STOP", sent.get(sent.size() - 1), read);
                }
            }
        }
    }

    static List<?> data(String request) throws Exception {
        return (List<?>) Requests.run(request).get("data");
    }

    @Test
    void aClientScriptInfoEntryBeforeTheRowsIsSkipped() throws Exception {
        List<?> sjson = data(request(cds("script.sjson"), false));
        // The script info entry at the start of each file is skipped: the first row read is 7 from
        // script.sjson and 8 from script.json, under the single id column.
        assertEquals(List.of(List.of("id"), List.of(7)), List.of(Requests.field(sjson.get(0), "alias"), sjson.get(1)));
        List<?> json = data(request(cds("script.json"), false));
        assertEquals(List.of(List.of("id"), List.of(8)), List.of(Requests.field(json.get(0), "alias"), json.get(1)));
    }

    @Test
    void aColumnSubsetComesBackWithItsOwnMetadataAndFormat() throws Exception {
        // requiredCols narrows names.sjson to city, so both the metadata and the row shrink to
        // that one column.
        String names = cds("names.sjson") + ", \"requiredCols\": [\"city\"]";
        List<?> sjson = data(request(names, false));
        assertEquals(List.of(List.of("city"), List.of("Lisbon")), List.of(Requests.field(sjson.get(0), "alias"), sjson.get(1)));
        // Metadata where name has an uppercase ctype. name is not required, so the row is just
        // Lisbon. replace also inserts the same list at request level, ahead of sources.
        String meta = "[{\"key\": \"name\", \"alias\": \"name\", \"type\": \"String\", \"ctype\": \"uppercase\"}, "
                + "{\"key\": \"city\", \"alias\": \"city\", \"type\": \"String\"}]";
        List<?> given = data(request(names + ", \"metaData\": " + meta, false).replace("\"sources\"", "\"metaData\": " + meta + ", \"sources\""));
        assertEquals(List.of("Lisbon"), given.get(1));
        // The json layout narrows the same way, giving Faro under city.
        List<?> json = data(request(cds("cities.json") + ", \"requiredCols\": [\"city\"]", false));
        assertEquals(List.of(List.of("city"), List.of("Faro")), List.of(Requests.field(json.get(0), "alias"), json.get(1)));
    }

    @Test
    void theColumnsThatMetadataModeAnswersReadTheRowsAgain() throws Exception {
        // Round trip: the metadata that metadata mode answers is passed back at both levels. The
        // first row must still read 1 and Lisbon for sjson, 4 and Faro for json.
        for (Map.Entry<String, List<?>> file : Map.<String, List<?>>of("cities.sjson", List.of(1, "Lisbon"), "cities.json", List.of(4, "Faro")).entrySet()) {
            String meta = Requests.MAPPER.writeValueAsString(Requests.run(request(cds(file.getKey()), true)).get("metaData"));
            String passedBack = request(cds(file.getKey()) + ", \"metaData\": " + meta, false).replace("\"sources\"", "\"metaData\": " + meta + ", \"sources\"");
            assertEquals(file.getValue(), data(passedBack).get(1), file.getKey());
        }
    }

    @Test
    void aReadWithNoMetadataListStillSendsItsRows() throws Exception {
        // The request-level metadata list is null, yet getData sends the three rows and STOP with
        // no metadata entry in front.
        DatasetDetails details = Requests.read(request(cds("cities.sjson"), false));
        details.setMetaData(null);
        DatasetDetails.Source src = details.getSources().get(0);
        src.setRequiredCols(new ArrayList<>());
        List<Object> sent = new ArrayList<>();
        new CDSServices().getData(details, src, Map.of(), sent::add, "demo", "cds");
        assertEquals(List.of(List.of(1, "Lisbon"), List.of(2, "Porto"), List.of(3, "Braga"), "STOP"), sent);
    }

    @Test
    void jsonRowsComeBackWholeAfterTheColumnsOfTheFirstRow() throws Exception {
        // extra.json's rows do not all have the same fields. The columns come from the first row
        // only, but the second data row keeps values past id and city, so only its first two
        // values are compared.
        List<?> extra = data(request(cds("extra.json"), false));
        assertEquals(List.of("id", "city"), Requests.field(extra.get(0), "alias"));
        assertEquals(List.of(2, "Evora"), ((List<?>) extra.get(2)).subList(0, 2));
        // Nested values stay as parsed lists and maps, a null inside a map included. singletonMap
        // is used because Map.of rejects null values.
        List<?> tags = data(request(cds("tags.json"), false));
        assertEquals(List.of(List.of(1, List.of(Collections.singletonMap("b", null))), List.of(2, List.of(Map.of("ok", true)))),
                tags.subList(1, tags.size()));
    }

    @Test
    void metadataModeAnswersTheColumnsOfAJsonFileWithNoRows() throws Exception {
        // empty.json has no rows, yet metadata mode still answers its id column.
        assertEquals(List.of("id"), Requests.field(Requests.run(request(cds("empty.json"), true)).get("metaData"), "alias"));
    }
}
