/*
 * Records a crash to a text file on external storage and later mails it. As an uncaught exception
 * handler, uncaughtException releases the application and writes the time, device, SDK and build
 * details plus the stack trace to report.txt. It then hands the exception to the default handler
 * captured when the class was initialized. sendReport, called from an Activity, puts that file's
 * text into the body of a mail compose intent and deletes the file, so each report is sent once.
 */
package jp.co.melvovo.android.localplayer.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.melvovo.android.localplayer.R;

/**
 * Report UncaughtException handler
 */
public class ReportUncaughtExceptionHandler implements
    Thread.UncaughtExceptionHandler {
  /**
   * Shared by the crash writer and sendReport, which both use report.txt inside it.
   */
  private static File reportDir = new File(
      Environment.getExternalStorageDirectory(),
      "data/jp.co.melvovo.android.localplayer/report");
  /**
   * Read once when the class is initialized, so it holds whatever default handler existed then;
   * every crash is forwarded to it after the report is written.
   */
  private static final Thread.UncaughtExceptionHandler defaultHandler = Thread
      .getDefaultUncaughtExceptionHandler();

  private MyApplication app;

  /**
   * The application context must be a MyApplication, or the cast throws.
   */
  public ReportUncaughtExceptionHandler(Context context) {
    this.app = (MyApplication) context.getApplicationContext();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    if (app != null) {
      app.release();
    }

    // The directory must exist before the file is opened; PrintWriter truncates any earlier
    // report, so only the latest crash is kept.
    reportDir.mkdirs();
    File file = new File(reportDir, "report.txt");
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(file);
      String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS")
          .format(Calendar.getInstance().getTime());
      writer.write(String.format("date=%s\n", date));
      writer.write(String.format("packageName=%s\n",
          "jp.co.melvovo.android.localplayer"));
      writer.write(String.format("device=%s\n", android.os.Build.DEVICE));
      writer.write(String.format("model=%s\n", android.os.Build.MODEL));
      writer.write(String.format("sdk version=%s\n",
          android.os.Build.VERSION.SDK_INT));
      writer.write(String.format("versionName=%s\n",
          "4.1.120"));
      writer.write(String.format("versionCode=%s\n",
          2142000120));
      ex.printStackTrace(writer);
    } catch (FileNotFoundException e) {
      // If the file cannot be created, the report is lost but the default handler below still
      // runs.
      e.printStackTrace();
    } finally {
      if (writer != null) {
        writer.close();
      }
    }

    defaultHandler.uncaughtException(thread, ex);
  }

  public static boolean sendReport(Activity activity) {
    File file = new File(reportDir, "report.txt");

    // With no saved report the mail is still opened, just with an empty body.
    if (!file.exists()) {
      file = null;
    }
    mailReport(activity, file);

    return true;
  }

  private static void mailReport(Activity activity, File file) {
    try {
      StringBuilder sb = new StringBuilder();
      if (file != null) {
        try {
          BufferedReader reader = new BufferedReader(new FileReader(file));
          while (true) {
            String line = reader.readLine();
            if (line == null) {
              break;
            }
            sb.append(line + "\n");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      Intent intent = new Intent();

      /* ACTION_SENDTO */
      intent.setAction(Intent.ACTION_SENDTO);

      /* setData */
      intent.setData(Uri
          .parse("mailto:bugreport@mail.example"));

      /* EXTRA_SUBJECT */
      String subject = "\u3010BugReport\u3011"
          + activity.getString(R.string.app_name);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);

      /* EXTRA_TEXT */
      intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

      activity.startActivity(intent);
    } finally {
      // Deleted in finally, so the report is removed even if startActivity throws because no mail
      // app can take the intent.
      if (file != null) {
        file.delete();
      }
    }
  }
}
