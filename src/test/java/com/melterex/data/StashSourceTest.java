package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import com.melterex.data.jobservices.StashServices;

@SpringBootTest(classes = UnifiedlayerApplication.class)
class StashSourceTest {

    /** years.metadata names cities.sjson for year 2023 and cities.json for year 2024. */
    static String request(String filter, boolean metaFlag) {
        return CdsSourceTest.request("\"sourceType\": \"stash\", \"filePath\": \"" + CdsSourceTest.DIR + "\", \"groupFileName\": \"years\", "
                + "\"params\": {\"groupsParam\": {\"year\": " + filter + "}}", metaFlag);
    }

    @Test
    void theFiltersPickTheFilesWhoseRowsComeBack() throws Exception {
        String only2024 = "{\"condition\": \"eq\", \"paraDataType\": \"Integer\", \"value1\": [2024]}";
        List<?> data = (List<?>) Requests.run(request(only2024, false)).get("data");
        assertEquals(List.of("id", "city"), Requests.field(data.get(0), "alias"));
        assertEquals(List.of(List.of(4, "Faro"), List.of(5, "Evora")), data.subList(1, data.size()));

        List<?> both = (List<?>) Requests.run(request("{\"condition\": \"gte\", \"paraDataType\": \"Integer\", \"value1\": [2023]}", false))
                .get("data");
        assertEquals(List.of("id", "city"), Requests.field(both.get(0), "alias"));
        assertEquals(List.of(List.of(1, "Lisbon"), List.of(2, "Porto"), List.of(3, "Braga"), List.of(4, "Faro"), List.of(5, "Evora")),
                both.subList(1, both.size()));

        assertEquals(List.of("id", "city"), Requests.field(Requests.run(request(only2024, true)).get("metaData"), "alias"));
    }

    static boolean matches(String file, String condition, String type, List<?> value1, List<?> value2) {
        Map<String, Object> filter = new HashMap<>(Map.of("condition", condition, "paraDataType", type, "value1", value1));
        filter.put("value2", value2);
        return new StashServices().filterData(file, Map.of("f", filter), "ann", "sales,hr", "demo", "demo", "stash");
    }

    @Test
    void eachConditionComparesTheValueAfterTheGroupKey() {
        assertTrue(matches("region::North", "eq", "String", List.of("north"), null));
        assertTrue(matches("owner::ann", "eq", "String", List.of("getOwner()"), null));
        assertTrue(matches("region::North", "in", "String", List.of("South", "NORTH"), null));
        assertFalse(matches("region::North", "nin", "String", List.of("South", "NORTH"), null));
        assertTrue(matches("rate::1.5", "gt", "Decimal", List.of(1.25), null));
        assertTrue(matches("day::2024-03-05", "lte", "Date", List.of("2024-03-05"), null));
        assertTrue(matches("year::2024", "btw", "Integer", List.of(2020), List.of(2024)));
        assertFalse(matches("year::2024", "ntbtw", "Integer", List.of(2020), List.of(2024)));
    }

    @Test
    void theRolesPlaceholderStandsForEachRole() {
        assertTrue(matches("role::hr", "in", "String", List.of("getRoles()"), null));
        assertFalse(matches("role::hr", "nin", "String", List.of("getRoles()"), null));
        assertTrue(matches("role::sales", "eq", "String", List.of("getRoles()"), null));
    }
}
