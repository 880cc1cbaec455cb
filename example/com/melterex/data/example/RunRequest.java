package com.melterex.data.example;

import com.aivhub.data.dao.DatasetDetails;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melterex.data.UnifiedlayerApplication;
import com.melterex.data.services.SafeRunner;

import java.io.File;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The caller's part of a dataset request: starts the Spring context, reads the request JSON file
 * named by the first argument, runs it and prints the answer as JSON.
 */
public class RunRequest {

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(UnifiedlayerApplication.class);
        ObjectMapper mapper = new ObjectMapper();
        // args[0] is required; without it this throws before any file is read. Unknown JSON keys
        // are skipped rather than failing.
        DatasetDetails details = mapper.readValue(new File(args[0]), DatasetDetails.class);
        // deptCode and traceid are taken from the request file itself.
        Map<String, Object> result = new SafeRunner().runProcess(details, details.getDeptCode(), details.getTraceid(), 0.8, 500, 4);
        System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result));
        // Exits with the context's exit code once the context is closed.
        System.exit(SpringApplication.exit(context));
    }
}
