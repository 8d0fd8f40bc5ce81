import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;

import com.fenbelix.translator.MainActivity;
import com.fenbelix.translator.network.TranslateBingAPI;
import com.fenbelix.translator.utils.ExternalAdJSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LocalServer;

/**
 * The start: the host's part of running the app. Robolectric creates Tradutor and MainActivity
 * from the manifest, with the service addresses pointed at the stubs/ server; it prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the stubs/ server and points the app's service addresses at it. */
    public static LocalServer startServer() throws Exception {
        LocalServer server = new LocalServer();
        TranslateBingAPI.TOKEN_URL = server.getUrl() + "/sts/v1.0/issueToken";
        TranslateBingAPI.TRANSLATE_URL = server.getUrl() + "/v2/Http.svc/Translate";
        TranslateBingAPI.COOKIE_URL = server.getUrl() + "/translator/?cc=";
        ExternalAdJSON.URL = server.getUrl() + "/appad.php";
        return server;
    }

    @Test
    public void run() throws Exception {
        LocalServer server = startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = activity.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++)
            System.out.println("tab: " + bar.getTabAt(i).getText());
        server.stop();
    }
}
