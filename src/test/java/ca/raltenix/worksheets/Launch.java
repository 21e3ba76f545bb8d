package ca.raltenix.worksheets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ca.raltenix.worksheets.activity.AppStart;
import ca.raltenix.worksheets.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host, for the README's start command (not part of the test run): the
 * portal stand-in runs on 127.0.0.1 with the portal setting pointed at it, MainActivity is launched
 * and left to run, a stand-in user signs in through the new-user button, and the screen is saved as
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		AppStart.startPortal();
		ActivityController<MainActivity> main = AppStart.launch();
		AppStart.signIn(main, "user1", "pass1");
		MainActivity activity = main.get();

		View screen = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 480 by 800, the same size as the
		// bitmap below, so the drawing fills the image with no clipping or empty border.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Native graphics mode draws real pixels into the bitmap; without it the saved image would
		// not show the screen.
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/start.png");
		// FileOutputStream fails when the directory is missing, so the screenshots folder is made
		// first.
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
