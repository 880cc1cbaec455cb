package com.melterex.data.utility;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The class represents a repository location component.
 * It is responsible for storing and providing access to
 * the repository location on the filesystem.
 * 
 */
@Component
public class AppSettings {
    
    /**
     * Filled only once Spring creates this component; stays null when app.repositoryLocation is
     * not set, because of the #{null} default.
     */
    public static String REPOSITORYLOCATION_PATH;
    
    // Method to set the REPOSITORYLOCATION_PATH using @Value annotation
    @SuppressWarnings({ "static-access" })
    @Value("${app.repositoryLocation:#{null}}")
    public void setRepositoryLocation(String repositoryLocation) {
        // Spring does not inject into static fields, so this instance setter copies the value into
        // the static field that other classes read.
        this.REPOSITORYLOCATION_PATH = repositoryLocation;
    }

    // Addresses of Google's Sheets, Drive, token and BigQuery servers, handed to the clients' builders
    public static String GOOGLE_SHEETS_ROOT_URL, GOOGLE_DRIVE_ROOT_URL, GOOGLE_TOKEN_SERVER_URL, BIGQUERY_ROOT_URL;

    /**
     * Unlike the repository location, the four Google address properties have no default, so each
     * must be defined for the placeholder to resolve.
     */
    @SuppressWarnings({ "static-access" })
    @Value("${app.google.sheetsRootUrl}")
    public void setSheetsRootUrl(String sheetsRootUrl) {
        this.GOOGLE_SHEETS_ROOT_URL = sheetsRootUrl;
    }

    @SuppressWarnings({ "static-access" })
    @Value("${app.google.driveRootUrl}")
    public void setDriveRootUrl(String driveRootUrl) {
        this.GOOGLE_DRIVE_ROOT_URL = driveRootUrl;
    }

    @SuppressWarnings({ "static-access" })
    @Value("${app.google.tokenServerUrl}")
    public void setTokenServerUrl(String tokenServerUrl) {
        this.GOOGLE_TOKEN_SERVER_URL = tokenServerUrl;
    }
    
    @SuppressWarnings({ "static-access" })
    @Value("${app.google.bigqueryRootUrl}")
    public void setBigqueryRootUrl(String bigqueryRootUrl) {
        this.BIGQUERY_ROOT_URL = bigqueryRootUrl;
    }
    
    /**
     * One map shared by every user of this class in the JVM.
     */
    public static Map<String,Object> storedetails=new HashMap<>();
}
