/*
 * Walks through the app screen by screen under Robolectric, starting from the manifest's launch
 * intent. Each activity is built and set up, and the main looper is drained. Its decor view is
 * then drawn into a bitmap and written as a PNG. Host.waitForNextActivity then supplies the intent
 * of the next screen.
 */
package com.minodex.mkbvaktools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would, on Robolectric as its host: the launcher activity named by
 * the manifest, then each screen it opens. Each screen is saved as target/screens/NAME.png.
 * Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// Stops when the package has no launch intent, or when no activity is started within the
		// 3000 ms wait.
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// Runs posted work, such as layout, so the decor view has its real width and height
			// before it is measured.
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			// Bitmap.createBitmap throws IllegalArgumentException if the view's width or height is
			// 0.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(dir, screen.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + screen.getName() + " -> " + png);
			// The next iteration builds the activity this intent names.
			intent = Host.waitForNextActivity(activity, 3000);
		}
	}
}
