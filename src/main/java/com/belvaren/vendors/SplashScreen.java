/*
 * Shows a splash image and then opens MainScreen after three seconds. The Russian image is used
 * when the splash string resource reads "ru". A worker thread sleeps and then posts a runnable to
 * the UI thread, which starts MainScreen and finishes the splash. The thread field also serves as
 * a liveness flag: onDestroy clears and interrupts it, so the worker does not post.
 */
package com.belvaren.vendors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import ms.app2.R;

public class SplashScreen extends Activity
{
	/**
	 * Volatile so that the worker sees the null written by onDestroy on the UI thread.
	 */
	private volatile Thread thread = null;


	// Create runnable for posting
	private Runnable runnableStartMain = new Runnable() {
		@Override
		public void run()
		{
			// The splash may have gone between the worker's check and this post.
			if (isFinishing()) return;

			Intent intent = new Intent(SplashScreen.this, MainScreen.class);
			startActivity(intent);

			SplashScreen.this.finish(); // завершаем SplashScreen
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		// set splash image
		ImageView splash_image = (ImageView) findViewById(R.id.image);
		String splash = getResources().getString(R.string.splash);
		if (splash != null && "ru".equalsIgnoreCase(splash)) {
			splash_image.setImageResource(R.drawable.splash_ru);
		}


		// Starts at most one timer per instance.
		if (thread == null) {
			thread = new Thread() {
				@Override
				public void run()
				{
					try {
						Thread.sleep(3000);
					}
					catch (InterruptedException e) {}

					// if activity is alive
					if (thread != null) {
						runOnUiThread(runnableStartMain);
					}
					// Cleared by the worker when it ends, so the field is null once the wait is
					// over.
					thread = null;
				}
			};
			thread.start();
		}
	}


	@Override
	protected void onDestroy()
	{
		// The reference is copied before the field is cleared so the interrupt still reaches the
		// worker and cuts its sleep short. The worker then finds the field null and skips the
		// post.
		Thread st = thread;
		thread = null;
		if (st != null) {
			st.interrupt();
		}
		super.onDestroy();
	}
}
