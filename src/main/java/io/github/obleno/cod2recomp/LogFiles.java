package io.github.obleno.cod2recomp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tails of log files and the values written in them.
 */
final class LogFiles {
  private LogFiles() {}

  // the last {@code limit} bytes of the file, or none when it is not a file
  static byte[] tailBytes(File file, long limit) throws IOException {
    if (!file.isFile()) {
      return new byte[0];
    }
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      // A limit at or above the length gives start 0 and the whole file; a 10-byte file with limit
      // 4 gives start 6 and 4 bytes.
      long start = Math.max(0, in.length() - limit);
      in.seek(start);
      byte[] out = new byte[(int) (in.length() - start)];
      in.readFully(out);
      return out;
    }
  }

  static String tailText(File file, long limit) {
    try {
      byte[] bytes = tailBytes(file, limit);
      String s = new String(bytes, StandardCharsets.UTF_8);
      // The whole file length decides whether the tail was cut; an uncut file keeps its first
      // line.
      if (file.length() > limit) {
        // the tail was cut: drop the partial first line
        int nl = s.indexOf('\n');
        // A tail with no newline, or with one only at its end, is kept whole rather than emptied.
        if (nl >= 0 && nl < s.length() - 1) {
          s = s.substring(nl + 1);
        }
      }
      return s;
    } catch (IOException e) {
      return "";
    }
  }

  // the value after the first "key=" (or else "key: ") in the log, when it starts
  // the text, a line or a word; it runs to the next comma or line end
  static String valueOf(String log, String key) {
    if (log == null) {
      return "";
    }
    for (String sep : new String[] {"=", ": "}) {
      int at = log.indexOf(key + sep);
      // Only the first match of each separator is tried, "=" before ": ", and it must start the
      // text, a line or a word, so "xdevice=" does not match "device".
      if (at >= 0 && (at == 0 || log.charAt(at - 1) == '\n' || log.charAt(at - 1) == ' ')) {
        int start = at + key.length() + sep.length();
        int end = start;
        while (end < log.length() && log.charAt(end) != ',' && log.charAt(end) != '\n') {
          end++;
        }
        // For "device=abc, os=14" the value is "abc".
        return log.substring(start, end).trim();
      }
    }
    return "";
  }

  static String deviceName(String log) {
    return valueOf(log, "device");
  }

  // keeps one previous log as <name>.1
  static boolean rotate(File log) {
    if (!log.isFile()) {
      return false;
    }
    File previous = new File(log.getPath() + ".1");
    // The result is not checked; if the old copy stays, renameTo can fail and rotate returns
    // false.
    previous.delete();
    return log.renameTo(previous);
  }
}
