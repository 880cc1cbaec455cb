/*
 * Tests the Google Sheets source, the spreadsheet and tab listing, the connection test and the
 * OAuth sign-in against two local HTTP servers from stubs: one answers Sheets and Drive, the other
 * the token endpoint. The static block builds a temporary repository with demo's datasources
 * folder and a client secret, and starts both servers, before the dynamic properties point the
 * application's repository and Google URLs at them. Credentials are kept per user in FileDataStore
 * files named after the source, which the services read, refresh and create. Tests that need a
 * signed-in user call signIn first, each choosing how soon the token runs out.
 */
package com.melterex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.aivhub.data.dao.DatasetDetails;
import com.aivhub.data.dao.MetaData;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.melterex.data.jobservices.AivGoogleOAuthServices;
import com.melterex.data.jobservices.GoogleSheetServices;
import com.melterex.data.utility.AppSettings;
import com.sun.net.httpserver.HttpServer;

import stubs.GoogleSheetsStub;
import stubs.GoogleSignInStub;

/** Google Sheets sources, listing, connection test and sign-in, against the stand-ins in stubs/ (files.list one file a page). */
@SpringBootTest(classes = UnifiedlayerApplication.class)
class GoogleSheetsTest {

    /**
     * Static finals, set once in the static block, so they exist when settings registers the
     * properties.
     */
    static final Path REPO, DATASOURCES, SECRETS;
    static final HttpServer SHEETS, SIGN_IN;

    static {
        try {
            REPO = Files.createTempDirectory("sheets-repo");
            // The client secret and every credential store live in demo's datasources folder.
            DATASOURCES = Files.createDirectories(REPO.resolve("demo/Resources/Datasources"));
            SECRETS = Files.writeString(DATASOURCES.resolve("client_secret.json"),
                    "{\"web\": {\"client_id\": \"test-client\", \"client_secret\": \"test-secret\"}}");
            // The last argument gives one Drive file a page, so the two-spreadsheet listing below
            // spans two pages.
            SHEETS = GoogleSheetsStub.start(Path.of("example/googlesheets"), 0, 1);
            SIGN_IN = GoogleSignInStub.start(0);
        } catch (IOException e) {
            // A static initialiser cannot throw checked exceptions, so IO failures are wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("app.repositoryLocation", REPO::toString);
        // Sheets and Drive share one server. Token requests, both refreshes and code exchanges, go
        // to the sign-in server.
        registry.add("app.google.sheetsRootUrl", () -> GoogleSheetsStub.url(SHEETS));
        registry.add("app.google.driveRootUrl", () -> GoogleSheetsStub.url(SHEETS));
        registry.add("app.google.tokenServerUrl", () -> GoogleSignInStub.url(SIGN_IN));
    }

    @AfterAll
    static void stop() {
        SHEETS.stop(0);
        SIGN_IN.stop(0);
    }

    /**
     * FileDataStoreFactory keeps each named store, such as sheets_ana, as a file in the
     * datasources folder, keyed by user name.
     */
    static DataStore<StoredCredential> store(String name) throws IOException {
        return new FileDataStoreFactory(DATASOURCES.toFile()).getDataStore(name);
    }

    /** Stores a credential for the user whose access token runs out in expiresInMs. */
    static void signIn(String user, String name, long expiresInMs) throws IOException {
        StoredCredential credential = new StoredCredential();
        credential.setAccessToken("old-token");
        credential.setRefreshToken("old-refresh");
        // With -1000 the stored token has already run out and must be refreshed. With 3_600_000 it
        // is good for an hour, so no refresh is needed.
        credential.setExpirationTimeMilliseconds(System.currentTimeMillis() + expiresInMs);
        store(name).set(user, credential);
    }

    static DatasetDetails request() throws Exception {
        DatasetDetails details = Requests.read(Files.readString(Path.of("example/googlesheets-request.json")));
        details.setRepoLoc(REPO.toString());
        return details;
    }

    /**
     * baseurl is the base of the OAuth redirect URI, which the consent test expects as baseurl
     * plus /v5/allow/callback.
     */
    static Map<String, Object> connection(String user, String name) {
        return Map.of("username", user, "name", name, "vdeptCode", "demo", "g_filename", "client_secret.json",
                "baseurl", "http://127.0.0.1:8080");
    }

    @Test
    void sheetRowsComeBackAfterTheirMetadataWithinRangeColumnsAndRecordLimit() throws Exception {
        // The token ran out a second ago, so the read must refresh it, which the last assertion
        // checks.
        signIn("ana", "sheets_ana", -1000);
        DatasetDetails details = request();
        // A1:C4 holds the header and three rows. The required id and sales columns and the limit
        // of 2 leave two rows of two values.
        details.getSources().get(0).setSheetrange("A1:C4");
        details.getSources().get(0).setRequiredCols(List.of("id", "sales"));
        details.setRecordLimit(2);

        List<?> data = (List<?>) Requests.run(details).get("data");

        assertEquals(List.of("id", "sales"), Requests.field(data.get(0), "key"));
        assertEquals(List.of(List.of("1", "120.5"), List.of("2", "80.25")), data.subList(1, data.size()));
        assertNotEquals("old-token", store("sheets_ana").get("ana").getAccessToken());
    }

    @Test
    void lazyLoadReadsTheSheetInWindowsFromTheHeaderRow() throws Exception {
        signIn("ana", "sheets_ana", 3_600_000);
        DatasetDetails details = request();
        // Lazy load reads two rows a window from the header row. The limit of 2 ends the read
        // after the first window, and no columns are required, so each row has all four.
        details.setLazyLoad(true);
        details.setLimit(2);
        details.setRecordLimit(2);

        List<?> data = (List<?>) Requests.run(details).get("data");

        assertEquals(List.of(List.of("1", "Lisbon", "120.5", "2024-03-01"), List.of("2", "Porto", "80.25", "2024-03-02")),
                data.subList(1, data.size()));
    }

    @Test
    void metadataTypesComeFromTheRequiredColumnsOwnCells() throws Exception {
        signIn("ana", "sheets_ana", 3_600_000);
        DatasetDetails details = request();
        details.setMetaFlag(true);
        // Types come from the required columns' own cells, sales as Double and day as Date, in the
        // order asked.
        details.getSources().get(0).setRequiredCols(List.of("sales", "day"));

        Object metaData = Requests.run(details).get("metaData");

        assertEquals(List.of("sales", "day"), Requests.field(metaData, "key"));
        assertEquals(List.of("Double", "Date"), Requests.field(metaData, "type"));
    }

    @Test
    void dataSourceDetailsListSpreadsheetsOrTabsAndAskForSignInWithoutACredential() throws Exception {
        signIn("ana", "sheets_ana", 3_600_000);
        Map<String, String> anaSource = Map.of("username", "ana", "name", "sheets_ana", "department", "demo", "g_filename", "client_secret.json");
        // The spreadsheet listing is also written to this file.
        Path out = REPO.resolve("sheets.json");

        // Without sheets, the call lists spreadsheets by name and id over two Drive pages. With
        // sheets true and a spreadsheet id, it lists that book's tab names.
        Map<String, Object> books = new GoogleSheetServices().getDataSourceDetails(
                Map.of("ext_ds", anaSource, "filePath", out.toString(), "vdeptCode", "demo"), Map.of());
        Map<String, Object> tabs = new GoogleSheetServices().getDataSourceDetails(
                Map.of("sheets", true, "ext_ds", anaSource, "spreadsheetId", "sales-2024", "vdeptCode", "demo"), Map.of());

        Map<String, Object> expected = Map.of("Sales 2024", Map.of("name", "Sales 2024", "id", "sales-2024"),
                "Targets", Map.of("name", "Targets", "id", "targets"));
        assertEquals(expected, books.get("sheets"));
        assertEquals(expected, Requests.MAPPER.readValue(out.toFile(), Map.class).get("sheets"));
        assertEquals(List.of("Orders", "Returns"), tabs.get("sheets"));

        // dan has no stored credential, so the answer only asks for re-authentication.
        Map<String, Object> unsigned = new GoogleSheetServices().getDataSourceDetails(Map.of("ext_ds",
                Map.of("username", "dan", "name", "sheets_dan", "department", "demo", "g_filename", "client_secret.json"),
                "filePath", REPO.resolve("dan.json").toString(), "vdeptCode", "demo"), Map.of());
        assertEquals(Map.of("connection", "Re-authentication is required."), unsigned);
        // No store file is created for sheets_dan, and the client secret is left in place.
        assertFalse(Files.exists(DATASOURCES.resolve("sheets_dan")));
        assertTrue(Files.exists(SECRETS));
    }

    @Test
    void connectionTestAnswersSuccessOrTheConsentUrlForAUserWithNoCredential() throws Exception {
        signIn("ana", "sheets_ana", 3_600_000);
        // ana's token is valid, so the test succeeds without any sign-in.
        assertEquals("Success", new GoogleSheetServices().testConnection(connection("ana", "sheets_ana")).get("connection"));

        // bo has no credential, so the answer is a consent URL instead of Success.
        String consent = (String) new GoogleSheetServices().testConnection(connection("bo", "sheets_bo")).get("connection");

        assertTrue(consent.startsWith("https://accounts.google.com/o/oauth2/auth?"), consent);
        Map<String, String> query = new HashMap<>();
        // Each pair is split at the first = only, and values are compared as they appear in the
        // URL.
        for (String pair : URI.create(consent).getQuery().split("&")) {
            query.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        }
        // The client id comes from the secret file, and the redirect from baseurl. The state keys
        // an AppSettings.storedetails entry that holds bo's user name.
        assertEquals("test-client", query.get("client_id"));
        assertEquals("http://127.0.0.1:8080/v5/allow/callback", query.get("redirect_uri"));
        assertEquals("bo", ((Map<?, ?>) AppSettings.storedetails.get(query.get("state"))).get("userName"));
    }

    @Test
    void callbackExchangesTheConsentCodeAndStoresTheCredential() throws Exception {
        AivGoogleOAuthServices oauth = new AivGoogleOAuthServices();
        // Sets the repository, user cy, store sheets_cy and secret before the callback exchanges
        // the code with the sign-in server.
        oauth.setAivInternalGoogleOAuthService(REPO.toString(), "cy", "sheets_cy", SECRETS.toString(), "demo");

        oauth.handleCallback("code-from-consent", "cy", "http://127.0.0.1:8080");

        StoredCredential stored = store("sheets_cy").get("cy");
        // The exchange stores a refresh token and an expiry more than a minute away.
        assertNotNull(stored.getRefreshToken());
        assertTrue(stored.getExpirationTimeMilliseconds() > System.currentTimeMillis() + 60_000);
    }

    @Test
    void cellsLeftBlankAtARowsEndReadAsNullAndTheHeaderIsNoRow() throws Exception {
        signIn("ana", "sheets_ana", 3_600_000);
        // Metadata set by hand, with note formatted as uppercase. It goes in at both levels, and
        // the read uses the targets book's 2024 tab.
        List<MetaData> meta = Requests.MAPPER.readValue("[{\"key\": \"city\", \"alias\": \"city\", \"type\": \"String\"},"
                + " {\"key\": \"target\", \"alias\": \"target\", \"type\": \"Integer\"},"
                + " {\"key\": \"note\", \"alias\": \"note\", \"type\": \"String\", \"ctype\": \"uppercase\"}]", new TypeReference<List<MetaData>>() {});
        DatasetDetails details = request();
        details.setMetaData(meta);
        details.getSources().get(0).setMetaData(meta);
        details.getSources().get(0).setSpreadsheetId("targets");
        details.getSources().get(0).setDefaultSheetName("2024");
        details.setRecordLimit(3);
        List<?> data = (List<?>) Requests.run(details).get("data");
        // The header is not counted as a row, and Porto's blank trailing note reads as null.
        // Arrays.asList is used because List.of rejects null.
        assertEquals(List.of(Arrays.asList("Lisbon", "500", "ON TRACK"), Arrays.asList("Porto", "300", null)), data.subList(1, data.size()));

        // As an advanced script, rows come back as maps by key. porto is built in a HashMap
        // because Map.of also rejects null.
        details.getSources().get(0).setIsAdvanceScript(true);
        details.getSources().get(0).setDataSourceType("googlesheets");
        Map<String, Object> porto = new HashMap<>(Map.of("city", "Porto", "target", "300"));
        porto.put("note", null);
        data = (List<?>) Requests.run(details).get("data");
        assertEquals(List.of(Map.of("city", "Lisbon", "target", "500", "note", "ON TRACK"), porto), data.subList(1, data.size()));
    }

    @Test
    void dataSourceDetailsWithNoFileToWriteStillListTheSpreadsheets() throws Exception {
        signIn("ana", "sheets_ana", 3_600_000);
        // An empty filePath writes no listing file, but both spreadsheets are still returned.
        Map<String, Object> books = new GoogleSheetServices().getDataSourceDetails(Map.of("ext_ds",
                Map.of("username", "ana", "name", "sheets_ana", "department", "demo", "g_filename", "client_secret.json"),
                "filePath", "", "vdeptCode", "demo"), Map.of());
        assertEquals(Set.of("Sales 2024", "Targets"), ((Map<?, ?>) books.get("sheets")).keySet());
    }

    @Autowired
    ApplicationContext context;

    @Test
    void eachSignInServiceFromTheContextKeepsItsOwnCredentialStore() throws Exception {
        // Two beans from the context, each set up with its own user and store. fay is set up after
        // eve, yet eve's callback must still store into sheets_eve.
        AivGoogleOAuthServices eve = context.getBean(AivGoogleOAuthServices.class);
        AivGoogleOAuthServices fay = context.getBean(AivGoogleOAuthServices.class);
        eve.setAivInternalGoogleOAuthService(REPO.toString(), "eve", "sheets_eve", SECRETS.toString(), "demo");
        fay.setAivInternalGoogleOAuthService(REPO.toString(), "fay", "sheets_fay", SECRETS.toString(), "demo");

        eve.handleCallback("code-from-consent", "eve", "http://127.0.0.1:8080");

        assertNotNull(store("sheets_eve").get("eve"));
    }

    @Test
    void lazyLoadReadsWindowsUntilTheRecordLimitOrTheSheetsEnd() throws Exception {
        signIn("ana", "sheets_ana", 3_600_000);
        // Windows of two rows: limit 3 stops partway through the second window at id 3, and -1
        // reads window after window until the sheet ends at id 5.
        for (int recordLimit : new int[] {3, -1}) {
            DatasetDetails details = request();
            details.setLazyLoad(true);
            details.setLimit(2);
            details.setRecordLimit(recordLimit);
            List<?> data = (List<?>) Requests.run(details).get("data");
            assertEquals(recordLimit == 3 ? List.of("1", "2", "3") : List.of("1", "2", "3", "4", "5"),
                    data.subList(1, data.size()).stream().map(row -> ((List<?>) row).get(0)).toList());
        }
    }
}
