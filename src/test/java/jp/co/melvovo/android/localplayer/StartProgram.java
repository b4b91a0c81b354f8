/*
 * Builds a temp folder holding one file at Artist/Album/01 Song.mp3, starts StandinServer on it,
 * then maps the created MediaPlayerService's binder before the launcher activity is built, so the
 * activity's bind call is answered. After setup the main looper is drained, visible texts are
 * printed depth-first and the decor view is drawn into a PNG in the build folder. The server is
 * stopped in finally whatever fails.
 */
package jp.co.melvovo.android.localplayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import standin.server.StandinServer;

/**
 * Starts the program: the launcher activity of the manifest under Robolectric, with the stand-in
 * server on loopback serving a folder with a song. Prints the texts on screen and writes a
 * screenshot. Not part of the test suite; run it with
 * {@code mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        File folder = Files.createTempDirectory("standin").toFile();
        File song = new File(folder, "Artist/Album/01 Song.mp3");
        song.getParentFile().mkdirs();
        // The file holds 4096 zero bytes, not decodable audio.
        Files.write(song.toPath(), new byte[4096]);
        String url = StandinServer.start(folder);
        System.out.println("stand-in server: " + url);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the system creates the player service that the screen binds to
            ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class).create();
            // Robolectric connects a bindService call only to a binder registered this way, so the
            // activity gets the instance created above.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertNotNull("no launcher activity in the manifest", launcher);
            // The class comes from the manifest's launch Intent rather than being named here, so
            // whichever activity the manifest marks as launcher is started; this cast is the
            // unchecked one.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible in order.
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            // Runs everything queued on the main looper, such as posted layout or
            // service-connection callbacks, before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            View decor = activity.getWindow().getDecorView();
            System.out.println("launcher: " + type.getName());
            printTexts(decor);

            // createBitmap throws on a zero width or height, so this relies on setup having laid
            // out the decor view.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // the build folder holds test-classes/jp/co/melvovo/android/localplayer/StartProgram.class
            File buildDir = new File(StartProgram.class.getResource("StartProgram.class").toURI());
            // Seven parents up from the class file: localplayer, android, melvovo, co, jp,
            // test-classes, then the build folder.
            for (int i = 0; i < 7; i++) {
                buildDir = buildDir.getParentFile();
            }
            File png = new File(buildDir, "start-screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            StandinServer.stop();
        }
    }

    private static void printTexts(View view) {
        // Views that are hidden, or lie wholly off screen so getGlobalVisibleRect returns false,
        // are skipped together with all their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out; TextView subclasses such as Button print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
