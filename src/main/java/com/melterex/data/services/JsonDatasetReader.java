/*
 * Reads a dataset file whose top-level object must open with a "format" entry set to "sjson" or
 * "json" (any case); any other start sends only "STOP". In "sjson" files, "data" is an array of
 * arrays: the first entry is the header of column objects and each later array is a row. In "json"
 * files, an optional "metaData" array of column objects comes before "data", which is an array of
 * row objects keyed by column. Both layouts pass their header columns through getMetaData, which
 * numbers the kept columns and fills mappingidx, so a header must be handled before any row that
 * looks up column metadata. The two deepJsonView overloads recurse into nested objects and arrays
 * found inside "json" rows.
 */
package com.melterex.data.services;

import com.melterex.data.utility.CDSUtils;
import com.melterex.data.utility.PDSUtils;
import com.aivhub.data.dao.DataCommonUtility;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Streams a dataset file into a consumer: one List per row, or with metaFlag the column metadata as
 * one list of MetaData; the file's own metadata fills an empty metadataIN. Every read ends with
 * exactly one string "STOP", when it finishes, hits a limit, or fails.
 */
public class JsonDatasetReader {

	/**
	 * Parses the file in one forward pass with Gson's streaming reader, so each section is
	 * consumed once, in file order, and cannot be revisited. The consumer receives each row list
	 * and the column list as soon as they are built, before the read ends. recordLimit is -1 for
	 * no limit and a positive count caps the rows; any other value reads no rows at all.
	 * metadataIN is changed in place when it arrives empty.
	 */
	public void iterateJSON(Consumer<Object> buf, DatasetDetails.Source source, DatasetDetails dsdetails, String dmlcdsPath,
			List<MetaData> metadataIN, List<String> colRequested, String sourceName, boolean metaFlag, int recordLimit,
			String deptCode, String traceid) {

		JsonReader reader = null;
		List<MetaData> columnNames;
		// getMetaData fills this with header position to output position; the "sjson" row path
		// reads it to find a column's entry in metadataIN.
		Map<Integer, Integer> mappingidx = new HashMap<>();
		Map<String, Object> map;
		String nm;
		// Holds the given metadata as indexed by DataCommonUtility.getTransformedMetaData; the row
		// paths look columns up in it by the key read from the file.
		Map<String, MetaData> metData = new HashMap<>();

		try {
			if (metadataIN != null) {
				metData.putAll(DataCommonUtility.getTransformedMetaData(metadataIN));
			} else {
				// No metadata given: the file's own metadata fills an empty list instead.
				metadataIN = new ArrayList<MetaData>();
			}

			columnNames = new ArrayList<MetaData>();
			// The file is decoded as UTF-8, and lenient mode lets the reader accept JSON that
			// strict parsing would reject.
			reader = new JsonReader(new InputStreamReader(new FileInputStream(new File(dmlcdsPath)), "UTF-8"));
			reader.setLenient(true);

			// gson reads whole header arrays from the same stream, which leaves the reader just
			// past them for the next element.
			Gson gson = new GsonBuilder().serializeNulls().create();
			// Stays null unless a "json" file has a "metaData" section or row keys are turned into
			// columns; metadata mode relies on that null to tell the two cases apart.
			List<MetaData> metaResults = null;

			// Start reading JSON
			if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					String val = null;
					// A non-object value is read as text. An object value leaves val null, and any
					// first entry other than "format" then ends the read with STOP.
					if (reader.peek() != JsonToken.BEGIN_OBJECT) {
						val = reader.nextString();
					} else if ("extra_info_cds".equals(name)) {
						reader.skipValue();
					}
					// Only "format": "json" passes this test, and only "format": "sjson" passes
					// the inner one. Example: {"format":"csv"} fails both and sends STOP.
					if (!(name.equals("format") && val.equalsIgnoreCase("json"))) {
						if (!name.equals("format") || !val.equalsIgnoreCase("sjson")) {
							buf.accept("STOP");
							break;
						}
						nm = reader.nextName();
						// An optional "clientScriptInfo" entry may come before "data"; its value is
						// skipped.
						if (reader.hasNext() && nm.equalsIgnoreCase("clientScriptInfo")) {
							reader.skipValue();
							nm = reader.nextName();
						}
						// Counts only data rows; the header array does not count toward
						// recordLimit.
						int currRecord = 0;
						if (!reader.hasNext() || !nm.equalsIgnoreCase("data")) {
							buf.accept("STOP");
							break;
						}
						if (reader.peek() != JsonToken.BEGIN_ARRAY) {
							buf.accept("STOP");
							break;
						}

						// {"data" : [[{},{},{}],[],[]]} - the first entry holds the column metadata
						reader.beginArray();
						// In metadata mode the first inner array is treated as the header and
						// published, and the read ends there.
						if (metaFlag) {
							if (reader.hasNext() && reader.peek() == JsonToken.BEGIN_ARRAY) {
								// Gson consumes the whole first inner array, and ObjectMapper
								// turns each column map into a MetaData.
								List metaRows = gson.fromJson(reader, List.class);
								columnNames.addAll(getMetaData(source, dsdetails,
										new ObjectMapper().convertValue(metaRows, new TypeReference<List<MetaData>>() {}), colRequested,
										dsdetails.getExecutedFrom(), sourceName, deptCode, traceid, mappingidx));
								buf.accept(columnNames);
							}
							buf.accept("STOP");
							break;
						}

						// inner holds the row being built. idx and mtData stay null until a header
						// with a column subset is read, and i becomes nonzero once the header has
						// been read.
						List<Object> inner = null;
						List<Integer> idx = null;
						List<MetaData> mtData = null;
						int i = 0;
						// Example: a recordLimit of 2 reads the header and two rows, then leaves
						// the loop with any remaining rows unread.
						while (reader.hasNext() && (recordLimit == -1
								|| (recordLimit > 0 && currRecord < recordLimit))) {
							// The first element always takes the header path below, even though it
							// is an array, because i is still 0.
							if (reader.peek() == JsonToken.BEGIN_ARRAY && i != 0) {
								reader.beginArray();
								inner = new ArrayList<Object>();
								int k = 0;
								while (reader.hasNext()) {
									// With requested columns, a value is kept only if its position
									// k is in idx. k counts every value in the row, kept or
									// skipped, so positions line up with the header.
									if (colRequested.size() != 0
											&& (colRequested.size() <= 0 || !idx.contains(k))) {
										reader.skipValue();
									} else if (reader.peek() == JsonToken.NULL) {
										inner.add(null);
										reader.nextNull();
									} else if (reader.peek() == JsonToken.STRING) {
										// The column's type and ctype decide date or string
										// reformatting. With a column subset they come from the
										// given metadata's entry for the key of header column k, or
										// from that header entry; otherwise from metadataIN at k.
										MetaData colMeta = idx != null ? metData.getOrDefault(mtData.get(k).getKey(), mtData.get(k))
												: metadataIN.get(mappingidx.get(k));
										if (colMeta.getType() != null && (colMeta.getType().equalsIgnoreCase("date")
												|| colMeta.getType().equalsIgnoreCase("timestamp")
												|| colMeta.getType().equalsIgnoreCase("datetime"))
												&& colMeta.getCtype() != null
												&& StringUtils.isNotBlank(colMeta.getCtype())) {
											inner.add(DataCommonUtility.changeDateFormat(
													reader.nextString(), colMeta.getCtype(), deptCode, traceid));
										} else if (colMeta.getType() != null && colMeta.getType().equalsIgnoreCase("string")
												&& colMeta.getCtype() != null
												&& StringUtils.isNotBlank(colMeta.getCtype())) {
											inner.add(DataCommonUtility.changeStringFormat(
													reader.nextString(), colMeta.getCtype(), deptCode, traceid));
										} else {
											inner.add(reader.nextString());
										}
									} else if (reader.peek() == JsonToken.BOOLEAN) {
										inner.add(reader.nextBoolean());
									} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
										// Nested objects and arrays are not expanded here; each is
										// kept as its compact JSON text.
										JsonElement userElement = JsonParser.parseReader(reader);
										inner.add(userElement.getAsJsonObject().toString());
									} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
										JsonElement userElement = JsonParser.parseReader(reader);
										inner.add(userElement.getAsJsonArray().toString());
									} else if (reader.peek() == JsonToken.NUMBER) {
										// Numbers are typed by their text: "12" becomes Integer 12
										// and "1.5" becomes Double 1.5. Text that Integer.valueOf
										// rejects, such as "3000000000" or "1e5", is kept as the
										// string.
										String vals = (reader.nextString());
										try {
											if (vals.contains(".")) {
												inner.add(Double.valueOf(vals));
											} else {
												inner.add(Integer.valueOf(vals));
											}
										} catch (NumberFormatException e) {
											inner.add(vals);
										}
									} else {
										inner.add(reader.nextString());
									}
									k++;
								}
								// The row is counted and handed on before endArray closes it, and
								// continue skips the header code so the next element is read as a
								// row.
								currRecord++;
								buf.accept(inner);
								reader.endArray();
								continue;
							}
							i++;
							// Header path for a column subset: records the positions of the
							// requested aliases in idx and keeps full metadata for every header
							// column in mtData; an empty metadataIN gets the requested ones.
							if (colRequested.size() > 0) {
								idx = new ArrayList<Integer>();
								mtData = new ArrayList<MetaData>();
								// Each header column object becomes a map that needs an "alias"
								// entry to match against colRequested. Example: aliases [id, name,
								// age] with colRequested [age, id] give idx [0, 2].
								List<Object> headerList = gson.fromJson(reader, List.class);
								for (int col = 0; col < headerList.size(); col++) {
									Map<String, Object> mp = (Map<String, Object>) headerList.get(col);
									if (colRequested.contains(mp.get("alias").toString())) {
										idx.add(col);
									}
									mtData.add(new ObjectMapper().convertValue(mp, MetaData.class));
								}
								// metadataIN receives the requested columns in header order, not
								// in colRequested order.
								if (metadataIN == null || metadataIN.size() == 0) {
									for (int col : idx) {
										metadataIN.add(mtData.get(col));
									}
								}
								// getMetaData receives every header column and keeps only the
								// requested ones itself, so mappingidx maps header positions to
								// positions among the kept columns.
								columnNames.addAll(getMetaData(source, dsdetails, mtData, colRequested,
										dsdetails.getExecutedFrom(), sourceName, deptCode, traceid, mappingidx));
								continue;
							}
							// Without a subset the whole header becomes the metadata. Because
							// every column is kept, mappingidx maps each position to itself.
							List<Map<String, Object>> headerMaps = gson.fromJson(reader, List.class);
							if (metadataIN == null || metadataIN.size() == 0) {
								metadataIN.addAll(new ObjectMapper().convertValue(headerMaps,
										new TypeReference<List<MetaData>>() {}));
							}
							columnNames.addAll(getMetaData(source, dsdetails,
									new ObjectMapper().convertValue(headerMaps, new TypeReference<List<MetaData>>() {}),
									colRequested, dsdetails.getExecutedFrom(), sourceName, deptCode, traceid,
									mappingidx));
						}
						// The end of the rows or a reached record limit ends the whole read.
						buf.accept("STOP");
						break;
					}
					// Layout for "json": an optional "clientScriptInfo" entry, then an optional
					// "metaData" array, then "data".
					nm = reader.nextName();
					if (reader.hasNext() && nm.equalsIgnoreCase("clientScriptInfo")) {
						reader.skipValue();
						nm = reader.nextName();
					}

					// {"metaData" : [{},{},{}]}
					if (reader.hasNext() && nm.equalsIgnoreCase("metaData")) {
						// Becomes non-null as soon as the "metaData" name is seen, even if its
						// array turns out to be empty.
						metaResults = new ArrayList<MetaData>();
						if (reader.peek() == JsonToken.BEGIN_ARRAY) {
							reader.beginArray();
							// Reading stops at the first element that is not an object.
							while (reader.hasNext() && reader.peek() == JsonToken.BEGIN_OBJECT) {
								reader.beginObject();
								if (reader.hasNext()) {
									map = new HashMap<>();
									while (reader.hasNext()) {
										String key = source.getType() != null && "pipeline".equals(source.getType())
												? reader.nextName()
												: reader.nextName();
										if (reader.peek() == JsonToken.NULL) {
											map.put(key, JSONObject.NULL);
											reader.nextNull();
										} else if (reader.peek() == JsonToken.STRING) {
											map.put(key, reader.nextString());
										} else if (reader.peek() == JsonToken.BOOLEAN) {
											map.put(key, reader.nextBoolean());
										} else if (reader.peek() == JsonToken.NUMBER) {
											// Same number rule as the rows: a dot gives Double,
											// otherwise Integer, and a value that neither accepts
											// stays text.
											String vals = (reader.nextString());
											try {
												map.put(key,
														vals.contains(".") ? Double.valueOf(vals)
																: Integer.valueOf(vals));
											} catch (NumberFormatException e) {
												map.put(key, vals);
											}

										} else {
											String value = (reader.nextString());
											map.put(key, value);
										}
									}
									// Each column object becomes one MetaData, converted by
									// ObjectMapper from the collected map.
									metaResults.add(new ObjectMapper().convertValue(map, MetaData.class));
									reader.endObject();
								}
							}
						}
						// Columns are published only when the array closes right after its
						// objects; getMetaData then numbers the requested ones.
						if ((reader.peek() == JsonToken.END_ARRAY)) {
							reader.endArray();
							columnNames.addAll(getMetaData(source, dsdetails, metaResults, colRequested,
									dsdetails.getExecutedFrom(), sourceName, deptCode, traceid, mappingidx));
							if (metadataIN.size() == 0) {
								// Only the requested columns, as the rows hold them.
								for (MetaData m : metaResults) {
									// A column is matched by its alias, or by its key when the
									// alias is null. Example: with colRequested [city], the
									// entries {key c1, alias city} and {key c2, alias null} keep
									// only the first.
									if (colRequested.size() == 0 || colRequested.contains(m.getAlias() != null ? m.getAlias() : m.getKey())) {
										metadataIN.add(m);
									}
								}
							}
						}

						// The name after the "metaData" section must be "data" for any rows to be
						// read.
						nm = reader.nextName();
					}
					// {"data" : [{},{},{}]}
					if (reader.hasNext() && nm.equalsIgnoreCase("data")) {
						if (reader.peek() == JsonToken.BEGIN_ARRAY) {
							reader.beginArray();
							// Only a data array whose first element is an object reaches the row
							// code. An empty array, or one that starts with another kind of value,
							// goes to the else branch.
							if (reader.hasNext() && reader.peek() == JsonToken.BEGIN_OBJECT) {

								// if meta is desired and meta list is null , then just return meta
								if (metaFlag && metaResults == null) {
									// The first row's keys become String-typed columns, named by
									// the given metadata's alias where one is set; the row's
									// values are skipped.
									reader.beginObject();
									// An empty first object yields no columns, so only STOP is
									// sent.
									if (!reader.hasNext()) {
										reader.endObject();

										buf.accept("STOP");
										break;
									}

									metaResults = new ArrayList<MetaData>();
									MetaData metaData = null;
									while (reader.hasNext()) {
										String key = (reader.nextName());
										// aliasKey is the given metadata's alias for this key when
										// it is not blank, otherwise the key itself; colRequested
										// is matched against aliasKey.
										String aliasKey = metData != null && metData.containsKey(key)
												&& StringUtils.isNotBlank(metData.get(key).getAlias())
														? metData.get(key).getAlias().toString()
														: key;

										key = (dsdetails.getExecutedFrom() != null)
												&& "pipeline".equals(dsdetails.getExecutedFrom()) ? key : key;
										if (colRequested.size() == 0 || (colRequested.size() > 0
												&& colRequested.contains(aliasKey))) {
											metaData = new MetaData();
											metaData.setKey(key);
											metaData.setType("String");
											metaData.setTableName(sourceName);
											metaData.setAlias((aliasKey));
											metaResults.add(metaData);
										}
										reader.skipValue();

									}

									columnNames.addAll(getMetaData(source, dsdetails, metaResults, colRequested,
											dsdetails.getExecutedFrom(), sourceName, deptCode, traceid, mappingidx));

									reader.endObject();
									buf.accept(columnNames);
									buf.accept("STOP");
									break;
								} else if (metaFlag && metaResults != null) {
									// With a "metaData" section the columns are already in
									// columnNames, so the first row is skipped and those columns
									// are sent.
									reader.skipValue();
									buf.accept(columnNames);
									buf.accept("STOP");
									break;
								}

								List<Object> row = null;
								int currRecord = 0;

								// Rows are read while each element is an object; a non-object
								// element ends the loop just as the limit does.
								while (reader.hasNext() && (recordLimit == -1
										|| (recordLimit > 0 && currRecord < recordLimit))
										&& reader.peek() == JsonToken.BEGIN_OBJECT) {
									reader.beginObject();
									row = new ArrayList<Object>();
									// The first row with no known metadata also defines the
									// columns: each kept key becomes a "String" column, and
									// metData (and an empty metadataIN) is filled from it
									// afterwards so that later rows use the alias lookups.
									if (currRecord == 0 && metData.size() == 0) {
										metaResults = new ArrayList<MetaData>();
										MetaData metaData = null;
										while (reader.hasNext()) {
											String key = (reader.nextName());
											String akey = key;
											String aliasKey = metData != null && metData.containsKey(key)
													&& StringUtils.isNotBlank(metData.get(key).getAlias())
															? metData.get(key).getAlias().toString()
															: key;

											key = (dsdetails.getExecutedFrom() != null)
													&& "pipeline".equals(dsdetails.getExecutedFrom()) ? key : key;
											// Keys that are not requested are skipped and add no
											// column. Each kept key adds both a column and a
											// value, so the row and metaResults line up.
											if (colRequested.size() == 0 || (colRequested.size() > 0
													&& colRequested.contains(aliasKey))) {

												metaData = new MetaData();
												metaData.setKey(key);
												metaData.setType("String");
												metaData.setAlias((aliasKey));
												metaData.setTableName(sourceName);

												metaResults.add(metaData);
												if (reader.peek() == JsonToken.NULL) {
													row.add(null);
													reader.nextNull();
												} else if (reader.peek() == JsonToken.STRING) {
													if (metData.size() > 0
															&& (metData.get(akey).getType().equalsIgnoreCase("date")
																	|| metData.get(akey).getType()
																			.equalsIgnoreCase("timestamp")
																	|| metData.get(akey).getType()
																			.equalsIgnoreCase("datetime"))
															&& metData.get(akey).getCtype() != null
															&& StringUtils.isNotBlank(metData.get(akey).getCtype())) {
														row.add(DataCommonUtility.changeDateFormat(
																reader.nextString(), metData.get(akey).getCtype(),
																deptCode, traceid));
													} else if (metData.size() > 0
															&& metData.get(akey).getType()
																	.equalsIgnoreCase("string")
															&& metData.get(akey).getCtype() != null
															&& StringUtils
																	.isNotBlank(metData.get(akey).getCtype())) {
														row.add(DataCommonUtility.changeStringFormat(
																reader.nextString(), metData.get(akey).getCtype(),
																deptCode, traceid));
													} else {
														row.add((reader.nextString()));
													}
												} else if (reader.peek() == JsonToken.BOOLEAN) {
													row.add(reader.nextBoolean());
												} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
													// A nested object is collected into a LinkedHashMap
													// by the map overload of deepJsonView in "cds" mode;
													// an empty object adds an empty map.
													map = new LinkedHashMap<String, Object>();
													reader.beginObject();
													if (!reader.hasNext()) {
														reader.endObject();
														row.add(map);
														// After the empty map is added, continue moves on to
														// the next key.
														continue;
													}
													while (reader.hasNext()) {
														key = (reader.nextName());
														new JsonDatasetReader().deepJsonView(reader, map, aliasKey,
																key, "cds");
													}
													reader.endObject();
													row.add(map);

												} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
													// A nested array is collected by the list overload
													// of deepJsonView, which adds the items of inner
													// arrays flat into the same list.
													reader.beginArray();
													List<Object> list = new LinkedList<Object>();
													if (!reader.hasNext()) {
														reader.endArray();
														row.add(list);
														continue;
													}
													while (reader.hasNext()) {
														new JsonDatasetReader().deepJsonView(reader, list, aliasKey,
																key);
													}
													reader.endArray();
													row.add(list);
												} else if (reader.peek() == JsonToken.NUMBER) {
													String vals = (reader.nextString());
													try {
														row.add(vals.contains(".") ? (Object) Double.valueOf(vals)
																: Integer.valueOf(vals));
													} catch (NumberFormatException e) {
														row.add(vals);
													}

												} else {
													row.add(reader.nextString());
												}
											} else {
												reader.skipValue();
												continue;
											}
										}
										// getMetaData numbers the first row's columns and fills
										// mappingidx; afterwards metData and an empty metadataIN
										// take the same columns.
										columnNames.addAll(getMetaData(source, dsdetails, metaResults, colRequested,
												dsdetails.getExecutedFrom(), sourceName, deptCode, traceid, mappingidx));

										if (metData.size() == 0) {
											metData.putAll(DataCommonUtility
													.getTransformedMetaData(metaResults));
										}
										if (metadataIN.size() == 0) {
											metadataIN.addAll(metaResults);
										}
									} else {
										// Later rows, or every row when metadata was given, look
										// each key up in metData; a key with no entry is kept
										// exactly as read.
										while (reader.hasNext()) {
											String key = (reader.nextName());
											String akey = key;
											String aliasKey = metData != null && metData.containsKey(key)
													&& StringUtils.isNotBlank(metData.get(key).getAlias())
															? metData.get(key).getAlias().toString()
															: key;

											key = (dsdetails.getExecutedFrom() != null)
													&& "pipeline".equals(dsdetails.getExecutedFrom()) ? key : key;
											// Values follow the key order of each object, and a
											// key absent from an object adds nothing, so a row's
											// length equals its count of kept keys.
											if (colRequested.size() == 0 || (colRequested.size() > 0
													&& colRequested.contains(aliasKey))) {
												if (reader.peek() == JsonToken.NULL) {
													row.add(null);
													reader.nextNull();
												} else if (reader.peek() == JsonToken.STRING) {
													// Date, timestamp and datetime columns with a
													// non-blank ctype go through changeDateFormat, and
													// string columns with one go through
													// changeStringFormat; type matching ignores case.
													if (metData.get(akey) != null && metData.get(akey).getType() != null
															&& (metData.get(akey).getType().equalsIgnoreCase("date")
																	|| metData.get(akey).getType()
																			.equalsIgnoreCase("timestamp")
																	|| metData.get(akey).getType()
																			.equalsIgnoreCase("datetime"))
															&& metData.get(akey).getCtype() != null
															&& StringUtils.isNotBlank(metData.get(akey).getCtype())) {
														row.add(DataCommonUtility.changeDateFormat(
																reader.nextString(), metData.get(akey).getCtype(),
																deptCode, traceid));
													} else if (metData.get(akey) != null && metData.get(akey).getType() != null
															&& metData.get(akey).getType()
																	.equalsIgnoreCase("string")
															&& metData.get(akey).getCtype() != null
															&& StringUtils
																	.isNotBlank(metData.get(akey).getCtype())) {
														row.add(DataCommonUtility.changeStringFormat(
																reader.nextString(), metData.get(akey).getCtype(),
																deptCode, traceid));
													} else {
														row.add((reader.nextString()));
													}
												} else if (reader.peek() == JsonToken.BOOLEAN) {
													row.add(reader.nextBoolean());
												} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
													map = new LinkedHashMap<String, Object>();
													reader.beginObject();
													if (!reader.hasNext()) {
														reader.endObject();
														row.add(map);
														continue;
													}
													while (reader.hasNext()) {
														key = (reader.nextName());
														new JsonDatasetReader().deepJsonView(reader, map, aliasKey,
																key, "cds");
													}
													reader.endObject();
													row.add(map);

												} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
													reader.beginArray();
													List<Object> list = new LinkedList<Object>();
													if (!reader.hasNext()) {
														reader.endArray();
														row.add(list);
														continue;
													}
													while (reader.hasNext()) {
														new JsonDatasetReader().deepJsonView(reader, list, aliasKey,
																key);
													}
													reader.endArray();
													row.add(list);
												} else if (reader.peek() == JsonToken.NUMBER) {
													String vals = (reader.nextString());
													try {
														row.add(vals.contains(".") ? (Object) Double.valueOf(vals)
																: Integer.valueOf(vals));
													} catch (NumberFormatException e) {
														row.add(vals);
													}

												} else {
													row.add(reader.nextString());
												}
											} else {
												reader.skipValue();
												continue;
											}
										}

									}

									// endObject closes the row before it is counted and handed on.
									reader.endObject();
									currRecord++;
									buf.accept(row);

								}

								buf.accept("STOP");
								break;
							} else {
								// No rows: metadata mode still answers the "metaData" section's columns.
								if (metaFlag && metaResults != null) {
									// Here columnNames holds the "metaData" section's columns.
									// With no such section, metadata mode gets only STOP.
									buf.accept(columnNames);
								}
								buf.accept("STOP");
								break;
							}
						} else {
							// A data value that is not an array ends the read.
							buf.accept("STOP");
							break;
						}
					} else {
						// Any name other than "data" at this point ends the read with no rows.
						buf.accept("STOP");
						break;
					}
				}

			} else {
				// A file that does not start with an object gets only STOP.
				buf.accept("STOP");
			}

		} catch (Exception e) {
			// Any exception while parsing, or thrown by the consumer, ends the read with STOP;
			// rows already sent to the consumer stay sent.
			buf.accept("STOP");
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				// Failing to close the reader is only logged: "STOP" has already been sent.
				AuditLoggerUtil.log(6, 2, PDSUtils.class, e.getMessage(), traceid, deptCode, e);
			}
		}

	}


	/**
	 * Builds output column descriptors for the requested columns of metaDataIN, in input order.
	 * index k counts only the kept columns, and updatedIndex is offset by the columns of earlier
	 * sources. It also records in the caller's mappingidx which input position became which output
	 * index. Example: columns a, b, c, d with colRequested [b, d] give b index 0 and d index 1,
	 * and mappingidx {1=0, 3=1}. On any exception it logs and returns null.
	 */
	public List<MetaData> getMetaData(DatasetDetails.Source source, DatasetDetails dsdetails, List<MetaData> metaDataIN,
			List<String> colRequested, String executedFrom, String sourceName, String deptCode, String traceid, Map<Integer,Integer> mappingidx) {

		try {
			// Sums colLength over the sources with a lower sourceIndex; a sourceIndex of -1 means
			// no offset. Example: sources 0 and 1 with colLength 3 and 2, and a current source of
			// 2, give frontSize 5, so its columns get updatedIndex 5, 6 and so on.
			int frontSize = source.getSourceIndex() != -1
					? dsdetails.getSources().stream().filter(z -> z.getSourceIndex() < source.getSourceIndex())
							.mapToInt(z -> z.getColLength()).sum()
					: 0;
			int k = 0;
			MetaData metaData;
			List<MetaData> metaDataList = new ArrayList<>();
			Map<String, MetaData> metData = metaDataIN != null ? DataCommonUtility
					.getTransformedMetaData(metaDataIN) : null;
			// mappingidx maps each source column position to its index in the returned list
			for(int t=0;t<metaDataIN.size();t++) {
				MetaData m = metaDataIN.get(t);
				// The alias comes from the entry found through getTransformedMetaData for this
				// key, falling back to the key when that entry has no alias.
				String aliasKey = (metData != null && metData.get(m.getKey()) != null
						&& metData.get(m.getKey()).getAlias() != null)
								? metData.get(m.getKey()).getAlias()
						: m.getKey();

				// A null or empty colRequested keeps every column.
				if (colRequested == null || colRequested.size() == 0
						|| (colRequested.size() > 0 && colRequested.contains(aliasKey))) {
					metaData = new MetaData();
					metaData.setKey("pds".equalsIgnoreCase(executedFrom) ? m.getKey()
							: m.getKey());
					metaData.setAlias((aliasKey));
					metaData.setIndex(k);
					metaData.setTableName(sourceName);
					metaData.setUpdatedIndex(frontSize == 0 ? k : frontSize + k);
					// mappingidx is shared with the caller and never cleared here, so entries from
					// an earlier call on the same map stay unless they are overwritten.
					mappingidx.put(t, k);
					metaDataList.add(metaData);
					k++;
				}
			}
			return metaDataList;
		} catch (Exception e) {
			AuditLoggerUtil.log(6, 2, CDSUtils.class, "Error while reading metadata: ", traceid, deptCode, e);
		}
		return null;
	}

	/**
	 * Puts the value at the reader into row under aliasKey, recursing into objects and arrays. In
	 * "request" mode nested object fields are stored under their own names; in any other mode they
	 * are stored under the aliasKey passed in. Errors are logged and not rethrown.
	 */
	public void deepJsonView(JsonReader reader, Map<String, Object> row, String aliasKey, String key, String from) {
		try {
			if (reader.peek() == JsonToken.NULL) {
				row.put(aliasKey, null);
				reader.nextNull();
			} else if (reader.peek() == JsonToken.STRING) {
				row.put(aliasKey, reader.nextString());
			} else if (reader.peek() == JsonToken.BOOLEAN) {
				row.put(aliasKey, reader.nextBoolean());
			} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				reader.beginObject();
				if (reader.hasNext()) {
					while (reader.hasNext()) {
						key = (reader.nextName());
						deepJsonView(reader, map, from.equals("request") ? key : aliasKey, key, from);
					}
				}
				reader.endObject();
				row.put(aliasKey, map);
			} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				List<Object> list = null;
				// An array becomes an ArrayList in "request" mode and a LinkedList otherwise, and
				// its elements go through the list overload.
				if(from.equals("request")) {
					list = new ArrayList<Object>();
				}else {
					list = new LinkedList<Object>();
				}
				if (reader.hasNext()) {
					while (reader.hasNext()) {
						deepJsonView(reader, list, aliasKey, key);
					}
				}
				reader.endArray();
				row.put(aliasKey, list);
			} else if (reader.peek() == JsonToken.NUMBER) {
				// Example: "7" is stored as Integer 7, "7.0" as Double 7.0, and "99999999999"
				// stays a string because Integer.parseInt rejects it.
				String vals = (reader.nextString());
				try {
					if (vals.contains(".")) {
						row.put(aliasKey, Double.parseDouble(vals));
					} else {
						row.put(aliasKey, Integer.parseInt(vals));
					}
				} catch (NumberFormatException e) {
					row.put(aliasKey, vals);
				}
			} else {
				row.put(aliasKey, reader.nextString());
			}
		} catch (Exception e) {
			// Logged with "CDS" in place of the trace id and department code, since this method
			// receives neither.
			AuditLoggerUtil.log(6, 2, CDSUtils.class, "Error while reading metadata: ", "CDS", "CDS", e);
		}
	}
	
		/**
		 * Appends the value at the reader to row. Items of a nested array are added flat to row,
		 * not as a sub-list. Inside objects and arrays, strings and numbers are read as text; other
		 * values are read as they come.
		 */
		public void deepJsonView(JsonReader reader, List<Object> row, String aliasKey, String key) {
			try {
				if (reader.peek() == JsonToken.NULL) {
					row.add(null);
					reader.nextNull();
				} else if (reader.peek() == JsonToken.STRING) {
					row.add(reader.nextString());
				} else if (reader.peek() == JsonToken.BOOLEAN) {
					row.add(reader.nextBoolean());
				} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
					// A top-level object goes into a HashMap, so its key order is not kept, unlike
					// objects found inside arrays below.
					Map<String, Object> map = new HashMap<String, Object>();
					reader.beginObject();
					if (reader.hasNext()) {
						while (reader.hasNext()) {
							key = (reader.nextName());
							// Nested objects, arrays, booleans and nulls go through the map
							// overload in "json" mode, stored under their own key.
							if (reader.peek() != JsonToken.STRING && reader.peek() != JsonToken.NUMBER) {
								deepJsonView(reader, map, key, key, "json");
							} else {
								map.put(key, reader.nextString());
							}
						}
					}
					reader.endObject();
					row.add(map);
				} else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
					reader.beginArray();
					List<Object> list = new ArrayList<Object>();
					if (reader.hasNext()) {
						while (reader.hasNext()) {
							// Objects inside an array keep their key order in a LinkedHashMap,
							// each field stored through the map overload under its own name.
							if(reader.peek() == JsonToken.BEGIN_OBJECT) {
								Map<String, Object> map = new LinkedHashMap<String, Object>();
								reader.beginObject();
								if (reader.hasNext()) {
									while (reader.hasNext()) {
										key = (reader.nextName());
										deepJsonView(reader, map, key, key, "json");
									}
								}
								reader.endObject();
								list.add(map);
							}else if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
								list.add(reader.nextString());
							}else {
								deepJsonView(reader, list, aliasKey, key);
							}
						}
					}
					reader.endArray();
					row.addAll(list);
				} else if (reader.peek() == JsonToken.NUMBER) {
					// A top-level number is typed as elsewhere: a dot gives Double, otherwise
					// Integer, and text that either one rejects stays a string.
					String vals = (reader.nextString());
					try {
						row.add(vals.contains(".") ? (Object) Double.valueOf(vals) : Integer.valueOf(vals));
					} catch (NumberFormatException e) {
						row.add(vals);
					}
				} else {
					row.add(reader.nextString());
				}
			} catch (Exception e) {
				AuditLoggerUtil.log(6, 2, CDSUtils.class, "Error while reading metadata: ", "CDS", "CDS", e);
			}
		}

}
