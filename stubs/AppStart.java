/*
 * The start of the app on this machine, where Robolectric is its host: starts the stand-in site,
 * launches the manifest's launcher activity, MainActivity, and prints what its first screen shows.
 * The device is online; run with `mvn -q test-compile exec:java` (see README.md).
 */
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import com.cysatia.app.MainActivity;
import com.cysatia.app.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandInSite;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInSite site = StandInSite.start();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 200 && !site.received("/wp-json/spb/v1/catalog"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        WebView web = activity.findViewById(R.id.webView);
        System.out.println("MainActivity opened " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Catalogue sync reached the stand-in: " + site.received("/wp-json/spb/v1/catalog"));
        site.stop();
    }
}
