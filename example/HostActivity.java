package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.db.android.api.type.BaseAd;
import com.db.android.api.type.PopupAd;
import com.db.android.api.type.ScreenAd;
import com.db.android.api.type.SplashAd;

/**
 * The library's example: a host Activity that opens a SplashAd; when that closes or fails, a
 * PopupAd; when that closes or fails, a ScreenAd. Each listener callback is printed.
 */
public class HostActivity extends Activity {

	// set when the screen ad has ended or failed
	static boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final RelativeLayout root = new RelativeLayout(this);
		setContentView(root);
		SplashAd splash = new SplashAd(this);
		splash.setListener(new Printer("splash") {
			@Override
			void next() {
				PopupAd popup = new PopupAd(HostActivity.this, root);
				popup.setListener(new Printer("popup") {
					@Override
					void next() {
						ScreenAd screen = new ScreenAd(HostActivity.this);
						screen.setListener(new Printer("screen") {
							@Override
							void next() {
								done = true;
							}
						});
						screen.open();
					}
				});
				popup.open();
			}
		});
		splash.open();
	}

	/** Prints each callback; next() runs once the ad has closed or failed to open. */
	static class Printer implements BaseAd.OnAdListener {
		private final String slot;

		Printer(String slot) {
			this.slot = slot;
		}

		void next() {
		}

		void print(String callback) {
			System.out.println(slot + ": " + callback);
		}

		public void onAdOpened(boolean success) {
			print("onAdOpened(" + success + ")");
			if (!success) {
				next();
			}
		}

		public void onAdCloseed() {
			print("onAdCloseed()");
			if (!slot.equals("screen")) {
				next();
			}
		}

		public void onAdCloseed(String url, int seconds) {
			print("onAdCloseed(" + url + ", " + seconds + ")");
		}

		public void onAdClick() {
			print("onAdClick()");
		}

		public void onAdVideoStart() {
			print("onAdVideoStart()");
		}

		public void onAdVideoEnd() {
			print("onAdVideoEnd()");
		}

		public void onAdScreenEnd(String url, int seconds) {
			print("onAdScreenEnd(" + url + ", " + seconds + ")");
			next();
		}

		public void onAdKeyDownExit() {
			print("onAdKeyDownExit()");
			next();
		}

		public void onAdViewTouchCancel() {
			print("onAdViewTouchCancel()");
		}
	}
}
