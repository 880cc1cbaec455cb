package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aivhub.data.dao.DatasetDetails;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melterex.data.services.SafeRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class StaticSourceTest {

    @Test
    void staticRowsComeBackAfterTheirMetadata() throws Exception {
        DatasetDetails details = new ObjectMapper().readValue(new File("example/static-request.json"), DatasetDetails.class);

        Map<String, Object> result = new SafeRunner().runProcess(details, details.getDeptCode(), details.getTraceid(), 0.8, 500, 4);

        List<?> data = (List<?>) result.get("data");
        assertEquals("sjson", result.get("format"));
        List<?> meta = (List<?>) data.get(0);
        assertEquals(List.of("id", "city", "sales"), meta.stream().map(m -> new ObjectMapper().convertValue(m, Map.class).get("alias")).toList());
        assertEquals(List.of(List.of(1, "Lisbon", 120.5), List.of(2, "Porto", 80.25), List.of(3, "Braga", 42.0)), data.subList(1, 4));
    }
}
