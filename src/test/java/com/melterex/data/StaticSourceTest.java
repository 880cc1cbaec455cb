package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import com.aivhub.data.dao.DatasetDetails;
import com.melterex.data.jobservices.StaticServices;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class StaticSourceTest {

    @Test
    void staticRowsComeBackAfterTheirMetadata() throws Exception {
        Map<String, Object> result = Requests.run(Files.readString(Path.of("example/static-request.json")));

        List<?> data = (List<?>) result.get("data");
        assertEquals("sjson", result.get("format"));
        List<?> meta = (List<?>) data.get(0);
        assertEquals(List.of("id", "city", "sales"), Requests.field(meta, "alias"));
        assertEquals(List.of(List.of(1, "Lisbon", 120.5), List.of(2, "Porto", 80.25), List.of(3, "Braga", 42.0)), data.subList(1, 4));
    }

    @Test
    void metadataModeAnswersTheColumns() throws Exception {
        DatasetDetails details = Requests.read(Files.readString(Path.of("example/static-request.json")));
        details.setMetaFlag(true);

        assertEquals(List.of("id", "city", "sales"), Requests.field(Requests.run(details).get("metaData"), "alias"));
    }

    @Test
    void aColumnWhoseAliasDiffersFromItsKeyKeepsItsPlace() throws Exception {
        Map<String, Object> result = Requests.run(Files.readString(Path.of("example/static-request.json"))
                .replace("\"alias\": \"city\"", "\"alias\": \"town\""));

        List<?> data = (List<?>) result.get("data");
        assertEquals(List.of("id", "town", "sales"), Requests.field(data.get(0), "alias"));
        assertEquals(List.of(1, "Lisbon", 120.5), data.get(1));
    }

    @Test
    void anEmptySourceAnswersNoColumnsAndNoRows() throws Exception {
        String request = CdsSourceTest.request("\"sourceType\": \"empty\"", false);

        assertEquals(List.of(List.of()), Requests.run(request).get("data"));
        assertEquals(List.of(), Requests.run(request.replace("\"metaFlag\": false", "\"metaFlag\": true")).get("metaData"));
    }

    @Test
    void aColumnListedByItsAliasComesBack() throws Exception {
        List<?> data = (List<?>) Requests.run(Files.readString(Path.of("example/static-request.json")).replace("\"alias\": \"city\"", "\"alias\": \"town\"")
                .replace("\"staticData\":", "\"requiredCols\": [\"id\", \"town\"], \"staticData\":")).get("data");
        assertEquals(List.of("id", "town"), Requests.field(data.get(0), "alias"));
        assertEquals(List.of(1, "Lisbon"), data.get(1));
    }

    @Test
    void aNullCellOfAFormattedColumnStaysNull() throws Exception {
        String example = Files.readString(Path.of("example/static-request.json")).replace("\"type\": \"String\"", "\"type\": \"String\", \"ctype\": \"uppercase\"");
        List<?> data = (List<?>) Requests.run(example.replace("\\\"Porto\\\"", "null")).get("data");
        assertEquals(List.of(List.of(1, "LISBON", 120.5), Arrays.asList(2, null, 80.25), List.of(3, "BRAGA", 42.0)), data.subList(1, 4));
    }

    @Test
    void anAdvanceScriptColumnWithNoTypeIsRead() throws Exception {
        List<?> data = (List<?>) Requests.run(Files.readString(Path.of("example/static-request.json")).replace("\"type\": \"String\"", "\"ctype\": \"uppercase\"")
                .replace("\"staticData\":", "\"isAdvanceScript\": true, \"dataSourceType\": \"static\", \"staticData\":")).get("data");
        assertEquals(Map.of("id", 1, "city", "Lisbon", "sales", 120.5), data.get(1));
    }

    @Test
    void aReadWithNoMetadataListStillSendsItsRows() throws Exception {
        DatasetDetails details = Requests.read(CdsSourceTest.request("\"sourceType\": \"staticData\", \"staticData\": \"[{\\\"id\\\": 1}]\"", false));
        details.setMetaData(null);
        DatasetDetails.Source src = details.getSources().get(0);
        src.setRequiredCols(new ArrayList<>());
        List<Object> sent = new ArrayList<>();
        new StaticServices().getData(details, src, Map.of(), sent::add, "demo", "static");
        assertEquals(List.of(Map.of("id", 1), "STOP"), sent);
    }
}

