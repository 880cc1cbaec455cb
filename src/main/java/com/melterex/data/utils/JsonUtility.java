/*
 * Turns JSON text into tabular rows and infers column metadata for a dataset. convertJsonToData
 * either hands the whole parsed document to the consumer, or reads one column per nestParams entry
 * by JSONPath, falling back to top-level field lookups, and then zips the columns into rows. The
 * metadata methods name columns after the keys of the first object and type each one through
 * determineDataType. The string-based "old" variants parse the full text, while the JsonParser
 * variants stream tokens and skip the rest. Failures are not thrown; they reach the same consumer
 * as error message strings, so consumers receive either data or text.
 */
package com.melterex.data.utils;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class JsonUtility implements Serializable {
    /**
     * Shared by every method here and configured once in the constructor, so its settings apply to
     * all parsing and writing.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Configuration jsonPathConfig;

    public JsonUtility() {
        objectMapper.registerModule(new JavaTimeModule());
        // Lets binding to typed classes ignore properties they do not declare instead of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Builds a Jackson-backed JsonPath configuration whose SUPPRESS_EXCEPTIONS option makes
        // reads of missing paths return null or an empty list rather than throw.
        jsonPathConfig = Configuration.builder()
                .jsonProvider(new JacksonJsonProvider())
                .mappingProvider(new JacksonMappingProvider())
                .options(Option.SUPPRESS_EXCEPTIONS)
                .build();
    }

    public void convertJsonToData(Map<String, String> nestParams, String json,
                                  Consumer<Object> consumer, int recordLimit, List<String> colRequested) {
        // Null or empty input produces nothing: the consumer is never called.
        if (json == null || json.isEmpty()) {
            return;
        }

        // Without column mappings, the whole document becomes one item of Jackson's generic types
        // (maps, lists, strings, numbers, booleans, null).
        if (nestParams == null || nestParams.isEmpty()) {
            try {
                Object parsedJson = objectMapper.readValue(json, Object.class);
                consumer.accept(parsedJson);
            } catch (Exception e) {
                consumer.accept("Error parsing JSON: " + e.getMessage());
            }
            return;
        }

        try {
            // A malformed document fails here and jumps to the outer catch, which emits a single
            // error string and no rows.
            DocumentContext jsonContext = JsonPath.parse(json);
            // A root array has no top-level keys, so the field-name fallbacks find nothing in it.
            Object root = objectMapper.readValue(json, Object.class);
            // jsonMap is null when the root is an array or scalar, and getValueByFieldName then
            // returns null for every fallback.
            Map<String, Object> jsonMap = root instanceof Map ? (Map<String, Object>) root : null;
            List<List<Object>> dataToHandle = new ArrayList<>();
            // Tracks the length of the longest column, which becomes the number of rows.
            int size = 0;

            Map<String, String> filteredNestParams = nestParams;
            if (colRequested != null && !colRequested.isEmpty()) {
                // Only requested columns are kept; a requested name with no entry in nestParams
                // yields no column. The columns keep nestParams' order, the order of the metadata.
                filteredNestParams = nestParams.entrySet().stream()
                        .filter(filterEntry -> colRequested.contains(filterEntry.getKey()))
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (existing, replacement) -> existing,
                                LinkedHashMap::new));
            }

            // Each column adds exactly one list to dataToHandle, in column order, so index j of
            // every row belongs to column j.
            for (Map.Entry<String, String> entry : filteredNestParams.entrySet()) {
                String columnName = entry.getKey();
                String nestParam = entry.getValue();

                try {
                    List<Object> value = null;
                    // A null or blank path skips JSONPath and looks the column name up directly
                    // among the top-level keys.
                    if (nestParam != null && !nestParam.trim().isEmpty()) {
                        try {
                            // A list result, such as from "$.items[*].price", becomes the column's
                            // values. Any other result, including a map or null, becomes a
                            // one-element column.
                            Object val = jsonContext.read(nestParam);
                            if (val instanceof List) {
                                value = (List<Object>) val;
                            } else {
                                value = Collections.singletonList(val);
                            }
                        } catch (Exception e) {
                            // JSONPath not found, try direct access by field name
                            String fieldName = extractFieldNameFromPath(nestParam);
                            Object fieldValue = getValueByFieldName(jsonMap, fieldName);

                            if (fieldValue != null) {
                                if (fieldValue instanceof List) {
                                    value = (List<Object>) fieldValue;
                                } else {
                                    value = Collections.singletonList(fieldValue);
                                }
                            } else {
                                fieldValue = getValueByFieldName(jsonMap, columnName);
                                if (fieldValue != null) {
                                    if (fieldValue instanceof List) {
                                        value = (List<Object>) fieldValue;
                                    } else {
                                        value = Collections.singletonList(fieldValue);
                                    }
                                } else {
                                    value = Collections.singletonList(" ");
                                }
                            }
                            System.err.println("JSONPath not found: " + nestParam + " - Using direct field access");
                        }
                    } else {
                        Object fieldValue = getValueByFieldName(jsonMap, columnName);
                        if (fieldValue != null) {
                            if (fieldValue instanceof List) {
                                value = (List<Object>) fieldValue;
                            } else {
                                value = Collections.singletonList(fieldValue);
                            }
                        } else {
                            value = Collections.singletonList(" ");
                        }
                    }

                    // Example: columns of lengths 3, 1 and 5 leave size at 5.
                    if (value != null && value.size() > size) {
                        size = value.size();
                    }
                    dataToHandle.add(value);
                } catch (Exception e) {
                    // A failure anywhere in the column still adds one placeholder list, so later
                    // columns do not shift into the wrong row positions.
                    System.err.println("Error with JsonPath for column " + columnName + ": " + e.getMessage());
                    Object fieldValue = getValueByFieldName(jsonMap, columnName);
                    if (fieldValue != null) {
                        if (fieldValue instanceof List) {
                            dataToHandle.add((List<Object>) fieldValue);
                        } else {
                            dataToHandle.add(Collections.singletonList(fieldValue));
                        }
                    } else {
                        dataToHandle.add(Collections.singletonList(" "));
                    }
                }
            }

            // A recordLimit of zero or less means no limit. With size 10, a limit of 3 gives 3
            // rows and a limit of 20 gives 10.
            int processSize = (recordLimit > 0 && recordLimit < size) ? recordLimit : size;

            if (processSize > 0) {
                // Builds row i from element i of each column. A shorter column is padded with " "
                // rather than repeated, so columns [a,b,c] and [x] give rows [a,x], [b," "], [c,"
                // "].
                for (int i = 0; i < processSize; i++) {
                    List<Object> dataElement = new ArrayList<>();
                    for (List<Object> data : dataToHandle) {
                        if (data.size() > i) {
                            dataElement.add(data.get(i));
                        } else {
                            dataElement.add(" ");
                        }
                    }
                    consumer.accept(dataElement);
                }
            }
        } catch (Exception e) {
            // Rows already passed to the consumer stay delivered; only the remainder is replaced
            // by this message.
            consumer.accept("Error processing JSON element: " + e.getMessage());
        }
    }

    /**
     * Keeps only what follows the last dot and strips "[n]" and "[*]". Example: "$.data.items[*]"
     * gives "items". A path without dots, such as bracket notation, comes back whole and so
     * matches no key.
     */
    private String extractFieldNameFromPath(String jsonPath) {
        if (jsonPath == null || jsonPath.isEmpty()) {
            return "";
        }

        String[] segments = jsonPath.split("\\.");
        String lastSegment = segments[segments.length - 1];
        return lastSegment.replaceAll("\\[\\d+\\]", "").replaceAll("\\[\\*\\]", "");
    }

    /**
     * Looks only at top-level keys; nested keys are never searched. A key present with a JSON null
     * value returns null, the same as an absent key, so callers treat both as missing.
     */
    private Object getValueByFieldName(Map<String, Object> jsonMap, String fieldName) {
        if (jsonMap == null || fieldName == null) {
            return null;
        }

        if (jsonMap.containsKey(fieldName)) {
            return jsonMap.get(fieldName);
        }
        return null;
    }

    /**
     * Requires the text to be an array of objects; anything else is reported through the consumer.
     * Only the first element's keys become columns. An empty array returns without touching
     * details.
     */
    public void extractMetadataFromArrayold(String json, Consumer<Object> consumer, DatasetDetails details) {
        try {
            List<Map<String, Object>> items = objectMapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {
            });

            if (items.isEmpty()) {
                return;
            }

            Map<String, Object> firstItem = items.get(0);
            List<MetaData> metaDataList = new ArrayList<>();

            for (Map.Entry<String, Object> entry : firstItem.entrySet()) {
                MetaData metaData = new MetaData();
                String key = entry.getKey();

                metaData.setAlias(key);
                metaData.setKey(key);

                Object value = entry.getValue();
                String dataType;

                // Nested maps and lists are typed "Object" without inspection. Other values are
                // typed from a single sample, so a JSON null yields "String", since
                // determineDataType skips nulls and falls back to String.
                if (value instanceof Map || value instanceof List) {
                    dataType = "Object";
                } else {
                    List<Object> sampleValue = Collections.singletonList(value);
                    dataType = determineDataType(sampleValue);
                }

                metaData.setType(dataType);
                metaDataList.add(metaData);
            }

            details.setMetaData(metaDataList);
        } catch (Exception e) {
            consumer.accept("Error processing JSON array metadata: " + e.getMessage());
        }
    }

    /**
     * Requires the text to be a JSON object; each root key becomes a column, typed exactly as in
     * extractMetadataFromArrayold.
     */
    public void extractMetadataFromObjectold(String json, Consumer<Object> consumer, DatasetDetails details) {
        try {

            Map<String, Object> jsonMap = objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {
            });
            List<MetaData> metaDataList = new ArrayList<>();

            for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
                MetaData metaData = new MetaData();
                String key = entry.getKey();

                metaData.setAlias(key);
                metaData.setKey(key);

                Object value = entry.getValue();
                String dataType;

                if (value instanceof Map || value instanceof List) {
                    dataType = "Object";
                } else {
                    List<Object> sampleValue = Collections.singletonList(value);
                    dataType = determineDataType(sampleValue);
                }

                metaData.setType(dataType);
                metaDataList.add(metaData);
            }

            details.setMetaData(metaDataList);
        } catch (Exception e) {
            consumer.accept("Error processing JSON object metadata: " + e.getMessage());
        }
    }


    /**
     * Expects the parser positioned on the array's START_ARRAY, so nextToken steps into the
     * elements. Metadata comes from the first object element only. If the loop hits END_ARRAY
     * first, arrayEnded stays true and details gets an empty list.
     */
    public void extractMetadataFromArray(JsonParser parser, Consumer<Object> consumer, DatasetDetails details) {
        try {

            List<MetaData> metaDataList = new ArrayList<>();
            Set<String> processedFields = new HashSet<>();
            boolean arrayEnded = true;
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                if (parser.currentToken() == JsonToken.START_OBJECT) {
                    processObjectFields(parser, metaDataList, processedFields, consumer);
                    arrayEnded = false;
                    break;
                }
            }


            // Set before the rest of the array is skipped, so a failure while skipping still
            // leaves the collected metadata in details.
            details.setMetaData(metaDataList);

            // skip the remaining elements only if the array was not already consumed
            if (!arrayEnded) {
                // After processObjectFields the parser sits on the first object's END_OBJECT. Each
                // later element's subtree is skipped, leaving the parser on the array's END_ARRAY
                // for the caller.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    parser.skipChildren();
                }
            }

        } catch (Exception e) {
            consumer.accept("Error processing JSON object metadata: " + e.getMessage());
        }
    }

    /**
     * Expects the parser on the object's START_OBJECT and consumes tokens through its matching
     * END_OBJECT.
     */
    public void extractMetadataFromObject(JsonParser parser, Consumer<Object> consumer, DatasetDetails details) {
        try {
            List<MetaData> metaDataList = new ArrayList<>();
            Set<String> processedFields = new HashSet<>();
            processObjectFields(parser, metaDataList, processedFields, consumer);

            details.setMetaData(metaDataList);
        } catch (Exception e) {
            consumer.accept("Error processing JSON object metadata: " + e.getMessage());
        }
    }

    /**
     * Each pass starts on a FIELD_NAME and moves onto its value before reading it. A repeated key
     * has its value skipped, so the first occurrence decides the type. A caught error stops the
     * scan, but fields already added stay in metaDataList because it is filled in place.
     */
    private void processObjectFields(JsonParser parser, List<MetaData> metaDataList,
                                     Set<String> processedFields, Consumer<Object> consumer) {
        try {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();

                if (fieldName != null && !processedFields.contains(fieldName)) {
                    processedFields.add(fieldName);
                    JsonToken valueToken = parser.nextToken();

                    MetaData metaData = new MetaData();
                    metaData.setAlias(fieldName);
                    metaData.setKey(fieldName);

                    // skipChildren moves to the matching end token, so the loop's next nextToken
                    // lands on the following field name rather than inside the nested value.
                    if (valueToken == JsonToken.START_OBJECT || valueToken == JsonToken.START_ARRAY) {

                        metaData.setType("Object");
                        parser.skipChildren();
                    } else {

                        Object sampleValue = parseValue(parser, valueToken, consumer);
                        metaData.setType(determineDataType(Collections.singletonList(sampleValue)));
                    }
                    metaDataList.add(metaData);
                } else {
                    // On a scalar value skipChildren does nothing; on an object or array it
                    // consumes the whole subtree.
                    parser.nextToken();
                    parser.skipChildren();
                }
            }
        } catch (Exception e) {
            consumer.accept("Error processing JSON object metadata: " + e.getMessage());
        }
    }

    /**
     * Turns the current scalar token into a Java sample for typing: strings in digit form
     * nnnn-nn-nn become java.sql.Date, and other types map directly. Any failure, such as
     * Date.valueOf rejecting the text, is reported and yields null, which is typed "String".
     */
    private Object parseValue(JsonParser parser, JsonToken token, Consumer<Object> consumer) {
        try {
            switch (token) {
                case VALUE_STRING:
                    String text = parser.getText();

                    if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                        return Date.valueOf(text);
                    }
                    return text;

                // An integer too large for a long makes getLongValue throw, so it ends in the
                // catch and yields null.
                case VALUE_NUMBER_INT:
                    // Integers beyond the int range, such as millisecond timestamps, are read as
                    // longs.
                    return parser.getLongValue();
                case VALUE_NUMBER_FLOAT:
                    return parser.getDoubleValue();
                case VALUE_TRUE:
                    return true;
                case VALUE_FALSE:
                    return false;
                case VALUE_NULL:
                // JSON null, and any token not listed, gives no sample value.
                default:
                    return null;
            }
        } catch (Exception e) {
            consumer.accept("Error processing JSON object metadata: " + e.getMessage());
            return null;
        }
    }


    /**
     * Rules in order: nulls are ignored, any map or list forces "Object", Integer together with
     * Number collapses to "Number", and one remaining type is returned, otherwise "String".
     * Examples: [1, 2.5] gives Number, [1, "a"] gives String, [null] gives String, and a lone
     * BigDecimal falls into the last branch and gives Object.
     */
    private String determineDataType(List<Object> values) {
        if (values == null || values.isEmpty()) {
            return "String";
        }

        Set<String> types = new HashSet<>();
        boolean hasComplexObject = false;

        for (Object value : values) {
            if (value == null) {
                continue;
            }

            if (value instanceof Map || value instanceof List) {
                hasComplexObject = true;
                types.add("Object");
            } else if (value instanceof Integer || value instanceof Long) {
                types.add("Integer");
            } else if (value instanceof Float || value instanceof Double) {
                types.add("Number");
            } else if (value instanceof String) {
                String strValue = (String) value;
                // Only the shape is checked, so strings with out-of-range month or day digits are
                // still typed "Date" here.
                if (strValue.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    types.add("Date");
                } else {
                    types.add("String");
                }
            } else if (value instanceof Boolean) {
                types.add("Boolean");
            } else if (value instanceof Date) {
                types.add("Date");
            } else {
                types.add("Object");
            }
        }

        if (types.contains("Number") && types.contains("Integer")) {
            types.remove("Integer");
        }

        if (hasComplexObject) {
            return "Object";
        }

        return types.size() == 1 ? types.iterator().next() : "String";
    }

    /**
     * Writes maps, lists and scalars alike as JSON text through the shared mapper, so a string
     * gains quotes and null becomes the literal null. The checked exception is rethrown unchecked.
     */
    private String encode(Object value) {
        try {

            if (value instanceof Map || value instanceof List) {
                return objectMapper.writeValueAsString(value);

            } else {
                return objectMapper.writeValueAsString(value);
            }
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }


}
