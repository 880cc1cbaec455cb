package com.melterex.data;

import com.aivhub.data.dao.DatasetDetails;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melterex.data.services.SafeRunner;

import java.util.List;
import java.util.Map;

/** Reads a request as its caller does and runs it through SafeRunner as the example does. */
public final class Requests {
    /**
     * One mapper serves every test, for reading requests and for converting metadata.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private Requests() {
    }

    public static DatasetDetails read(String json) throws Exception {
        return MAPPER.readValue(json, DatasetDetails.class);
    }

    public static Map<String, Object> run(DatasetDetails details) {
        // Every test runs through the same SafeRunner call with these fixed settings.
        return new SafeRunner().runProcess(details, details.getDeptCode(), details.getTraceid(), 0.8, 500, 4);
    }

    public static Map<String, Object> run(String json) throws Exception {
        return run(read(json));
    }

    /** One property of each entry of a metadata list, e.g. "alias". */
    public static List<Object> field(Object metaData, String name) {
        // convertValue accepts either a metadata bean or a map, so answers of either kind can be
        // read.
        return ((List<?>) metaData).stream().map(m -> MAPPER.convertValue(m, Map.class).get(name)).toList();
    }
}
