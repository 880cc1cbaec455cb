package com.aivhub.data.dao;

import java.io.Serializable;

/**
 * The ids under which one run keeps its metadata in the shared maps of AivEtlObjects.
 */
public class PipelineDetails implements Serializable {
    /**
     * jobid and mapuniqueid can be set but not read here.
     */
    private String jobid;
    private String mapuniqueid;
    private String finalMeta;
    private String metaIndex;

    public String getFinalMeta() { return finalMeta; }
    public void setFinalMeta(String finalMeta) { this.finalMeta = finalMeta; }
    /**
     * The data sources use this as the key into AivEtlObjects.allMeta.
     */
    public String getMetaIndex() { return metaIndex; }
    public void setMetaIndex(String metaIndex) { this.metaIndex = metaIndex; }
    public void setJobid(String jobid) { this.jobid = jobid; }
    public void setMapuniqueid(String mapuniqueid) { this.mapuniqueid = mapuniqueid; }
}
