/*
 * Indexes metadata by key. An entry with an operator is keyed as the lowercased operator, an
 * underscore and the key, so "SUM" and "amt" give "sum_amt".
 */
package com.melterex.data.utility;

import com.aivhub.data.dao.MetaData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUtilities {

	public static Map<String, MetaData> getTransformedMetaDataOperator(List<MetaData> metadataIN) {
		Map<String, MetaData> transfMeta = new HashMap<String, MetaData>();
		for (MetaData obj : metadataIN) {
			if (obj.getOperator() != null) {
				// A later entry with the same resulting key replaces the earlier one.
				transfMeta.put(obj.getOperator().toLowerCase()+"_"+obj.getKey(), obj);
			} else {
				transfMeta.put(obj.getKey(), obj);
			}
		}
		return transfMeta;
	}
}
