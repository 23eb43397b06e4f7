package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.AdServer;

/**
 * Runs the example under Robolectric, doing the host's part: starts the stand-in ad server, points
 * dbad.server at it, launches HostActivity twice (the first launch verifies the app and fills the
 * cache, the second shows the ads) and drives the main looper until the ads end.
 * Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer(0);
		System.setProperty("dbad.server", "http://localhost:" + server.port());
		for (int launch = 1; launch <= 2; launch++) {
			System.out.println("launch " + launch);
			HostActivity.done = false;
			Robolectric.buildActivity(HostActivity.class).setup();
			for (int i = 0; i < 1000 && !HostActivity.done; i++) {
				Thread.sleep(10);
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
		server.stop();
	}
}
