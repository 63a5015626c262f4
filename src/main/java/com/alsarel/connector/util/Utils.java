/*
 * Static helpers with no shared mutable state: formatting of dates, durations, numbers and sizes,
 * file and directory moves, and numbered file names for the rolling reader and writer. They also
 * cover string splitting and placeholder substitution, classpath properties with reflective
 * creation of configured classes, and a text table of properties.
 */
package com.alsarel.connector.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class Utils {

  public static final FastDateFormat DEFAULT_DATETIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
  public static final FastDateFormat SIMPLE_DATETIME_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

  private Utils() {
  }

  public static String formatDateDefault(long millis) {
    return DEFAULT_DATETIME_FORMAT.format(new Date(millis));
  }

  public static String formatDateSimple(long millis) {
    try {
      return SIMPLE_DATETIME_FORMAT.format(new Date(millis));
    } catch (Exception e) {
      return String.valueOf(millis);
    }
  }

  public static String formatTime(long millis) {
    long sec = (millis / 1000) % 60;
    long min = (millis / 60000) % 60;
    // Hours are not wrapped at 24: 3723000 ms gives 01:02:03 and 90000000 ms gives 25:00:00.
    long hrs = millis / 3600000;

    return new StringBuffer()
        .append(hrs < 10 ? String.valueOf("0" + hrs) : String.valueOf(hrs)).append(':')
        .append(min < 10 ? String.valueOf("0" + min) : String.valueOf(min)).append(':')
        .append(sec < 10 ? String.valueOf("0" + sec) : String.valueOf(sec)).toString();
  }

  public static String formatNumber(long value) {
    NumberFormat nf = NumberFormat.getInstance();
    return nf.format(value);
  }

  private static final Pattern SIZE_PATTERN = Pattern.compile("([\\d.]+)([GMK]B)", Pattern.CASE_INSENSITIVE);
  public static long parseSize(String str) {
    Matcher m = SIZE_PATTERN.matcher(str);
    // find() accepts the size anywhere in the string and ignores case, so 2kb works; without a
    // suffix the whole string must be a plain long.
    if (m.find()) {
      double number = Double.parseDouble(m.group(1));
      // The suffix letter picks the power, with K at 0, M at 1 and G at 2, and the loop multiplies
      // pow + 1 times, so 1.5MB becomes 1.5 * 1024 * 1024 = 1572864.
      int pow = "KMG".indexOf(Character.toUpperCase(m.group(2).charAt(0)));
      while (pow-- >= 0) {
        number *= 1024;
      }
      return (long) number;
    }
    return Long.parseLong(str);
  }

  public static String readStringFromConsole(String message) throws IOException {
    System.out.print(message + ": ");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    return in.readLine();
  }

  public static void renameDirectory(File parent, String origin, String target) throws IOException {
    File dest = new File(parent, target);
    FileUtils.deleteDirectory(dest);
    FileUtils.moveDirectory(new File(parent, origin), dest);
  }

  public static void moveDirectory(File srcDir, File destDir) throws IOException {
    boolean rename = srcDir.renameTo(destDir);
    if (!rename) {
      FileUtils.copyDirectory(srcDir, destDir);
      FileUtils.cleanDirectory(srcDir);
    } else {
      // After a successful rename the source path is recreated empty, so either branch leaves
      // srcDir existing and empty.
      FileUtils.forceMkdir(srcDir);
    }
  }

  public static void moveFile(File srcFile, File destFile) throws IOException {
    boolean rename = srcFile.renameTo(destFile);
    if (!rename) {
      FileUtils.copyFile(srcFile, destFile);
      if (!srcFile.delete()) {
        // If the source cannot be deleted, the copy is removed so the file stays only at its
        // source.
        FileUtils.deleteQuietly(destFile);
        throw new IOException("Failed to delete original file '" + srcFile + "' after copy to '" + destFile + "'");
      }
    }
  }

  public static String getIndexedFileName(String fileName, int rollIndex)  {
     if (fileName == null) {
       return null;
     }

     // The extension follows the last dot of the last path segment; app.log with index 2 gives
     // app.2.log, and app gives app.2.
     int index = FilenameUtils.indexOfExtension(fileName);
     if (index == -1) {
       return fileName + '.' + rollIndex;
     } else {
       return fileName.substring(0, index + 1) + rollIndex + '.' + fileName.substring(index + 1);
     }
  }

  public static String[] splitByComma(String str) {
    if (str != null) {
      // [Note] split regex with comma requires advanced regexp due to escape with backslash (specially for regular expression)
      //   split(",") -> split("(?<!\\\\)\\Q,\\E")
      //   unescape "\," > ","
      String[] fields = str.split("(?<!\\\\)\\Q,\\E");
      for (int i = 0; i < fields.length; i++) {
        // Input a\, b, c yields two fields, "a, b" and "c"; String.split drops trailing empty
        // fields.
        fields[i] = StringUtils.trim(fields[i].replace("\\,", ","));
      }
      return fields;
    }
    return null;
  }

  public static String[] toArray(String str, String separator) {
    if (str != null) {
      // Each character of separator is a delimiter, and empty tokens are dropped, so adjacent
      // separators add no empty fields.
      String[] fields = StringUtils.split(str, separator);
      for (int i = 0; i < fields.length; i++) {
        fields[i] = StringUtils.trim(fields[i]);
      }
      return fields;
    }
    return null;
  }

  public static boolean startsWithAny(String str, String[] searchStrs) {
    if (searchStrs != null) {
      for (String ch : searchStrs) {
        if (str.startsWith(ch)) {
          return true;
        }
      }
    }
    return false;
  }

  public static String abbreviate(String str, int maxLen) {
    if (str != null && str.length() > maxLen) {
      return new StringBuilder(maxLen)
          .append("...")
          .append(str.substring(str.length() - maxLen + 3))
          .toString();
    } else {
      return StringUtils.rightPad(str, maxLen);
    }
  }

  /**
   * Replaces every character found in searchChars with the whole replaceWith string; a-b_c with -_
   * and "" gives abc.
   */
  public static String replaceEach(String text, String searchChars, String replaceWith) {
    if (StringUtils.isEmpty(text) || StringUtils.isEmpty(searchChars) || replaceWith == null) {
      return text;
    }
    for (int i = 0; i < text.length(); i++) {
      if (searchChars.indexOf(text.charAt(i)) != -1) {
        StringBuilder buf = new StringBuilder();
        if (i > 0) {
          buf.append(text.substring(0, i));
        }
        buf.append(replaceWith);
        for (int j = i + 1; j < text.length(); j++) {
          if (searchChars.indexOf(text.charAt(j)) == -1) {
            buf.append(text.charAt(j));
          } else {
            buf.append(replaceWith);
          }
        }
        return buf.toString();
      }
    }
    return text;
  }

  public static String replaceParams(String str, List<String> columns) {
    if (null == str) {
      return null;
    }
    int start = str.indexOf("@");
    if (-1 != start) {
      do {
        int end = str.indexOf("@", start + 2);
        if (end <= 0) {
          break;
        }
        String column = str.substring(start + 1, end);
        if (-1 == column.indexOf(" ")) {
          columns.add(column);
          str = new StringBuffer(str.length())
              .append(str.substring(0, start))
              .append('?')
              .append(str.substring(end + 1))
              .toString();
        }
        start = str.indexOf("@", start + 1);
      } while (-1 != start);
      str = str.replace("'?'", "?");
    }
    return str;
  }

  /**
   * Replaces each $key$ found in params with its value, so $dir$/out with dir=/tmp gives /tmp/out;
   * unknown keys stay as written and the search resumes past their closing $.
   */
  public static String replaceParams(String str, Properties params) {
    if (null == str) {
      return null;
    }
    int start = str.indexOf("$");
    if (-1 != start) {
      do {
        int end = str.indexOf("$", start + 2);
        if (end <= 0) {
          break;
        }
        String prop = str.substring(start + 1, end);
        if (params.getProperty(prop) != null) {
          str = new StringBuffer(str.length())
              .append(str.substring(0, start))
              .append(params.getProperty(prop))
              .append(str.substring(end + 1))
              .toString();
          start = str.indexOf("$", start + 1);
        } else {
          start = str.indexOf("$", end + 1);
        }
      } while (-1 != start);
    }
    return str;
  }

  public static ClassLoader getDefaultClassLoader() {
    try {
      return Thread.currentThread().getContextClassLoader();
    }
    catch (Throwable ex) {
      return Utils.class.getClassLoader();
    }
  }

  public static Object newInstance(String type, String kind) {
    try {
      // config.properties is reread on every call; type csv with kind reader looks up CSV.reader,
      // and any failure along the way becomes IllegalArgumentException.
      Properties prop = loadProperties("config.properties");
      String className = prop.getProperty(type.toUpperCase() + '.' + kind);
      Class<?> cls = Class.forName(className);
      return cls.newInstance();
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid type argument '" + type + "' (" + e.getMessage() + ")");
    }
  }

  public static Properties loadProperties(String uri) throws IOException {
    Properties prop = new Properties();
    // A missing resource yields a null stream, and load then throws NullPointerException rather
    // than IOException.
    try (InputStream in = getDefaultClassLoader().getResourceAsStream(uri)) {
      prop.load(in);
    }
    return prop;
  }

  public static Object[] range(String str) {
    if (str == null) return null;

    // LinkedHashSet keeps first-seen order and drops repeats: "1-3, 'a', 2" gives 1, 2, 3, a.
    Set<Object> values = new LinkedHashSet<>();
    String[] keys = StringUtils.split(str, ',');

    // Signs are allowed on both bounds, so -3-2 expands to -3 through 2; lower above upper adds
    // nothing.
    Pattern p = Pattern.compile("([+-]?\\d+)-([+-]?\\d+)");
    Matcher m = null;
    for (String k : keys) {
      String s = k.trim();
      m = p.matcher(s);
      if (m.matches()) {
        int lower = Integer.parseInt(m.group(1));
        int upper = Integer.parseInt(m.group(2));
        for (int i = lower; i <= upper; i++) {
          values.add(new Integer(i));
        }
      }
      else {
        char ch = s.charAt(0);
        // Quoted tokens stay strings, so '5' and 5 are distinct values.
        if (ch == '\'' || ch == '"') {
          values.add(StringUtils.strip(s, "'\""));
        }
        else {
          values.add(Integer.parseInt(s));
        }
      }
    }
    return values.toArray(new Object[values.size()]);
  }

  public static String toPrettyTable(Properties args, int width) {
    StringBuilder sb = new StringBuilder((args.size()+4)*(width+1));

    int size = getMaxKeySize(args);
    String format = new StringBuilder(" %-").append(size).append("s | %s\n").toString();
    // Both parts of the separator add up to width characters: 1 + size + 2 + (width - size - 3).
    String separator = String.format("-%s-+%s\n", StringUtils.repeat('-', size), StringUtils.repeat('-', width-size-3));
    sb.append(separator);
    sb.append(String.format(format, "key", "value"));
    sb.append(separator);

    for (Enumeration<?> e = args.propertyNames(); e.hasMoreElements();) {
      Object key = e.nextElement();
      // get ignores defaults, so keys that propertyNames draws from defaults read as null and
      // print as "...".
      Object val = args.get(key);
      String str = null;
      if (val instanceof String) {
        str = StringUtils.remove((String)val, '\n');
      }
      else {
        str = "...";
      }
      sb.append(String.format(format, (String)key, str));
    }
    sb.append(separator);
    return sb.toString();
  }

  private static int getMaxKeySize(Properties args) {
    int max = 0;
    for (Enumeration<?> e = args.propertyNames(); e.hasMoreElements();) {
      max = Math.max(max, ((String) e.nextElement()).length());
    }
    return max;
  }

}
