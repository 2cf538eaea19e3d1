/*
 * Starts the server on its own and points the app at it through a system property, then launches
 * the app and waits. It renders the front activity's window into a bitmap, saves it as a PNG, and
 * prints the activity's name and its texts.
 */
package com.valtenia.ssms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.SsmsServer;

/**
 * The start (README): runs the app as a fresh install under Robolectric, with the server stand-in
 * on a free loopback port, then prints the texts of the screen in front and writes its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    SsmsServer server = new SsmsServer();
    server.start();
    // The property is set before the app is launched.
    System.setProperty("ssms.server", server.address());

    Phone phone = new Phone().launch();
    phone.idle(3000);

    View screen = phone.front().getWindow().getDecorView();
    // The bitmap matches the decor view's laid-out size; NATIVE graphics mode lets draw produce
    // real pixels.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    File file = new File("target/start/screen.png").getAbsoluteFile();
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Quality 100 is ignored for PNG, which is lossless.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== " + phone.front().getClass().getSimpleName() + " ==\n" + phone.texts()
        + "== picture: " + file);
    server.stop();
  }
}
