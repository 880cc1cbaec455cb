/*
 * Builds one embedded Hazelcast Jet member, shared through static AivEtlObjects fields, and runs
 * dataset requests on it. runProcess turns each source of a request into a batch stage through a
 * DataService chosen by source type. It then may join the stages into one under the key lastObject
 * and may aggregate it. The result is written to a Hazelcast list sink, the job runs to
 * completion, and the rows are returned, usually with a metadata list put first. buildJetInstance
 * must have published the shared Jet service before runProcess or joinPipeToJet is called, and
 * per-run metadata in static maps keyed by random ids is removed when a run ends.
 */
package com.melterex.data.services;

import com.melterex.data.dao.DataService;
import com.melterex.data.utility.DataUtilities;
import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.aivhub.data.dao.PipelineDetails;
import com.aivhub.logs.AuditLoggerUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.jet.JetService;
import com.hazelcast.jet.Job;
import com.hazelcast.jet.config.JobConfig;
import com.hazelcast.jet.pipeline.BatchStage;
import com.hazelcast.jet.pipeline.Pipeline;
import com.hazelcast.jet.pipeline.Sinks;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Each instance carries a per-request uid and two flags that runProcess sets from the sources and
 * later reads when it shapes the response.
 */
public class MelteRexFactory implements Serializable {
	/**
	 * Set as the pipeline details' map unique id, and used as the name of the Hazelcast map that
	 * runProcess clears and destroys when it finishes.
	 */
	public String uid;
	/**
	 * Set to true when the request has exactly one source and that source is an advanced script.
	 * Nothing here sets it back to false, so it stays true for later runProcess calls on the same
	 * instance.
	 */
	public boolean isAdvanceScript;
	/**
	 * Set to true when any source asks for its original JSON and, like isAdvanceScript, never
	 * reset here. When true, the first sink element is returned whole as nestedjson data.
	 */
	public boolean isOriginalJson;

	public  MelteRexFactory(String uid) {
		this.uid=uid;
	}
	/**
	 * Returns the process-wide Jet service and creates the embedded member on the first call. The
	 * jetStart flag marks that creation has begun, so a caller that sees it set while the service
	 * is still null polls every three seconds until the creating caller publishes it. maxPipe and
	 * time feed the job-results size and time-to-live properties. Any failure is logged and null
	 * is returned.
	 */
	public JetService buildJetInstance(String deptCode,String traceid,String maxPipe, String time) {
		try {

		if (AivEtlObjects.jetStart && AivEtlObjects.jetService == null) {
			try {
				while (AivEtlObjects.jetService == null) {
					Thread.sleep(3000);
				}

			} catch (Exception e) {
				AuditLoggerUtil.log(6, 2, this.getClass().getName(), e.getMessage(), traceid, deptCode, e);

			}
		}
		if (!AivEtlObjects.jetStart) {

			AivEtlObjects.jetStart=true;

			// The random cluster name and a TCP-IP join to localhost only, with multicast and
			// auto-detection off, keep this member from joining any other cluster. The port starts
			// at 9493 and moves up when it is taken.
			Config config=new Config();
			config.getJetConfig().setEnabled(true).setCooperativeThreadCount(5);
			config.setProperty("hazelcast.jet.job.results.max.size", String.valueOf(maxPipe));
			config.setProperty("hazelcast.jet.job.results.ttl.seconds", String.valueOf(time));
			config.setClusterName("MELTEREX"+UUID.randomUUID());
			config.getNetworkConfig().setReuseAddress(true);
			config.getNetworkConfig().setPort(9493).setPortAutoIncrement(true);
			config.getNetworkConfig().setPublicAddress("localhost");
			config.getNetworkConfig().getJoin().getAutoDetectionConfig().setEnabled(false);
			config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
			config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).setMembers(Arrays.asList("localhost"));
			AivEtlObjects.hazelcastInstance = Hazelcast.newHazelcastInstance(config);
			AivEtlObjects.jetService = AivEtlObjects.hazelcastInstance.getJet();

		}
		return AivEtlObjects.jetService;
	}
	catch (Exception e){
			AuditLoggerUtil.log(6,2, MelteRexFactory.class,e.getMessage(),traceid,deptCode,e);
		return null;
		}
	}
	
	/**
	 * Returns a new, empty Jet pipeline on each call.
	 */
	public  Pipeline createPipeline() {
		return Pipeline.create();
	}

	/**
	 * Submits the pipeline as a job with the given name on the shared Jet service and blocks until
	 * it completes, without keeping metrics afterwards. A job failure reaches the caller as an
	 * exception, which runProcess catches so it can cancel the job by name.
	 */
	public   void joinPipeToJet(Pipeline pl, String name) {
		JobConfig j = new JobConfig();
		j.setStoreMetricsAfterJobCompletion(false);
		j.setName(name);
		AivEtlObjects.jetService.newJob(pl, j).join();
	}

	/**
	 * Builds stages on pl for every source, then takes one of three paths: a direct run when a
	 * CDS, parquet or front flag is set, a join and/or aggregate path, or a plain read of the one
	 * remaining stage. Returns a map with data, format and sometimes metaData or error keys, or
	 * null when a step throws. Every failure is logged with traceid and deptCode.
	 */
	public   Map<String, Object> runProcess(Pipeline pl, DatasetDetails datasetDetails,String deptCode,String traceid) {

		String jobid=null;
		PipelineDetails pipelineDetails=new PipelineDetails();
		try {
			Map<String,Object> finalresult=new HashMap<>();
			Map<String, BatchStage<Object>> allBatch = new HashMap();
			Pipeline p1 = createPipeline();
			// The metaIndex and finalMeta ids are random for each run, so the shared static maps
			// hold separate entries for concurrent runs.
			pipelineDetails.setMetaIndex(UUID.randomUUID().toString());
			pipelineDetails.setFinalMeta(UUID.randomUUID().toString());
			pipelineDetails.setJobid(jobid);
			pipelineDetails.setMapuniqueid(uid);
			ObjectMapper objectMapper = new ObjectMapper();
			if (datasetDetails.getSources() != null && datasetDetails.getSources().size() > 0) {

				if (datasetDetails.getAggregation() != null && datasetDetails.getAggregation().size() > 0) {
					// pi starts at -1 and drops by one for each matched aggregation, so
					// aggregation metadata gets negative keys in request order, apart from any
					// non-negative keys. Example: sum on price and count on id, both found, get
					// keys -1 and -2.
					int pi = -1;
					List<MetaData> metaDataList = datasetDetails.getMetaData();
					datasetDetails.setMetaData(metaDataList);
					for (DatasetDetails.Aggregation aggData : datasetDetails.getAggregation()) {
						Map<String, MetaData> mm = DataUtilities
								.getTransformedMetaDataOperator(datasetDetails.getMetaData());
						// The lookup key is the lowercased operator, an underscore and the field,
						// so SUM on price looks up sum_price. An aggregation with no matching
						// metadata gets no index.
						if (mm.containsKey(aggData.getOperator().toLowerCase() + "_" + aggData.getField().toString())) {
							MetaData l = mm.get(aggData.getOperator().toLowerCase() + "_" + aggData.getField());
							l.setUpdatedIndex(pi);
							// The finalMeta entry is keyed by this run's random finalMeta id, so
							// concurrent runs do not overwrite each other's metadata. It is
							// removed again when the run ends.
							if (!AivEtlObjects.finalMeta.containsKey(pipelineDetails.getFinalMeta()))
								AivEtlObjects.finalMeta.put(pipelineDetails.getFinalMeta(), new HashMap<>());
							AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).put(pi, l);
							pi -= 1;

						}
					}


				}

				List<DatasetDetails.Source> src = datasetDetails.getSources();
				Map<String, Object> allGrp = new HashMap<>();
					// When the dsrc file exists, it is read as a JSON object whose values give the
					// sourceclass for each source or data-source type. Without the file the map
					// stays empty, so a unified source's lookup throws and the per-source catch
					// logs it.
					if(Paths.get(datasetDetails.getDsrc()).toFile().exists())
						allGrp.putAll(new ObjectMapper().readValue(Files.readAllBytes(Paths.get(datasetDetails.getDsrc())),
						new TypeReference<Map<String, Object>>() {
						}));
				// A one-element array gives the lambda a mutable counter. It is passed to the data
				// service as the source position and still goes up when a source fails.
				final int[] srcidx = {0};
				src.stream().forEach(z -> {

					try {


						if (src.size() == 1 && z.getisAdvanceScript()) {
							isAdvanceScript =z.getisAdvanceScript();
							UUID idOne = UUID.randomUUID();
						}
						if (z.isOriginalJson()) {
							isOriginalJson = z.isOriginalJson();
						}
						// Every branch ends in sjson: a pipeline fetch type always sets it, and
						// any other request does when it already names an output format.
						if ("pipeline".equalsIgnoreCase(datasetDetails.getFetchType())) {
							datasetDetails.setOutput_format("sjson");
						} else if (datasetDetails.getOutput_format() != null) {
							if (!"existingJson".equalsIgnoreCase(z.getSourceType())) {
								datasetDetails.setOutput_format("sjson");
							} else {
								datasetDetails.setOutput_format("sjson");
							}

						}
						if (datasetDetails.getBatchindex() == null)
							datasetDetails.setBatchindex(new HashMap<>());
						// Stored procedures use SPDataSource with JSON format. Dremio sources, and
						// any source type other than jdbc and tablesView, use UnifiedDataSource,
						// while jdbc and tablesView use JDBCDataSource. metaFlag then picks
						// getMetaData or getData; the returned stage is stored under the source id
						// after a random batch index is recorded for that id.
						if (z.isStoredProc()) {
							z.setFormat("json");
							Class cls = Class.forName("com.melterex.data.impl.SPDataSource");
							DataService ds = (DataService) cls.getDeclaredConstructor().newInstance();
							if (datasetDetails.isMetaFlag()) {
								UUID idOne1 = UUID.randomUUID();
								datasetDetails.getBatchindex().put(z.getId(), idOne1.toString());
								allBatch.put(z.getId(), ds.getMetaData(pl, datasetDetails, pipelineDetails, srcidx[0], null));
							}
							else {
								UUID idOne1 = UUID.randomUUID();
								datasetDetails.getBatchindex().put(z.getId(), idOne1.toString());
								allBatch.put(z.getId(), ds.getData(pl, datasetDetails, pipelineDetails, srcidx[0], null));
							}
						} else {
							DataService ds;
							if ((z.getDataSourceType()!=null && z.getDataSourceType().equalsIgnoreCase("dremio"))
									|| !(z.getSourceType().equalsIgnoreCase("jdbc") || z.getSourceType().equalsIgnoreCase("tablesView"))) {

								Class cls = Class.forName("com.melterex.data.impl.UnifiedDataSource");

								ds = (DataService) cls.getDeclaredConstructor().newInstance();
								z.setSourceclass(z.getDataSourceType()!=null && z.getDataSourceType().equalsIgnoreCase("dremio")? allGrp
										.get(z.getDataSourceType()).toString() : allGrp.get(z.getSourceType()).toString());
							} else {
								Class cls = Class.forName("com.melterex.data.impl.JDBCDataSource");
								ds = (DataService) cls.getDeclaredConstructor().newInstance();
							}

							if (datasetDetails.isMetaFlag()) {
								UUID idOne1 = UUID.randomUUID();
								datasetDetails.getBatchindex().put(z.getId(), idOne1.toString());
								allBatch.put(z.getId(), ds.getMetaData(pl, datasetDetails, pipelineDetails, srcidx[0], null));
							}
							else {
								UUID idOne1 = UUID.randomUUID();
								datasetDetails.getBatchindex().put(z.getId(), idOne1.toString());
								allBatch.put(z.getId(), ds.getData(pl, datasetDetails, pipelineDetails, srcidx[0], null));
							}
						}

						// A lone advanced-script source has pl run as a job at once, under a
						// random name, before any of the result paths below.
						if (src.size() == 1 && z.getisAdvanceScript()) {
							Map<String, Object> body = new HashMap<>();
							body.put("file_name", z.getFilename());
							body.put("script", z.getAdvanceScriptInfo());
							body.put("file_format", "sjson");
							body.put("language", z.getSelectedLang());

							UUID idOne1 = UUID.randomUUID();

							joinPipeToJet(pl, idOne1.toString());
						}


						// Without joins, the stage moves to the lastObject key. With several
						// sources each one replaces the one before, so the last source processed
						// is the one kept.
						if (datasetDetails.getJoins() == null || datasetDetails.getJoins().size() == 0) {
							allBatch.put("lastObject", allBatch.get(z.getId()));
							allBatch.remove(z.getId());
						}


					}
					catch (Exception e){
						// A failing source is logged and skipped, and the remaining sources still
						// run.
						AuditLoggerUtil.log(6,2, MelteRexFactory.class,e.getMessage(),traceid,deptCode,e);
					}
					srcidx[0]+=1;


				});

			}
			// For CDS, parquet or front requests, pl runs as a job and the contents of a list sink
			// are returned as data with no metadata. The finally block clears and destroys the uid
			// map and cancels the job if it is still known.
			if (datasetDetails.isMakeCDS() || datasetDetails.isMakeParquet() || datasetDetails.isIsfront()) {
				jobid=UUID.randomUUID().toString();
				try {

					UUID idOne = UUID.randomUUID();
					pipelineDetails.setJobid(jobid);
					joinPipeToJet(pl, jobid);

					// The list is copied into an ArrayList before destroy, so the returned data no
					// longer depends on the distributed list.
					com.hazelcast.collection.IList<Object> sinkList = AivEtlObjects.hazelcastInstance.getList(idOne.toString());
					List<Object> result = new ArrayList<Object>(sinkList);

					finalresult.put("data", result);

					sinkList.destroy();
					return finalresult;
				} catch (Exception e) {
					AuditLoggerUtil.log(6,2, MelteRexFactory.class,e.getMessage(),traceid,deptCode,e);
					Job j1 = AivEtlObjects.jetService.getJob(jobid);
					if (j1 != null)
						j1.cancel();
					return null;
				}
				finally {
					AivEtlObjects.hazelcastInstance.getMap(uid).clear();
					AivEtlObjects.hazelcastInstance.getMap(uid).destroy();
					allBatch.clear();
					Job j1 = AivEtlObjects.jetService.getJob(jobid);
					if (j1 != null)
						j1.cancel();
				}

			} else {

				List<Object> tobeAdded = new ArrayList<>();

				// Joins fold left into lastObject. A join whose two ids are both still present
				// combines them, and a later join attaches its one new id to lastObject when its
				// other id was joined before. Example: joins A-B then B-C give (A join B) join C.
				// A join matching none of these cases is skipped, and afterwards control falls
				// through to the aggregation step below.
				if (datasetDetails.getJoins() != null && datasetDetails.getJoins().size() > 0) {

					Map<String, BatchStage> intermediate = new HashMap<>();
					List<String> ids = new ArrayList<>();
					List<BatchStage<Object>> toDrop = new ArrayList<>();
					datasetDetails.getJoins().stream().forEach(z -> {
						Set<String> commonKeys = new HashSet<>();
						if (allBatch.containsKey(z.getId1()) && allBatch.containsKey(z.getId2())) {
							ids.add(z.getId1());
							ids.add(z.getId2());

							JoinData j = new JoinData();
							allBatch.put("lastObject", JoinData.join(datasetDetails, pipelineDetails, allBatch.get(z.getId1()), allBatch.get(z.getId2()), z, pl, commonKeys,traceid));
							allBatch.remove(z.getId1());
							allBatch.remove(z.getId2());
						} else if (ids.contains(z.getId1())) {
							ids.add(z.getId2());
							JoinData j = new JoinData();
							allBatch.put("lastObject", JoinData.join(datasetDetails, pipelineDetails, allBatch.get("lastObject"), allBatch.get(z.getId2()), z, pl, commonKeys,traceid));
							allBatch.remove(z.getId2());

						} else if (ids.contains(z.getId2())) {
							ids.add(z.getId1());
							JoinData j = new JoinData();
							allBatch.put("lastObject", JoinData.join(datasetDetails, pipelineDetails, allBatch.get("lastObject"), allBatch.get(z.getId1()), z, pl, commonKeys,traceid));
							allBatch.remove(z.getId1());

						}


					});

				} else if (datasetDetails.getAggregation() == null
						|| datasetDetails.getAggregation().size() == 0) {
					// With no joins and no aggregation, the single stage left in allBatch,
					// lastObject, is written to a list sink under a random name and run. If
					// allBatch is empty, h stays null and the write throws, so null is returned.
					jobid=UUID.randomUUID().toString();
					try {

						UUID idOne = UUID.randomUUID();
						BatchStage h = null;
						Iterator<BatchStage<Object>> it = allBatch.values().iterator();
					if (it.hasNext()) {
							 h = it.next();
					}
						pipelineDetails.setJobid(jobid);
						h.writeTo(Sinks.list(idOne.toString()));
						allBatch.clear();
						com.hazelcast.collection.IList<Object> sinkList ;
						List<Object> result;
					// In advanced-script mode, the first list element must be a Map, and its
					// entries are merged directly into the response.
					if (isAdvanceScript) {
							joinPipeToJet(pl, jobid);
							sinkList = AivEtlObjects.hazelcastInstance.getList(idOne.toString());
							result = new ArrayList<Object>(sinkList);
						finalresult.put("format", "json");
						finalresult.put("isAdvanceScript", true);
						finalresult.putAll((Map) result.get(0));
						}
						else{
							joinPipeToJet(pl, jobid);
							sinkList = AivEtlObjects.hazelcastInstance.getList(idOne.toString());
							result = new ArrayList<Object>(sinkList);
							// The first sink element decides the shape of the response. None gives
							// an error message, and a Map with an error key gives empty data plus
							// that error. Anything else is returned as data.
							Object a=result!=null && result.size() >0?result.get(0):null;

							if(a==null)
								finalresult.put("error","Not able to fetch data please check logs.");
						else if(a!=null && a instanceof Map && ((Map) a).containsKey("error")) {
							finalresult.put("data",new ArrayList<>());
							finalresult.put("error",((Map) a).get("error"));

						}
						else {
								if (isOriginalJson) {
									finalresult.put("format", "nestedjson");
									finalresult.put("data", result.get(0));
								} else {
									finalresult.put("format", "sjson");

									// With metaFlag set, the first element is returned as metaData
									// whatever the source type.
									if (datasetDetails.isMetaFlag()) {
										if (datasetDetails.getSources().get(0).getSourceType().equalsIgnoreCase("jdbc"))
											finalresult.put("metaData", result.get(0));
										else
											finalresult.put("metaData", result.get(0));
									}


									else {
									// Otherwise, this run's finalMeta entries, sorted and
									// converted to maps, go in at index 0 of the data. If there
									// are none, the request's own metadata list is used when it is
									// not empty.
									if(AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta())!=null &&
										AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).size()!=0) {
										List<Map<String, Object>> sortedList = new ArrayList<>();
										List<Map.Entry<Integer, MetaData>> sortedEntries =
												new ArrayList<>(AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).entrySet());
										// non-negative indexes first in ascending order, then negative ones in descending order
										sortedEntries.sort((e1, e2) -> {
											if (e1.getKey() < 0 && e2.getKey() >= 0) return 1;
											if (e1.getKey() >= 0 && e2.getKey() < 0) return -1;
											if (e1.getKey() < 0 && e2.getKey() < 0)
												return Integer.compare(e1.getKey(), e2.getKey()) > 0 ? -1 : 1;
											return Integer.compare(e1.getKey(), e2.getKey());
										});

										// NON_NULL leaves null MetaData fields out of the
										// converted maps.
										objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
										for (Map.Entry<Integer, MetaData> entry : sortedEntries) {
											sortedList.add(objectMapper.convertValue(entry.getValue(),
													new TypeReference<Map<String, Object>>() {
													}));
										}
										if (sortedList.size() > 0)
											result.add(0, sortedList);
									}
										else if (datasetDetails.getMetaData().size() > 0)
											result.add(0, datasetDetails.getMetaData());
									}

								finalresult.put("data", result);
							}
						}
						}
						// The run's entries in the shared maps are removed before returning. The
						// finally block still clears the uid map and cancels the job if it is
						// still known.
						AivEtlObjects.finalMeta.remove(pipelineDetails.getFinalMeta());
						AivEtlObjects.finalRemoval.remove(pipelineDetails.getFinalMeta()+"_removal");
						AivEtlObjects.allMeta.remove(pipelineDetails.getMetaIndex());
						sinkList.destroy();
						sinkList.destroy();
						return finalresult;
					} catch (Exception e) {
				AuditLoggerUtil.log(6,2, MelteRexFactory.class,e.getMessage(),traceid,deptCode,e);
						Job j1 = AivEtlObjects.jetService.getJob(jobid);
						if (j1 != null)
							j1.cancel();
							return null;
					}
					finally {
						AivEtlObjects.hazelcastInstance.getMap(uid).clear();
						AivEtlObjects.hazelcastInstance.getMap(uid).destroy();
						allBatch.clear();
						Job j1 = AivEtlObjects.jetService.getJob(jobid);
						if (j1 != null)
							j1.cancel();
					}

				}

				BatchStage<List<Object>> bd1 = null;
				// On the aggregation path, a lazy-load request whose fetch type is set and is
				// neither pipeline nor pds gets noaggregate over lastObject. Every other request
				// gets a full aggregate.
				if (datasetDetails.getAggregation() != null && datasetDetails.getAggregation().size() > 0) {
					List<MetaData> globalmetaData = datasetDetails.getMetaData();
					BatchStage<List<Object>> bd3 = null;

					if (datasetDetails.getFetchType() != null && !datasetDetails.getFetchType().equalsIgnoreCase("pipeline")
							&& !datasetDetails.getFetchType().equalsIgnoreCase("pds") && datasetDetails.isLazyLoad()) {

						bd3 = AggregateData
								.noaggregate(datasetDetails, pipelineDetails, allBatch.get("lastObject"), globalmetaData);
					}

					else {
						bd3 = AggregateData
								.aggregate(datasetDetails, pipelineDetails, allBatch.get("lastObject"), globalmetaData,traceid);
					}

					allBatch.clear();
					List<Object> result = new ArrayList<Object>();

					if (bd1 != null) {
						return null;
					}

					jobid=UUID.randomUUID().toString();
					try {

						UUID idOne = UUID.randomUUID();
						pipelineDetails.setJobid(jobid);
						// The stage is attached to the sink before the job is submitted, because a
						// job runs only the stages already in pl.
						bd3.writeTo(Sinks.list(idOne.toString()));
						joinPipeToJet(pl, jobid);


						com.hazelcast.collection.IList<Object> sinkList = AivEtlObjects.hazelcastInstance.getList(idOne.toString());
						result = new ArrayList<Object>(sinkList);
						finalresult.put("format", "sjson");
						List<Map<String, Object>> sortedList = new ArrayList<>();
						List<Map.Entry<Integer, MetaData>> sortedEntries =
								new ArrayList<>(AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).entrySet());
						sortedEntries.sort((e1, e2) -> {
							if (e1.getKey() < 0 && e2.getKey() >= 0) return 1;
							if (e1.getKey() >= 0 && e2.getKey() < 0) return -1;
							if (e1.getKey() < 0 && e2.getKey() < 0)
								return Integer.compare(e1.getKey(), e2.getKey()) > 0 ? -1 : 1;
							return Integer.compare(e1.getKey(), e2.getKey());
						});

						for (Map.Entry<Integer, MetaData> entry : sortedEntries) {
							sortedList.add(objectMapper.convertValue(entry.getValue(),
									new TypeReference<Map<String, Object>>() {
									}));
						}
						// A metadata entry is kept when its operator-prefixed key, or its bare key
						// when it has no operator, matches one built the same way from the request
						// metadata, or when it is not an aggregation field. Example: with request
						// metadata sum_price and an aggregation on price, an entry with operator
						// sum and key price is kept, while a bare price entry is dropped.
						List<Map<String, Object>> finalMeta = sortedList.stream()
								.filter(item -> {
									String f = item.containsKey("operator") && item.get("operator")!=null?item.get("operator").toString().toLowerCase()+"_"+item.get("key"):(String) item.get("key");
									return globalmetaData.stream()
											.map(st->st.getOperator()!=null?st.getOperator().toLowerCase()+"_"+st.getKey():st.getKey())
											.anyMatch(f::equals) ||
											datasetDetails.getAggregation().stream()
													.map(secondItem -> secondItem.getField())
													.noneMatch(f::equals);
								})
								.collect(Collectors.toList());
						// The filtered metadata list becomes element 0 of data, ahead of the
						// aggregated rows.
						result.add(0, finalMeta);
						finalresult.put("data", result);
						AivEtlObjects.finalMeta.remove(pipelineDetails.getFinalMeta());
						AivEtlObjects.finalRemoval.remove(pipelineDetails.getFinalMeta()+"_removal");
						AivEtlObjects.allMeta.remove(pipelineDetails.getMetaIndex());
						sinkList.destroy();
						return finalresult;
					} catch (Exception e) {
				AuditLoggerUtil.log(6,2, MelteRexFactory.class,e.getMessage(),traceid,deptCode,e);
						Job j1 = AivEtlObjects.jetService.getJob(jobid);
						if (j1 != null)
							j1.cancel();
						return null;
					}
					finally {
						AivEtlObjects.hazelcastInstance.getMap(uid).clear();
						AivEtlObjects.hazelcastInstance.getMap(uid).destroy();
						allBatch.clear();
						Job j1 = AivEtlObjects.jetService.getJob(jobid);
						if (j1 != null)
							j1.cancel();
					}

				} else if (datasetDetails.getAggregation() != null && datasetDetails.getAggregation().size() != 0) {
					return null;
				}
					else {
					// Without aggregation, rows come from noaggregate over lastObject when query
					// columns are given, and otherwise from the first stage left in allBatch.
					// Either way they go to a list sink and the job runs.
					jobid=UUID.randomUUID().toString();
					try {
						pipelineDetails.setJobid(jobid);
						List<MetaData> globalmetaData = datasetDetails.getMetaData();
						UUID idOne = UUID.randomUUID();

						com.hazelcast.collection.IList<Object> sinkList =null;
						List<Object> result =null;
						if (datasetDetails.getQueryColumn() != null && datasetDetails.getQueryColumn().size() > 0) {

							BatchStage<List<Object>> bd3 = null;

							bd3 = AggregateData
									.noaggregate(datasetDetails, pipelineDetails, allBatch.get("lastObject"), globalmetaData);

							allBatch.clear();
							bd3.writeTo(Sinks.list(idOne.toString()));
							joinPipeToJet(pl, jobid);
							sinkList = AivEtlObjects.hazelcastInstance.getList(idOne.toString());

							result = new ArrayList<Object>(sinkList);

						}
						else {

							BatchStage h = allBatch.values().iterator().next();

							h.writeTo(Sinks.list(idOne.toString()));
							allBatch.clear();
							joinPipeToJet(pl, jobid);
							sinkList = AivEtlObjects.hazelcastInstance.getList(idOne.toString());

							result = new ArrayList<Object>(sinkList);

						}

						// A simple dataset whose first source is jdbc gets the request metadata at
						// index 0. Any other dataset gets this run's sorted finalMeta entries.
						if (datasetDetails.isSimpleDS() && datasetDetails.getSources().get(0).getSourceType().toString().equals("jdbc")) {
							finalresult.put("format", "sjson");
							result.add(0, datasetDetails.getMetaData());
						} else {

							List<Map<String, Object>> sortedList = new ArrayList<>();
							List<Map.Entry<Integer, MetaData>> sortedEntries =
									new ArrayList<>(AivEtlObjects.finalMeta.get(pipelineDetails.getFinalMeta()).entrySet());
							sortedEntries.sort((e1, e2) -> {
								if (e1.getKey() < 0 && e2.getKey() >= 0) return 1;
								if (e1.getKey() >= 0 && e2.getKey() < 0) return -1;
								if (e1.getKey() < 0 && e2.getKey() < 0)
									return Integer.compare(e1.getKey(), e2.getKey()) > 0 ? -1 : 1;
								return Integer.compare(e1.getKey(), e2.getKey());
							});

							for (Map.Entry<Integer, MetaData> entry : sortedEntries) {
								sortedList.add(objectMapper.convertValue(entry.getValue(),
										new TypeReference<Map<String, Object>>() {
										}));
							}
							// Aggregation is null or empty on this path, so the filter keeps every
							// entry. The list is put first only when it is not empty.
							List<Map<String, Object>> finalMeta = sortedList.stream()
									.filter(item -> {
										String f = (String) item.get("key");
										return globalmetaData.stream()
												.map(st->st.getKey())
												.anyMatch(f::equals) ||
												datasetDetails.getAggregation() == null ||
												datasetDetails.getAggregation().stream()
														.map(secondItem -> secondItem.getField())
														.noneMatch(f::equals);
									})
									.collect(Collectors.toList());
							if (finalMeta.size() > 0)
								result.add(0, finalMeta);
							finalresult.put("format", "sjson");
						}
						finalresult.put("data", result);
						sinkList.destroy();
						// The run's finalMeta and removal entries are dropped here before
						// returning. The allMeta entry is left to the outer finally.
						AivEtlObjects.finalMeta.remove(pipelineDetails.getFinalMeta());
						if(AivEtlObjects.finalRemoval.containsKey(pipelineDetails.getFinalMeta()+"_removal"))
							AivEtlObjects.finalRemoval.remove(pipelineDetails.getFinalMeta()+"_removal");
						return finalresult;

					} catch (Exception e) {
				AuditLoggerUtil.log(6,2, MelteRexFactory.class,e.getMessage(),traceid,deptCode,e);
						Job j1 = AivEtlObjects.jetService.getJob(jobid);
						if (j1 != null)
							j1.cancel();
						return null;

					} finally {
						AivEtlObjects.hazelcastInstance.getMap(uid).clear();
						AivEtlObjects.hazelcastInstance.getMap(uid).destroy();
						allBatch.clear();
						Job j1 = AivEtlObjects.jetService.getJob(jobid);
						if (j1 != null)
							j1.cancel();
					}

				}


			}
		} catch (Exception e) {
			AuditLoggerUtil.log(6,2, MelteRexFactory.class,e.getMessage(),traceid,deptCode,e);
			return null;
		} finally {
			// Per-run entries in the shared static maps are removed on every outcome.
			AivEtlObjects.finalMeta.remove(pipelineDetails.getFinalMeta());
			AivEtlObjects.finalRemoval.remove(pipelineDetails.getFinalMeta()+"_removal");
			AivEtlObjects.allMeta.remove(pipelineDetails.getMetaIndex());
		}
	}

}
