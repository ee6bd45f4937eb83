/*
 * Debug-only logger singleton. Each message goes to logcat and to a file named after the package
 * in the external storage root, and the logger installs itself as the default uncaught exception
 * handler. instance(Context, boolean) must run first: it fixes the debug flag, and every public
 * method does nothing while that flag is false. The file opens with an app and device header and
 * is recreated with a new header once it passes the size limit. On a crash the trace is logged,
 * the file is renamed with a UTC stamp, and the previous handler is called.
 */
package com.galvadex.smartscreen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Logger implements Thread.UncaughtExceptionHandler {

	private static Logger self;
	private Context context = null;
	private File logFile;
	private static Boolean isDebug = null;
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	/**
	 * Size in bytes, compared with File.length before each write. A file above it is deleted and
	 * started again.
	 */
	private static final int SIZE_LIMIT = 1000000;
	private boolean needToHead = true;
	private BufferedWriter bw = null;
	private static final String EMPTY_STRING = "";
	/**
	 * Used as a name prefix, so getLocation counts frames of Logger and of its nested and
	 * anonymous classes as the logger's own.
	 */
	private static final String THIS_NAME = Logger.class.getName();
	private static final String MESSAGE_FORMAT = "[%s; %s(%s)]: %s";
	private static final String CLASS_LOCATION_FORMAT = "%s.%s:%s";

	private static String URL = "http://logs.example/";
	private static String TAG;
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

	private Logger(Context c) {
		// When the flag is false nothing is set up, so logFile and context stay null. Every path
		// into info checks the flag first, so these fields are never read.
		if (isDebug) {
			context = c;
			TAG = context.getPackageName();

			logFile = new File(Environment.getExternalStorageDirectory()
					+ File.separator + TAG + ".log");
			try {
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
			} catch (IOException e) {
				Log.e("LOGGER", "Log file create error: "
						+ e.getLocalizedMessage());
			}
			defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			if (defaultExceptionHandler != null) {
				info("current handler class = " + defaultExceptionHandler.getClass().getName());
			}
			// Registration is skipped when a Logger is already the default handler, so the
			// previous handler forwarded to on a crash is never a Logger.
			if (!(defaultExceptionHandler instanceof Logger)) {
				Thread.setDefaultUncaughtExceptionHandler(this);
				info("handler registered\n");
			}
		}
	}

	public synchronized static Logger instance(Context c, boolean DEBUG) {
		// Only the first call sets the flag. Later calls ignore their DEBUG argument, and once
		// self exists they also ignore their Context.
		if (isDebug == null) {
			isDebug = DEBUG;
		}
		if (self == null) {
			self = new Logger(c);
		}
		if (isDebug) {
			Log.d("LOGGER", "THIS_NAME " + THIS_NAME);
		}
		return self;
	}

	public static Logger instance() {
		// Returns null until instance(Context, boolean) has run.
		if (self == null || isDebug == null) {
			if (isDebug == null || isDebug) {
				Log.d("LOGGER",
						"can not create Logger instance without context or isDebug flag");
			}
			return self;
		}
		return self;
	}

	private synchronized void info(String desc) {
		try {
			boolean canRecord = true;

			// check file size
			if (!logFile.exists() || logFile.length() > SIZE_LIMIT) {
				// Rotation: the writer is closed and dropped, the file is deleted if present, and
				// an empty file is created. If creation fails, canRecord is false and this message
				// is lost; the next call repeats the check.
				boolean resDeleteFile = true;
				boolean resCreateFile = false;

				// create if file not exists
				if (bw != null) {
					bw.close();
				}
				bw = null;
				if (logFile.exists()) {
					// delete if more than limit
					resDeleteFile = logFile.delete();
				}
				if (resDeleteFile) {
					resCreateFile = logFile.createNewFile();
				}
				if (resCreateFile) {
					canRecord = true;
					needToHead = true;
				} else {
					canRecord = false;
					needToHead = false;
				}
			}

			// open a writer if the file exists, after cleaning
			if (bw == null && logFile.exists()) {
				bw = new BufferedWriter(new FileWriter(logFile, true));
			}

			if (canRecord && bw != null) {
				if (needToHead) {
					try {
						bw.write(String
								.format("%1$tF %1$tT --------------------------------------------------\n",
										Calendar.getInstance()));
						PackageManager pm = context.getPackageManager();
						PackageInfo pi;
						pi = pm.getPackageInfo(context.getPackageName(), 0);
						bw.write("APP_VERSION: " + pi.versionName + "\n");
						bw.write("APP_PACKAGE: " + pi.packageName + "\n");
						bw.write("FILES_PATH: "
								+ context.getFilesDir().getAbsolutePath() + "\n");
						// The telephony lookup has its own catch, so a failure writes a fallback
						// line and the rest of the header still follows.
						try {
							TelephonyManager mTelephonyMgr = (TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE);
							bw.write("IMEI: " + mTelephonyMgr.getDeviceId()
									+ "\n");
						} catch (Exception e) {
							bw.write("IMEI: not available\n");
						}
						bw.write("BOARD: " + Build.BOARD + "\n");
						bw.write("BOOTLOADER: " + Build.BOOTLOADER + "\n");
						bw.write("BRAND: " + Build.BRAND + "\n");
						bw.write("CPU_ABI: " + Build.CPU_ABI + "\n");
						bw.write("CPU_ABI2: " + Build.CPU_ABI2 + "\n");
						bw.write("DEVICE: " + Build.DEVICE + "\n");
						bw.write("DISPLAY: " + Build.DISPLAY + "\n");
						bw.write("FINGERPRINT: " + Build.FINGERPRINT + "\n");
						bw.write("HARDWARE: " + Build.HARDWARE + "\n");
						bw.write("HOST: " + Build.HOST + "\n");
						bw.write("ID: " + Build.ID + "\n");
						bw.write("MANUFACTURER: " + Build.MANUFACTURER + "\n");
						bw.write("MODEL: " + Build.MODEL + "\n");
						bw.write("PRODUCT: " + Build.PRODUCT + "\n");
						bw.write("SERIAL: " + Build.SERIAL + "\n");
						bw.write("TAGS: " + Build.TAGS + "\n");
						bw.write("TIME: " + Build.TIME + "\n");
						bw.write("TYPE: " + Build.TYPE + "\n");
						bw.write("USER: " + Build.USER + "\n");
						bw.write("VERSOIN_CODENAME: "
								+ Build.VERSION.CODENAME + "\n");
						bw.write("VERSION_INCREMENTAL: "
								+ Build.VERSION.INCREMENTAL + "\n");
						bw.write("VERSION_RELEASE: " + Build.VERSION.RELEASE
								+ "\n");
						bw.write("VERSION_SDK_INT: " + Build.VERSION.SDK_INT
								+ "\n");
						bw.write("RADIO_VERSION: " + Build.getRadioVersion()
								+ "\n");
					} catch (PackageManager.NameNotFoundException e) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						bw.write("NameNotFoundException: " + sw.toString()
								+ "\n");
					} catch (Exception e) {
						bw.write("Ups..." + "\n");
					}
					bw.write("\n");
					needToHead = false;
				}

				// Each line is the timestamp with milliseconds and zone offset, a space, then the
				// text. It is flushed at once, so it reaches the file without waiting for the
				// buffer to fill.
				bw.write(sdf.format(Calendar.getInstance().getTime()));
				bw.write(" ");
				bw.write(desc);
				bw.write("\n");
				bw.flush();
			}
		} catch (IOException e) {
			// write errors are ignored
		}
	}

	private void printLine(int priority, String msg) {
		String s = String.format(MESSAGE_FORMAT, getLocation(),
				Thread.currentThread().getName(), Thread.currentThread()
						.getId(), msg);
		info(s);
		Log.println(priority, TAG, s);
	}

	private void printLine(int priority, Exception e) {
		String s = String.format(MESSAGE_FORMAT, getLocation(),
				Thread.currentThread().getName(), Thread.currentThread()
						.getId(), Log.getStackTraceString(e));
		info(s);
		Log.println(priority, TAG, s);
	}

	/**
	 * The single-argument overloads pass text without formatting, so a "%" in it is kept. This
	 * overload runs String.format, which throws when the pattern asks for more arguments than are
	 * given.
	 */
	void printLine(int priority, String format, Object... args) {
		if (isDebug) {
			printLine(priority, String.format(format, args));
		}
	}

	public void i(String message) {
		if (isDebug) {
			printLine(Log.INFO, message);
		}
	}

	public void i(String format, Object... args) {
		if (isDebug) {
			printLine(Log.INFO, format, args);
		}
	}

	public void d(String message) {
		if (isDebug) {
			printLine(Log.DEBUG, message);
		}
	}

	public void d(String format, Object... args) {
		if (isDebug) {
			printLine(Log.DEBUG, format, args);
		}
	}

	public void w(String message) {
		if (isDebug) {
			printLine(Log.WARN, message);
		}
	}

	public void w(String format, Object... args) {
		if (isDebug) {
			printLine(Log.WARN, format, args);
		}
	}

	public void e(String message) {
		if (isDebug) {
			printLine(Log.ERROR, message);
		}
	}

	public void e(final Exception e) {
		if (isDebug) {
			printLine(Log.ERROR, e);
		}
	}

	public void e(String format, Object... args) {
		if (isDebug) {
			printLine(Log.ERROR, format, args);
		}
	}

	private static String getLocation() {
		// Walks the stack from the top. Frames before the first Logger frame are skipped, then the
		// Logger frames, and the first frame from another class is reported as
		// "SimpleName.method:line". If no such frame is found it returns null, which String.format
		// prints as "null".
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		boolean f = false;
		for (final StackTraceElement s : ste) {
			// skip frames up to the logger, then take the first frame outside it
			try {
				if (f) {
					if (!s.getClassName().startsWith(THIS_NAME)) {
						// The class is loaded only to get its simple name. If it can't be loaded,
						// the frame is skipped and a deeper caller may be reported.
						Class<?> clazz = Class.forName(s.getClassName());
						return String.format(CLASS_LOCATION_FORMAT,
								getClassName(clazz), s.getMethodName(),
								s.getLineNumber());
					}
				} else {
					if (s.getClassName().startsWith(THIS_NAME)) {
						f = true;
					}
				}
			} catch (ClassNotFoundException exc) {
				// skip frames whose class can not be loaded
			}
		}
		return null;
	}

	private static String getClassName(Class<?> c) {
		if (c == null)
			return EMPTY_STRING;
		String simpleName = c.getSimpleName();
		if (TextUtils.isEmpty(simpleName)) {
			// Anonymous classes have an empty simple name, so the enclosing class is used: Foo$1
			// gives "Foo". A null class ends the walk with an empty string.
			simpleName = getClassName(c.getEnclosingClass());
		}
		return simpleName;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (isDebug) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			info("!!!!!!! uncaughtException");
			info(result.toString());
			info("!!!!!!!!!!!!!!!!!!!!!!!!!");
			Log.e(TAG, "!!!!!!! uncaughtException\n" + result.toString());
			// The copy is named TAG_ plus a UTC stamp in the pattern yyyyMMdHHmmss. Later writes
			// through info go to that renamed file.
			File savedLogFile = new File(Environment.getExternalStorageDirectory()
					+ File.separator + TAG + "_" + new SimpleDateFormat("yyyyMMdHHmmss", Locale.US).format(Calendar.getInstance(TimeZone.getTimeZone("GMT+00")).getTime()) + ".log");
			if (logFile.exists() && !savedLogFile.equals(logFile)) {
				logFile.renameTo(savedLogFile);
				logFile = savedLogFile;
			}
			if (defaultExceptionHandler != null) {
				defaultExceptionHandler.uncaughtException(t, e);
			}
		}
	}

	/**
	 * Lists saved crash copies named TAG_*.log in the storage root, giving an empty array when the
	 * root is missing. File.list returns null if the folder can't be read.
	 */
	private static String[] searchLogs() {
		File root = new File(Environment.getExternalStorageDirectory()
				+ File.separator);
		String[] files = null;
		if (!root.exists()) {
			Log.e(TAG, "there is no directory " + File.separator);
			files = new String[0];
		} else {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(TAG + "_") && name.endsWith(".log");
				}
			};
			files = root.list(filter);
		}
		return files;
	}
}
