/*
 * Drives one cold start from end to end. It brings up the push server, launches the launcher
 * activity through a Host, and waits in turn for the main screen, a filled news list and loaded
 * cover bitmaps. It then renders the screen twice and saves the second render as a PNG.
 */
package com.belvaren.vendors;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.belvaren.extended.Constants;
import com.belvaren.vendors.connection.ConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.PushServer;

/**
 * The start: the app in its host, with the catalogue and push stand-ins. Robolectric launches
 * SplashScreen by its launcher intent; the main screen comes up with the new books, and a PNG of
 * it is written under target/. Not part of the test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Started before the launch so the server is already listening on
		// ConnectionService.PUSH_PORT when the app connects.
		PushServer.get(ConnectionService.PUSH_PORT);
		try (Host host = new Host()) {
			host.launch(SplashScreen.class, host.app.getPackageManager().getLaunchIntentForPackage("ms.app2"));
			assertTrue(host.waitFor(() -> MainScreen.instance != null, 5000));
			BookListView news = host.view(Constants.VIEW_NEWS);
			assertTrue(host.waitFor(() -> news.list.getAdapter().getCount() > 0, 10000));
			// The result is not asserted: if covers are still missing after 10 s, the picture is
			// taken anyway.
			host.waitFor(() -> MainScreen.instance.arr_images.size() > 3
					&& MainScreen.instance.arr_images.stream().allMatch(ih -> ih.bitmap != null), 10000);
			host.draw(MainScreen.instance); // the tab strip builds its tabs as it is drawn
			host.pump();
			// This second draw happens after the pump, so the picture includes the tabs the first
			// draw created.
			Bitmap screen = host.draw(MainScreen.instance);
			File png = new File("target/app-start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("The started app's screen: " + png.getAbsolutePath());
		}
	}
}
