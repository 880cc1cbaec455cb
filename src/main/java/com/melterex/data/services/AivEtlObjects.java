/*
 * Holds process-wide shared state in static fields: metadata maps keyed by string, lists of
 * integer indexes per key, a flag, the Hazelcast instance and its Jet service, and a configuration
 * key name.
 */
package com.melterex.data.services;

import com.aivhub.data.dao.MetaData;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.jet.JetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AivEtlObjects {
	public static Map<String, Object> allMeta = new HashMap<>();
	
	public static Map<String, Map<Integer, MetaData>> finalMeta = new HashMap<>();
	
	public static Map<String, ArrayList<Integer>> finalRemoval = new HashMap<>();

	public static boolean jetStart = false;

	public static HazelcastInstance hazelcastInstance;

	public static JetService jetService;
	
	public static final String DATA_SOURCE_CONFIG = "dataSourceConfig";
}
