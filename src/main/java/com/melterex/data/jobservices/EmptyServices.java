/*
 * Acts as a data source with no content: data and metadata requests each send an empty list and
 * then STOP, and source-detail and connection-test requests return an empty map.
 */
package com.melterex.data.jobservices;

import com.aivhub.data.dao.CommonDatasource;
import com.aivhub.data.dao.DatasetDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

public class EmptyServices implements CommonDatasource, Serializable {
    /**
     * The name is empty text rather than null.
     */
    public String name() {return "";}

    @Override
    public void getData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
                        Consumer<Object> consumer, String deptCode, String traceid) {
        consumer.accept(new ArrayList<>());
        consumer.accept("STOP");
    }

    @Override
    public void getMetaData(DatasetDetails details, DatasetDetails.Source source, Map<String, Object> extra_info,
                        Consumer<Object> consumer, String deptCode, String traceid) {
        consumer.accept(new ArrayList<>());
        consumer.accept("STOP");
    }

    public Map<String, Object> getDataSourceDetails(Map<String, Object> data, Map<String, Object> extra_info) {
        // Map.of() returns an immutable map, so a caller that tries to add entries gets an
        // UnsupportedOperationException.
        return Map.of();
    }

    public Map<String, Object> testConnection(Map<String, Object> data) {
        return Map.of();
    }
}
