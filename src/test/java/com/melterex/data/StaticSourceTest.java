package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import com.aivhub.data.dao.DatasetDetails;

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
}
