/*
 * Reads one file in 10 KB chunks through a CRC32-checked stream. It sends the final checksum to
 * Unity as decimal text, or sends OnFileNotFound with the requested name when the file cannot be
 * opened. When throttle is set, run() sleeps 25 ms after each chunk that returns data, so a large
 * file takes much longer to check.
 */
package com.brarovan.racer01;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Computes a CRC32 of the file and reports to the Unity object "AndroidBackgroundCRCCheck". Only
 * the not-found message carries requestedName; the result message carries the checksum.
 */
public final class FileCrcChecker implements Runnable {
  public final String filePath;
  public final boolean throttle;
  public final String requestedName;

  public FileCrcChecker(final String filePath, final String requestedName, final boolean throttle) {
    this.filePath = filePath;
    this.throttle = throttle;
    this.requestedName = requestedName;
  }

  public final void run() {
    final File file = new File(filePath);
    try {
      final CheckedInputStream stream;
      try {
        stream = new CheckedInputStream(new FileInputStream(file), new CRC32());
      } catch (FileNotFoundException e) {
        Log.d("CSR", "onFileNotFound");
        UnityPlayer.UnitySendMessage("AndroidBackgroundCRCCheck", "OnFileNotFound", requestedName);
        return;
      }
      final byte[] buffer = new byte[10240];
      for (;;) {
        // Every byte read updates the checksum as it passes through. A negative return means end
        // of file, so the value is complete here.
        if (stream.read(buffer, 0, 10240) < 0) {
          stream.close();
          Log.d("CSR", "onFileCrcComputed " + stream.getChecksum().getValue());
          // getValue gives the unsigned 32-bit CRC as a long, so the string never has a minus
          // sign.
          UnityPlayer.UnitySendMessage("AndroidBackgroundCRCCheck", "OnCrcResult", String.valueOf(stream.getChecksum().getValue()));
          return;
        }
        // Pause between chunks to keep the background check light
        if (throttle) Thread.currentThread().sleep(25L);
      }
    } catch (IOException e) {
      // A read or close failure, or an interrupted sleep, ends the whole process with status 1 and
      // sends no message to Unity.
      e.printStackTrace();
      System.exit(1);
    } catch (InterruptedException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
