/*
 * Turns JSON, given either as a file path or as raw JSON text, into rows and column metadata that
 * are pushed one object at a time into a Consumer. iterateJsonData streams a root array element by
 * element through a Jackson parser and hands each object to JsonUtility while counting toward the
 * record limit; a root object or an original-JSON source is read whole and converted in one go.
 * getMetaDataFromFile reads a bounded character sample, cut to the first array element or a
 * brace-balanced object, and getMetaDataFromJson dispatches on the root token to JsonUtility's
 * extractors before sending details.getMetaData(). nestedJsonToTable flattens objects into dotted
 * and indexed path columns through parseObject, parseArray and getValue, then emits a typed header
 * list followed by one value list per row. The data path signals completion with "STOP"; the
 * metadata and table paths do not send it.
 */
package com.melterex.data.utils;

import com.melterex.data.jobservices.JsonService;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class JsonCommon implements Serializable {
	
	/**
	 * This is the character cap for the metadata sample. readJsonSample and
	 * extractFirstArrayElement stop reading once this many characters have been consumed.
	 */
	private static final int SAMPLE_SIZE = 10000;

	/**
	 * When isFile is false, filePath holds the JSON text itself and is parsed directly. The
	 * metadata map built below maps each key to its ctype. A null ctype becomes "", a duplicate
	 * key keeps its first entry, and LinkedHashMap keeps the metadata order.
	 */
	public void iterateJsonData(String filePath, boolean isFile, DatasetDetails.Source source,
								DatasetDetails details, Consumer<Object> buf,
								String deptCode, String traceid) {
		try {

			File jsonFile = null;
			if (isFile) {
				jsonFile = new File(filePath);
				if (!jsonFile.exists() || !jsonFile.isFile()) {
					AuditLoggerUtil.log(6, 2, JsonService.class,
							"JSON file not found: " + filePath, traceid, deptCode, null);
					buf.accept("STOP");
					return;
				}
			}

			// Prepare metadata map
			Map<String, String> nestParamMap = details.getMetaData().stream()
					.collect(Collectors.toMap(
							MetaData::getKey,
							m -> m.getCtype() == null ? "" : m.getCtype(),
							(existing, replacement) -> existing,
							LinkedHashMap::new
					));

			int recordLimit = details.getRecordLimit();
			List<String> colRequested = source.getRequiredCols();

			JsonFactory factory = new JsonFactory();
			// try-with-resources closes the parser on both paths. The String overload parses
			// in-memory text, while the File overload reads from disk.
			try (JsonParser parser = isFile ? factory.createParser(jsonFile) : factory.createParser(filePath)) {
				JsonToken token = parser.nextToken(); // Read first token

				// The originalJson flag forces the whole-document branch even when the root is an
				// array. A top-level array is streamed element by element only when the flag is
				// false.
				if (token == JsonToken.START_ARRAY && !source.isOriginalJson()) {
					// JSON array case
					processJsonArray(parser, nestParamMap, buf, deptCode, traceid, recordLimit, colRequested);

				} else if (token == JsonToken.START_OBJECT || source.isOriginalJson()) {
					// Single JSON object case
					String objJson = readCompleteObject(parser);
					// readCompleteObject materialises the entire root value as a tree before
					// conversion, so a large single-object document is held in memory.
					getData(objJson, source, details, buf);
				} else {
					// This branch is reached for a scalar root, or for empty input where nextToken
					// returns null. The exception is caught below, logged, and followed by the end
					// marker.
					throw new IOException("Invalid JSON format. Expected array or object start.");
				}
			}

			buf.accept("STOP");

		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, JsonService.class,
					"Error processing JSON file: " + e.getMessage(), traceid, deptCode, e);

			buf.accept("STOP");
		}
	}

	/**
	 * Converts a single JSON document into rows
	 */
	private void getData(String json, DatasetDetails.Source source, DatasetDetails details, Consumer<Object> buf) {
		// The key-to-ctype map is rebuilt here with the same rules as in iterateJsonData. Errors
		// on this path are sent to the consumer as a message string rather than logged.
		try {

			// Prepare metadata map
			Map<String, String> nestParamMap = details.getMetaData().stream()
					.collect(Collectors.toMap(
							MetaData::getKey,
							m -> m.getCtype() == null ? "" : m.getCtype(),
							(existing, replacement) -> existing,
							LinkedHashMap::new
					));

			int recordLimit = details.getRecordLimit();
			List<String> colRequested = source.getRequiredCols();

			// Convert the document and emit its rows
			new JsonUtility().convertJsonToData(nestParamMap, json, buf, recordLimit, colRequested);

			buf.accept("STOP");
		} catch (Exception e) {
			buf.accept("Error processing JSON: " + e.getMessage());
			buf.accept("STOP");
		}
	}



	/**
	 * Helper method to read complete JSON object as string
	 */
	private String readCompleteObject(JsonParser parser) throws IOException {
		// readTree on a parser positioned at START_OBJECT consumes tokens through the matching
		// END_OBJECT. This leaves the parser just past the element, so the caller's next nextToken
		// continues with the following sibling.
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(parser);
		return mapper.writeValueAsString(node);
	}

	/**
	 * Helper method to process JSON array
	 */
	private void processJsonArray(JsonParser parser, Map<String, String> nestParamMap, Consumer<Object> buf,
								  String deptCode, String traceid, int recordLimit, List<String> colRequested)
			throws IOException {
		// Both callers invoke this while the current token is already START_ARRAY, so no token is
		// skipped. This holds for iterateJsonData and for the recursive call for nested arrays.
		JsonToken token = parser.getCurrentToken();
		if (token != JsonToken.START_ARRAY) {
			token = parser.nextToken(); // Only advance if not already at START_ARRAY
		}
		JsonUtility jsonUtility = new JsonUtility();

		int recordCount = 0;
		// A limit of zero or less means every element is read.
		boolean hasLimit = recordLimit > 0;

		// The null check stops the loop if the input ends before the closing bracket.
		while ((token = parser.nextToken()) != JsonToken.END_ARRAY && token != null) {
			// The limit is checked before each element is handled. With a limit of 2 on
			// [{},{},{}], the third START_OBJECT is read, the loop breaks, and the rest of the
			// input is left unread.
			if (hasLimit && recordCount >= recordLimit) {
				break;
			}

			if (token == JsonToken.START_OBJECT) {
				// Read complete object as string and parse it
				String elementJson = readCompleteObject(parser);
				// A limit of 0 is passed for each single element because the record limit is
				// counted here instead.
				jsonUtility.convertJsonToData(nestParamMap, elementJson, buf, 0, colRequested);
				recordCount++;
			} else if (token == JsonToken.START_ARRAY) {
				// The nested array gets its own counter, which starts at 0 with the full
				// recordLimit. Its elements do not add to this level's recordCount.
				processJsonArray(parser, nestParamMap, buf, deptCode, traceid, recordLimit, colRequested);
			} else if (token.isScalarValue()) {
				// Handle arrays of primitives
				buf.accept(parser.getText());
				recordCount++;
			}
		}
	}

	/**
	 * When isFile is false, filePath is itself the JSON text used as the sample. An empty sample
	 * or an exception is only logged, and nothing is sent to the consumer.
	 */
	public void getMetaDataFromFile(String filePath, InputStream inputStream, boolean isFile, Consumer<Object> buf, DatasetDetails details, String deptCode, String traceid) {
		try {

			String jsonSample;

			if (isFile) {
				// Read a sample of the file for schema inference
				jsonSample = readJsonSample(filePath, SAMPLE_SIZE);
			} else {
				jsonSample = filePath;
			}

			if (jsonSample == null || jsonSample.isEmpty()) {
				AuditLoggerUtil.log(6, 2, JsonService.class,
						"Failed to read JSON sample from file: " + filePath, traceid, deptCode, null);
				return;
			}

			// Parse the sample to extract schema information
			getMetaDataFromJson(jsonSample, null, buf, details);


		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2,
				JsonService.class, "Error inferring schema from JSON file: " + e.getMessage(), traceid, deptCode, e);
		}
	}
	
	/**
	 * Reads a sample from the JSON file for schema inference
	 */
	private String readJsonSample(String filePath, int sampleSize) throws IOException {
		// The reader is closed in the finally block below on every exit, including the early ""
		// return and the exception for an invalid first character.
		StringBuilder sample = new StringBuilder();
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
		
		try {
			// Read the first character to determine the JSON structure
			char[] firstChar = new char[1];
			// Leading whitespace and a byte-order mark are skipped. An empty or blank file yields
			// "", which getMetaDataFromFile treats as a read failure.
			do {
				if (reader.read(firstChar) == -1) {
					return "";
				}
			} while (Character.isWhitespace(firstChar[0]) || firstChar[0] == '\uFEFF');
			
			char firstCharacter = firstChar[0];
			
			// If the file starts with an array, read the first element
			if (firstCharacter == '[') {
				// For an array, only the first element is returned, so the schema is inferred from
				// that one element.
				return extractFirstArrayElement(reader, sampleSize);
			} else if (firstCharacter == '{') {
				// If the file starts with an object, read the whole object
				sample.append(firstCharacter);
				// depth counts unclosed braces outside strings. The loop ends when it returns to 0
				// or when the character cap is reached.
				int depth = 1;
				boolean inString = false;
				boolean escaped = false;
				int charCount = 1;
				int ch;
				
				while ((ch = reader.read()) != -1 && charCount < sampleSize) {
					char c = (char) ch;
					sample.append(c);
					charCount++;
					
					// A quote toggles string state only when it is not escaped, so braces inside
					// string values do not change depth.
					if (!escaped && c == '"') {
						inString = !inString;
					} else if (!inString) {
						if (c == '{') depth++;
						else if (c == '}') depth--;
					}
					
					// escaped is true only after a backslash that is not itself escaped. In "a\\"
					// the second backslash resets it to false, so the closing quote still ends the
					// string.
					escaped = !escaped && c == '\\';
					
					if (depth == 0) {
						break;
					}
				}
				
				// Ensure proper JSON structure
				while (depth > 0) {
					sample.append('}');
					depth--;
				}
			} else {
				// This exception propagates to getMetaDataFromFile, where it is caught and logged.
				throw new IOException("Invalid JSON format. File must start with '[' or '{'");
			}
			
			return sample.toString();
			
		} finally {
			reader.close();
		}
	}

	/**
	 * This is called with the reader just past the opening '['. charCount includes skipped
	 * whitespace, so the cap applies to all characters read.
	 */
	private String extractFirstArrayElement(BufferedReader reader, int sampleSize) throws IOException {
		StringBuilder element = new StringBuilder();
		boolean inElement = false, inString = false, escaped = false;
		int depth = 0, charCount = 0, ch;

		while ((ch = reader.read()) != -1 && charCount < sampleSize) {
			char c = (char) ch;
			charCount++;

			if (!inElement) {
				if (Character.isWhitespace(c)) continue; // Skip leading whitespace
				inElement = true;

				// The first non-whitespace character starts the element. An object or array start
				// sets depth to 1, and a quote starts string mode.
				if (c == '{' || c == '[') {
					depth = 1;
				} else if (c == '"') {
					inString = true;
				}

				element.append(c);
				continue;
			}

			element.append(c);

			if (!escaped && c == '"') {
				inString = !inString;
			}

			if (!inString) {
				if (c == '{' || c == '[') {
					depth++;
				} else if (c == '}' || c == ']') {
					depth--;
				} else if (depth == 0 && (c == ',' || c == ']')) {
					// End of element found
					if (c == ',') element.setLength(element.length() - 1); // Trim trailing comma
					break;
				}
			}

			escaped = !escaped && c == '\\';
		}

		// When no non-whitespace character followed '[' before the end of input, "{}" is returned.
		return inElement || element.length() > 0 ? element.toString() : "{}";
	}

	/**
	 * jsonContent takes precedence, and the stream is used only when jsonContent is null. After
	 * extraction, details.getMetaData() is sent to the consumer as the final item.
	 */
	public void getMetaDataFromJson(String jsonContent, InputStream stream, Consumer<Object> buf, DatasetDetails details) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonFactory factory = objectMapper.getFactory();
			JsonParser parser;
			if(jsonContent != null)
				parser = factory.createParser(jsonContent);
			else
				parser = factory.createParser(stream);

			// Empty content yields a null first token, which falls into the error-message branch
			// below.
			JsonToken token = parser.nextToken();
			JsonUtility jsonUtility = new JsonUtility();
			
			if (token == JsonToken.START_ARRAY) {
				// Handle JSON array
				jsonUtility.extractMetadataFromArray(parser, buf, details);
			} else if (token == JsonToken.START_OBJECT ) {
				// Handle single JSON object
				jsonUtility.extractMetadataFromObject(parser, buf, details);
			} else {
				// Invalid JSON format
				buf.accept("Error: JSON root must be either an array or object");
				return;
			}
			
			// Send column names and metadata at the end

			buf.accept(details.getMetaData());
			
		} catch (Exception e) {
			buf.accept("Error processing metadata: " + e.getMessage());
		}
	}

	/**
	 * The root type is detected by the first non-blank character of the trimmed text, so anything
	 * not starting with '[' takes the object path.
	 */
	private void getMetaDataFromJsonold(String jsonContent, Consumer<Object> buf, DatasetDetails details) {
		try {
			JsonUtility jsonUtility = new JsonUtility();
			// Detect root type
			if (jsonContent.trim().startsWith("[")) {
				jsonUtility.extractMetadataFromArrayold(jsonContent, buf, details);
			} else {
				jsonUtility.extractMetadataFromObjectold(jsonContent, buf, details);
			}
			// Final output
			buf.accept(details.getMetaData());
		} catch (Exception e) {
			buf.accept("Error processing metadata: " + e.getMessage());
		}
	}




	/**
	 * All rows are collected in memory before anything is emitted. The TreeSet puts flattened
	 * column names in sorted order, and the header list plus row lists are sent in that order.
	 */
	public void nestedJsonToTable(Consumer<Object> buf, String json, InputStream stream, String deptCode, String traceid) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonFactory factory = objectMapper.getFactory();
			List<Map<String, Object>> rows = new ArrayList<>();
			Set<String> headerSet = new TreeSet<>();  // Using TreeSet for sorted headers

			try (JsonParser parser = json != null ? factory.createParser(json) : factory.createParser(stream)) {
				// Begin reading JSON
				JsonToken token;
				while ((token = parser.nextToken()) != null) {
					// Only objects directly inside a root array become rows, and other element
					// types are skipped.
					if (token == JsonToken.START_ARRAY) {
						// Process array elements
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							if (parser.currentToken() == JsonToken.START_OBJECT) {
								Map<String, Object> row = new LinkedHashMap<>();
								parseObject(parser, "", row);
								rows.add(row);
								headerSet.addAll(row.keySet());
							}
						}
					} else if (token == JsonToken.START_OBJECT) {
						// Process single object
						Map<String, Object> row = new LinkedHashMap<>();
						parseObject(parser, "", row);
						rows.add(row);
						headerSet.addAll(row.keySet());
					}
				}
			}

			List<String> headerList = new ArrayList<>(headerSet);

			List<Object> headersWithTypes = new ArrayList<>();

			for (String key : headerList) {
				// The first row containing the key decides the type. Integers arrive as Long from
				// getValue and map to "Integer", and doubles map to "Float". For rows {"a":null}
				// and {"a":5}, the first row holds null, so column a stays "String".
				String type = "String"; // Default type

				// Take the type from the first row that has the column
				for (Map<String, Object> row : rows) {
					if (row.containsKey(key)) {
						Object value = row.get(key);
						if (value instanceof Integer || value instanceof Long) {
							type = "Integer";
						} else if (value instanceof Double) {
							type = "Float";
						} else if (value instanceof Boolean) {
							type = "Boolean";
						}
						break;
					}
				}

				// alias is set to the flattened key itself. Map.of yields an immutable entry.
				headersWithTypes.add(Map.of(
						"key", key,
						"type", type,
						"alias", key
				));
			}

			buf.accept(headersWithTypes);

			// Emit all rows with consistent columns
			for (Map<String, Object> row : rows) {
				List<Object> values = new ArrayList<>();
				for (String key : headerList) {
					// A column absent from this row gets null, so every value list lines up with
					// the header list.
					values.add(row.get(key));
				}
				buf.accept(values);
			}

		}catch (Exception e){
			// Errors are logged only. Because emission starts after parsing, no headers or rows
			// are sent if parsing fails.
			AuditLoggerUtil.log( 6, 2,
				JsonCommon.class, "Error while reading metadata: ", "CDS", "CDS", e
			);
		}
	}

	/**
	 * This is entered just after START_OBJECT and consumes through the matching END_OBJECT. Nested
	 * keys are joined with dots, so {"a":{"b":1}} yields "a.b"=1. An empty nested object adds no
	 * key.
	 */
	private static void parseObject(JsonParser parser, String currentPath, Map<String, Object> result) throws IOException {
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			String newPath = currentPath.isEmpty() ? fieldName : currentPath + "." + fieldName;
			JsonToken token = parser.nextToken();

			if (token == JsonToken.START_OBJECT) {
				parseObject(parser, newPath, result);
			} else if (token == JsonToken.START_ARRAY) {
				parseArray(parser, newPath, result);
			} else {
				Object value = getValue(parser, token);
				// If two paths collide, the later put overwrites the earlier value.
				result.put(newPath, value);
			}
		}
	}

	/**
	 * Elements are keyed by index appended to the path, so {"t":["x","y"]} yields "t[0]"="x" and
	 * "t[1]"="y", and nested arrays give paths like "m[0][1]". An empty array adds nothing.
	 */
	private static void parseArray(JsonParser parser, String currentPath, Map<String, Object> result) throws IOException {
		int index = 0;
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			String arrayPath = currentPath + "[" + index++ + "]";
			if (parser.currentToken() == JsonToken.START_OBJECT) {
				parseObject(parser, arrayPath, result);
			} else if (parser.currentToken() == JsonToken.START_ARRAY) {
				parseArray(parser, arrayPath, result);
			} else {
				Object value = getValue(parser, parser.currentToken());
				result.put(arrayPath, value);
			}
		}
	}

	/**
	 * Integer numbers are read as long and fractional numbers as double. Tokens not listed, such
	 * as embedded objects, map to null, the same as JSON null.
	 */
	private static Object getValue(JsonParser parser, JsonToken token) throws IOException {
		switch (token) {
			case VALUE_STRING:
				return parser.getText();
			case VALUE_NUMBER_INT:
				return parser.getLongValue();
			case VALUE_NUMBER_FLOAT:
				return parser.getDoubleValue();
			case VALUE_TRUE:
				return true;
			case VALUE_FALSE:
				return false;
			case VALUE_NULL:
				return null;
			default:
				return null;
		}
	}
}
