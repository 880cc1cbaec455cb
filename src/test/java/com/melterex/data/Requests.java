package com.melterex.data;

import com.aivhub.data.dao.DatasetDetails;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melterex.data.services.SafeRunner;

import java.util.Map;

/** Reads a request as its caller does and runs it through SafeRunner as the example does. */
public final class Requests {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private Requests() {
    }

    public static DatasetDetails read(String json) throws Exception {
        return MAPPER.readValue(json, DatasetDetails.class);
    }

    public static Map<String, Object> run(DatasetDetails details) {
        return new SafeRunner().runProcess(details, details.getDeptCode(), details.getTraceid(), 0.8, 500, 4);
    }

    public static Map<String, Object> run(String json) throws Exception {
        return run(read(json));
    }
}
