package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class StaticSourceTest {

    @Test
    void staticRowsComeBackAfterTheirMetadata() throws Exception {
        Map<String, Object> result = Requests.run(Files.readString(Path.of("example/static-request.json")));

        List<?> data = (List<?>) result.get("data");
        assertEquals("sjson", result.get("format"));
        List<?> meta = (List<?>) data.get(0);
        assertEquals(List.of("id", "city", "sales"), meta.stream().map(m -> Requests.MAPPER.convertValue(m, Map.class).get("alias")).toList());
        assertEquals(List.of(List.of(1, "Lisbon", 120.5), List.of(2, "Porto", 80.25), List.of(3, "Braga", 42.0)), data.subList(1, 4));
    }
}
