package com.melterex.data.example;

import com.melterex.data.UnifiedlayerApplication;
import com.melterex.data.jobservices.AivGoogleOAuthServices;
import com.melterex.data.utility.AppSettings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Signs the Google Sheets example's user in, as the web callback would: writes the example's client
 * secrets under the repository location, then hands a consent code to
 * AivGoogleOAuthServices.handleCallback, which exchanges it at the token server and stores the
 * credential beside them. Run it once, with the same settings, before googlesheets-request.json.
 */
public class GoogleSignIn {

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(UnifiedlayerApplication.class);
        // createDirectories succeeds when the folders already exist, and it must run first because
        // writeString does not create parent folders.
        Path folder = Files.createDirectories(Path.of(AppSettings.REPOSITORYLOCATION_PATH, "demo", "Resources", "Datasources"));
        // writeString replaces any client_secret.json already in the folder.
        Path secrets = Files.writeString(folder.resolve("client_secret.json"),
                "{\"web\": {\"client_id\": \"example-client\", \"client_secret\": \"example-secret\"}}");
        AivGoogleOAuthServices oauth = new AivGoogleOAuthServices();
        oauth.setAivInternalGoogleOAuthService(AppSettings.REPOSITORYLOCATION_PATH, "ana", "sheets_ana", secrets.toString(), "demo");
        // The user name must be the one given to setAivInternalGoogleOAuthService above.
        oauth.handleCallback("example-code", "ana", "http://127.0.0.1");
        System.out.println("ana signed in: " + oauth.isAuthenticated("ana"));
        // SpringApplication.exit closes the context and returns its exit code. System.exit then
        // ends the JVM even if non-daemon threads are still running.
        System.exit(SpringApplication.exit(context));
    }
}
