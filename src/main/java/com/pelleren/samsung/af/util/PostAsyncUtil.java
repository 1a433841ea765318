package com.pelleren.samsung.af.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.BBEnum;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.activity.NotificationPostAsyncDialogBoxActivity;
import com.pelleren.samsung.af.bean.BadgeAlert;
import com.pelleren.samsung.af.event.PostEvents;
import com.pelleren.samsung.af.util.image.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Auto resume wall post.
 */
public class PostAsyncUtil {

	// Logcat info
	private static final String LOGCAT = "gift.postasyn";
	public static final boolean gIS_SHOW_MESSAGE_FAIL_SIMPLE = false;
	public static final boolean gIS_SHOW_NOTIFICATION_SUCCESS = false;
	/**
	 * Created by StartCheckFileTask on the calling thread. posting() and the response handler post
	 * their work to it, so the HTTP client, its callbacks, toasts and notifications run on that
	 * thread's Looper and not on the AsyncTask worker.
	 */
	private static Handler gHandler;
	/**
	 * Loaded from a string resource when the checker first starts; it stays empty if that lookup
	 * throws.
	 */
	private static String gSrtMessageFailSimple = "";

	// Checkfile
	private static CheckFileTask gCheckFileTask = null;
	/**
	 * Context shared by the path helpers, notifications and image scaling. It is set only on the
	 * first StartCheckFileTask call with a non-null context, and every path helper dereferences
	 * it.
	 */
	private static Context gContext = null;

	// Status task
	private static boolean TASK_CHECKFILE_WORKING = false;
	private static boolean TASK_POSTASYNC_WORKING = false;

	// 1. MAP : for map key of queues
	public static HashMap MAP_POSTASYN = new HashMap();
	// 2. QUEUE : for queue
	public static Queue<String> QUEUE_POSTASYNC = new LinkedList<String>();
	/**
	 * Destinations for MoveFileAndPhoto, which picks the Success or Fail folder from them; only
	 * SUCCESS and FAIL are passed to it in this class.
	 */
	private static final int ENUM_POSTASYNC_PROCESS_QUEUE = 0;
	private static final int ENUM_POSTASYNC_PROCESS_SUCCESS = 1;
	private static final int ENUM_POSTASYNC_PROCESS_FAIL = 2;
	/**
	 * The conversion keeps only the low 32 bits of the millisecond clock, so the stored value
	 * wraps and can be negative.
	 */
	private static int gIntRequestID = Long.valueOf(System.currentTimeMillis())
			.intValue();

	/**
	 * Fully qualified class name, used as the log tag when a resource lookup fails.
	 */
	private static String TAG = PostAsyncUtil.class.getName();
	public static String LOG_POST_ASYNC = "";

	// //////////////////////////////////////////////////////////////////
	public static String PATH_QUEUE(Context appContext) {
		// The external cache is chosen when external storage is mounted or is not removable. Only
		// a removable card that is not mounted falls back to the internal cache; for example, a
		// removable card in the shared state gives the internal cache path.
		String cachePath = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !isExternalStorageRemovable() ? getExternalCacheDir(
				appContext).getPath() : appContext.getCacheDir().getPath();
		// The trailing slash lets callers append a bare file name, as MoveFileAndPhoto and
		// notificationFail do.
		return cachePath + "/PostAsync/Queue/";
	}

	public static String PATH_SUCCESS(Context appContext) {
		String cachePath = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !isExternalStorageRemovable() ? getExternalCacheDir(
				appContext).getPath() : appContext.getCacheDir().getPath();
		// Destination of posts whose response parsed as a JSON object, moved by MoveFileAndPhoto
		// with SUCCESS.
		return cachePath + "/PostAsync/Success/";
	}

	public static String PATH_FAIL(Context appContext) {
		String cachePath = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !isExternalStorageRemovable() ? getExternalCacheDir(
				appContext).getPath() : appContext.getCacheDir().getPath();
		// Holds failed posts and their "<name>.log" error files; notificationFail hands this
		// folder plus the file name to the dialog activity as "file_fail".
		return cachePath + "/PostAsync/Fail/";
	}

	/**
	 * Before Gingerbread the platform query does not exist, so storage counts as removable and the
	 * PATH_ helpers then use the external cache only while it is mounted.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isExternalStorageRemovable() {
		if (Utils.hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	/**
	 * Get the external app cache directory.
	 *
	 * @param context
	 *            The context to use
	 * @return The external cache directory
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir(Context context) {
		// From Froyo the platform returns the folder. Earlier releases build the same
		// Android/data/<package>/cache layout under the external storage root without creating it;
		// the callers' mkdirs() calls create the subfolders they need.
		if (Utils.hasFroyo()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName()
				+ "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath()
				+ cacheDir);
	}

	// //////////////////////////////////////////////////////////////////
	public static void LOGCONSOLE(String data, boolean stamp_date) {
	}

	/**
	 * Copies in 1 KiB chunks. For example, a 2,500-byte file is read as 1,024, 1,024 and 452
	 * bytes, and then -1 ends the loop. It returns false if any open, read, write or close throws;
	 * a missing source raises FileNotFoundException, which is an IOException, so that also gives
	 * false. Both streams are closed in finally even after a failure.
	 */
	private static boolean copyFile(File source, File destination) {
		boolean resultFile = true;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try {
			bis = new BufferedInputStream(new FileInputStream(source));
			bos = new BufferedOutputStream(
					new FileOutputStream(destination, false));
			byte[] buf = new byte[1024];
			int len = bis.read(buf);
			while (len != -1) {
				bos.write(buf, 0, len);
				len = bis.read(buf);
			}
		} catch (IOException e) {
			resultFile = false;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e1) {
				resultFile = false;
			}
		}
		return resultFile;
	}

	private static boolean moveFile(File source, File destination) {
		// The && short-circuits, so the source is deleted only after a complete copy. A failed
		// copy leaves the source in the queue, and true means both the copy and the delete worked.
		return (copyFile(source, destination) && source.delete());
	}

	private static boolean isSDMounted() {
		// True only for the read-write mounted state; a read-only mount reports a different state
		// and counts as not mounted.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Moves a post file and its "_photo.jpg" companion into the Success or Fail folder, creating
	 * the folder first. The photo moves only after the post file has moved, and the MAP_POSTASYN
	 * entry is dropped only then. Taking the post file out of the queue folder is what ends the
	 * wait loop at the end of posting(). Any exception is caught and logged, and the files stay
	 * where they were.
	 */
	private static void MoveFileAndPhoto(String pFilepath,
			int pPostAsyncProcess) {
		try {
			boolean IsMoveFile = false;
			File fileSource = new File(pFilepath);
			File fileSourcePicture = new File(pFilepath + "_photo.jpg");
			File fileDest = null;
			File fileDestPicture = null;
			if (pPostAsyncProcess == ENUM_POSTASYNC_PROCESS_FAIL) {
				File folderFail = new File(PATH_FAIL(gContext));
				if (!folderFail.exists()) {
					folderFail.mkdirs();
				}
				// Keeps the original file name, so the "file_fail" path that notificationFail
				// builds the same way points at this copy.
				fileDest = new File(PATH_FAIL(gContext) + fileSource.getName());
				fileDestPicture = new File(PATH_FAIL(gContext)
						+ fileSource.getName() + "_photo.jpg");
			} else if (pPostAsyncProcess == ENUM_POSTASYNC_PROCESS_SUCCESS) {
				File folderSuccess = new File(PATH_SUCCESS(gContext));
				if (!folderSuccess.exists()) {
					folderSuccess.mkdirs();
				}
				fileDest = new File(PATH_SUCCESS(gContext)
						+ fileSource.getName());
				fileDestPicture = new File(PATH_SUCCESS(gContext)
						+ fileSource.getName() + "_photo.jpg");
			}
			// A missing source leaves IsMoveFile false, so the photo move and the map removal
			// below are both skipped.
			if (fileSource.exists()) {
				IsMoveFile = moveFile(fileSource, fileDest);
				if (IsMoveFile) {
					LOGCONSOLE("SUCCESS moveFile:" + fileSource + " -> "
							+ fileDest, true);
				} else {
					LOGCONSOLE("FAIL moveFile:" + fileSource + " -> "
							+ fileDest, true);
				}
			}
			if (IsMoveFile) {
				if (fileSourcePicture.exists()) {
					// The result of the photo move is not used; the post's status rests on the
					// main file alone.
					moveFile(fileSourcePicture, fileDestPicture);
					LOGCONSOLE("moveFile:" + fileSourcePicture + " -> "
							+ fileDestPicture, true);
				}
			}
			if (IsMoveFile) {
				try {
					// CheckFileTask passes absolute paths, which match the keys saveParamsToFile
					// stores with getAbsolutePath().
					MAP_POSTASYN.remove(pFilepath);
					LOGCONSOLE("MAP_POSTASYN.remove:" + pFilepath, true);
				} catch (Exception e) {
					LOGCONSOLE("(Exception)MAP_POSTASYN.remove:[" + pFilepath
							+ "]:" + e.getMessage(), true);
				}
			}
		} catch (Exception e) {
			LOGCONSOLE("(Exception|DeleteFileAndPhoto|1" + e.getMessage(), true);
		}
	}

	/**
	 * Deletes the file if it is present and ignores the delete result. It is used on the photo
	 * before a success move and on the post file for the one server error type that drops a post.
	 */
	private static void DeleteFile(String pFilepath) {
		try {
			LOGCONSOLE("DeleteFile:" + pFilepath, true);
			File file = new File(pFilepath);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			LOGCONSOLE("DeleteFile:error:" + e.getMessage(), true);
		}
	}

	/**
	 * Appends one post to filepath as "{type}=", "{url}=", "{header}=", "{message}=" and
	 * "{pagemode}=" entries, then one entry per non-empty Bundle key, each ending "@@@@\r\n". For
	 * type "RequestParams" and key text="hi", the file starts "{type}=RequestParams@@@@" and ends
	 * "text=hi@@@@". {type} must come first because posting() checks it while reading the later
	 * entries. Append mode means that reusing a path adds a second set of entries. gContext must
	 * already be set.
	 */
	public static void saveParamsToFile(String url, String type,
			String pageHeader, String filepath, String message, int pagemode,
			Bundle params) {
		try {
			LogUtil.LogI("PostAsyncUtil", "filepath " + filepath);
			LogUtil.LogI("PostAsyncUtil", "message " + message);

			// This creates the queue folder, not filepath's parent. filepath must lie in the queue
			// folder for CheckFileTask to find it, and its name must be four characters followed
			// by a number for posting() to get a notification id.
			File folderQueue = new File(PATH_QUEUE(gContext));
			if (!folderQueue.exists()) {
				folderQueue.mkdirs();
			}
			File gpxfile = new File(filepath);
			java.io.FileWriter writer = new java.io.FileWriter(gpxfile, true);
			writer.append("{type}=" + type + "@@@@\r\n");
			writer.append("{url}=" + url + "@@@@\r\n");
			writer.append("{header}=" + pageHeader + "@@@@\r\n");
			writer.append("{message}=" + message + "@@@@\r\n");
			writer.append("{pagemode}=" + pagemode + "@@@@\r\n");
			if (params != null) {
				for (String key : params.keySet()) {
					// Bundle.getString returns null for a value that is not a String, which is
					// then written as the text "null".
					String value = params.getString(key);
					if (key != null && !key.equals("")) {
						writer.append(key + "=" + value + "@@@@\r\n");
						LogUtil.LogI("VAT_saveParamsToFile", "key : = " + key
								+ " value := " + value);
					}
				}
			}

			// Flushed and closed before the path is recorded, so the map and the queue only ever
			// name files that were written in full.
			writer.flush();
			writer.close();
			// CheckFileTask scans the folder itself rather than these structures, and it replaces
			// both when it starts.
			MAP_POSTASYN.put(gpxfile.getAbsolutePath(),
					gpxfile.getAbsolutePath());
			LOGCONSOLE("save-put:" + gpxfile.getName(), true);
			QUEUE_POSTASYNC.add(gpxfile.getAbsolutePath());
			LOGCONSOLE("save-enq:" + gpxfile.getName(), true);

		} catch (Exception e) {
			LOGCONSOLE("(Exception|saveParamsToFile):" + e.getMessage(),
					true);
		}
	}

	/**
	 * Writes the same fields as saveParamsToFile as XML to filepath + ".xml", replacing any
	 * earlier file. The document has a <post> root with <type>, <url>, <header>, <message> and
	 * <pagemode> children, then a <params> element whose children are named after the Bundle keys.
	 * The whole document is built in a StringWriter and written in one call. Every exception is
	 * caught and only logged, so despite the throws clause callers see no failure. On success the
	 * .xml path joins MAP_POSTASYN and QUEUE_POSTASYNC.
	 */
	public static void saveParamsToXMLSerializer(String url, String type,
			String pageHeader, String filepath, String message, int pagemode,
			Bundle params) throws Exception {

		try {
			File gpxfile = new File(filepath + ".xml");

			// Opening the writer first creates or truncates the target, even if serialization then
			// throws.
			java.io.FileWriter fw = new java.io.FileWriter(gpxfile);

			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "post");

			// type
			xmlSerializer.startTag("", "type");
			xmlSerializer.text(type);
			xmlSerializer.endTag("", "type");

			// url
			xmlSerializer.startTag("", "url");
			xmlSerializer.text(url);
			xmlSerializer.endTag("", "url");

			// header
			xmlSerializer.startTag("", "header");
			xmlSerializer.text(pageHeader);
			xmlSerializer.endTag("", "header");

			// message
			xmlSerializer.startTag("", "message");
			xmlSerializer.text(message);
			xmlSerializer.endTag("", "message");

			// pagemode
			xmlSerializer.startTag("", "pagemode");
			xmlSerializer.text(BBUtil.CtypeString(pagemode));
			xmlSerializer.endTag("", "pagemode");

			// params
			if (params != null) {
				xmlSerializer.startTag("", "params");
				for (String key : params.keySet()) {
					String value = params.getString(key);
					if (key != null && !key.equals("")) {
						xmlSerializer.startTag("", key);
						xmlSerializer.text(value);
						xmlSerializer.endTag("", key);
					}
				}
				xmlSerializer.endTag("", "params");
			}

			xmlSerializer.endTag("", "post");
			xmlSerializer.endDocument();
			LogUtil.LogI("VAT_POST", "writer.toString() " + writer.toString());
			// The text goes to disk only after endDocument has closed every tag, so a serializer
			// error leaves the file empty and not half-written.
			fw.write(writer.toString());
			fw.flush();
			fw.close();
			MAP_POSTASYN.put(gpxfile.getAbsolutePath(),
					gpxfile.getAbsolutePath());
			LOGCONSOLE("save-put:" + gpxfile.getName(), true);

			QUEUE_POSTASYNC.add(gpxfile.getAbsolutePath());
			LOGCONSOLE("save-enq:" + gpxfile.getName(), true);
		} catch (Exception e) {
			LOGCONSOLE("(Exception|saveParamsToFile):" + e.getMessage(),
					true);
		}
	}

	/**
	 * Appends the message to "<name>.log" in the Fail folder. Callers run MoveFileAndPhoto with
	 * FAIL first, and that call creates the folder; without the folder the FileWriter throws and
	 * the error is only logged. Repeated failures under the same name pile up in one log with no
	 * separator between them.
	 */
	public static void saveMessageErrorToFile(String filepath,
			String messageError) {
		LOGCONSOLE("saveMessageErrorToFile:filepath=" + filepath
				+ ",messageError=" + messageError, true);
		try {
			File fileSource = new File(filepath);
			File fileDestLog = new File(PATH_FAIL(gContext)
					+ fileSource.getName() + ".log");
			java.io.FileWriter writer = new java.io.FileWriter(fileDestLog,
					true);
			writer.append(messageError);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			LOGCONSOLE("saveMessageErrorToFile:Exception:" + e.getMessage(),
					true);
		}
	}

	/**
	 * Reads only the first line. Exactly "{type}=Bundle" or "{type}=RequestParams" returns that
	 * type name; any other line, an empty file or an I/O error returns "".
	 */
	public static String getFileType(String filepath) {
		File file = new File(filepath);
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			try {
				line = br.readLine();
				if (line != null) {
					if (line.equals("{type}=Bundle")) {
						return "Bundle";
					} else if (line.equals("{type}=RequestParams")) {
						return "RequestParams";
					} else {
						return "";
					}
				}
			} catch (IOException e) {
				LOGCONSOLE("(IOException|getFileType):" + e.getMessage(),
						true);
			}
		} catch (IOException e) {
			LOGCONSOLE("(IOException|getFileType):" + e.getMessage(), true);
		}
		return "";
	}

	/**
	 * Turns one "key=value" line into a single-entry Bundle. split("=") has no limit, so the value
	 * stops at any second '=' ("url=a=b" gives "a"), and a line without '=' throws
	 * ArrayIndexOutOfBoundsException. A "picture" value starting with "http" stays a string.
	 * Otherwise the "_photo.jpg" beside pFilepath is re-encoded as JPEG at quality 100, or, if
	 * that file is absent, the value is read as a Uri and scaled by ImageUtil.
	 */
	public static Bundle convertFileToBundle(String pStrText, String pFilepath) {
		Bundle params = new Bundle();
		ByteArrayOutputStream baos = null;

		String[] separated = pStrText.split("=");
		if (separated[0].trim().equals("picture")) {
			if (separated[1].trim().startsWith("http")) {
				// web
				params.putString(separated[0].trim(), separated[1].trim());
			} else {
				// camera
				byte[] data = null;
				File file_picture = new File(pFilepath + "_photo.jpg");
				if (file_picture.exists()) {
					try {
						Bitmap myBitmap = BitmapFactory
								.decodeFile(file_picture.getAbsolutePath());
						baos = new ByteArrayOutputStream();
						// If decoding fails, the exception leaves data null, and a null array is
						// still stored under "picture".
						myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						data = baos.toByteArray();
					} catch (Exception e) {
						LOGCONSOLE("(Exception|convertFileToBundle|1):"
								+ e.toString(), true);
					}
					params.putByteArray("picture", data);
				} else {
					// gallery
					Uri selectedImage = Uri.parse(separated[1].trim());

					try {
						// A scaling failure is logged and leaves the Bundle empty, with no
						// "picture" key.
						byte[] resizedImage = ImageUtil.scaleImage(gContext,
								selectedImage);
						params.putByteArray("picture", resizedImage);
					} catch (Exception e) {
						LOGCONSOLE(
								"(Exception|convertFileToBundle|2):"
										+ e.toString(), true);
					}
				}
			}
		} else {
			params.putString(separated[0].trim(), separated[1].trim());
		}
		return params;
	}

	/**
	 * Same parsing as convertFileToBundle, but the picture bytes go under the key "source" as an
	 * InputStream, which AsyncHttpClient sends as a file part; other values are added with
	 * RequestParams.put.
	 */
	public static RequestParams convertFileToRequestParams(String pStrText,
			String pFilepath) {
		RequestParams params = new RequestParams();

		String[] separated = pStrText.split("=");
		// As in the Bundle version, only the text between the first and second '=' counts as the
		// value.
		if (separated[0].trim().equals("picture")) {
			if (separated[1].trim().startsWith("http")) {
				// web
				params.put(separated[0].trim(), separated[1].trim());
			} else {
				// camera
				byte[] data = null;
				File file_picture = new File(pFilepath + "_photo.jpg");
				if (file_picture.exists()) {
					try {
						Bitmap myBitmap = BitmapFactory
								.decodeFile(file_picture.getAbsolutePath());
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						data = baos.toByteArray();
					} catch (Exception e) {
						LOGCONSOLE("(Exception|convertFileToRequestParams|1):"
								+ e.toString(), true);
					}
					ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
					params.put("source", inputStream);
				} else {
					// gallery
					Uri selectedImage = Uri.parse(separated[1].trim());

					try {
						byte[] data1 = ImageUtil.scaleImage(gContext,
								selectedImage);
						ByteArrayInputStream inputStream1 = new ByteArrayInputStream(
								data1);
						params.put("source", inputStream1);
					} catch (Exception e) {
						LOGCONSOLE(
								"(Exception|convertFileToRequestParams|2):"
										+ e.toString(), true);
					}
				}

			}
		} else {
			params.put(separated[0].trim(), separated[1].trim());
		}
		return params;
	}

	// //////////////////////////////////////////////////////////////////
	public static void StartCheckFileTask(Context pContext) {
		// Handler() binds to the calling thread's Looper, so the first call must come from a
		// thread that has one, typically the main thread.
		if (gHandler == null) {
			gHandler = new Handler();
		}

		// Only the first call starts the task; later calls neither restart it nor replace
		// gContext.
		if (gCheckFileTask == null) {
			if (pContext != null) {
				gContext = pContext;
				try {
					gSrtMessageFailSimple = gContext
							.getString(R.string.message_post_error_simple);
				} catch (Exception e) {
					LogUtil.LogI(TAG, "StartCheckFileTask|Exception := "
							+ e.toString());
				}
			}

			gCheckFileTask = new CheckFileTask();
			// From Honeycomb, execute() runs tasks one after another. Because doInBackground
			// loops, the thread-pool executor keeps this task from holding up other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				gCheckFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] {});
			} else {
				gCheckFileTask.execute(new String[] {});
			}
		}
	}

	/**
	 * Background poller. It creates the queue folder, replaces MAP_POSTASYN and QUEUE_POSTASYNC,
	 * and then every five seconds lists the folder and calls posting() for each file not ending in
	 * ".jpg". Because posting() blocks until its file leaves the folder, files are sent one at a
	 * time, in the unspecified order listFiles() returns.
	 */
	private static class CheckFileTask extends
			AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			File folderQueue = new File(PATH_QUEUE(gContext));
			if (!folderQueue.exists()) {
				folderQueue.mkdirs();
			}
			// Both structures are replaced on the worker thread, so entries that saveParamsToFile
			// added before this runs drop out of them; the files stay on disk and the scan still
			// finds them.
			MAP_POSTASYN = new HashMap();
			QUEUE_POSTASYNC = new LinkedList<String>();

			TASK_CHECKFILE_WORKING = true;
			LOGCONSOLE("CheckFileTask.doInBackground:started", false);
			// As long as the flag stays true the method does not return, so onPostExecute is not
			// reached.
			while (TASK_CHECKFILE_WORKING == true) {
				try {
					LOGCONSOLE("#", false);
					File[] files = folderQueue.listFiles();
					// listFiles() returns null if the folder cannot be read; that case and an
					// empty folder both just wait for the next pass.
					if (files != null && (files.length > 0)) {
						for (final File inFile : files) {
							try {
								if (inFile.isFile()) {
									// Photos named "<post>_photo.jpg" are skipped here and read by
									// posting() together with their post file.
									if (!inFile.getName().endsWith(".jpg")) {
										posting(inFile.getAbsolutePath());
									}
								}
							} catch (Exception e) {
								PostAsyncUtil.LOGCONSOLE(
										"error:" + e.getMessage(), true);
							}
						}
					}
				} catch (Exception e) {

				}
				try {
					// Five-second pause between scans.
					Thread.sleep(5000);
				} catch (Exception e) {
				}
			}

			return ("All Done!");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Cancels the finished task; its result string is not used anywhere.
			super.cancel(true);
		}
	}

	/**
	 * Reads the whole file into one String, using its length in bytes as the char count. Files
	 * over Integer.MAX_VALUE bytes print a message and return null. FileNotFoundException is
	 * rethrown, and any other IOException is printed and also returns null. The reader is closed
	 * in finally.
	 */
	private static final String grabAsSingleString(File fileToUse)
			throws FileNotFoundException {
		BufferedReader theReader = null;
		String returnString = null;
		try {
			theReader = new BufferedReader(new FileReader(fileToUse));
			if (fileToUse.length() > Integer.MAX_VALUE) {
				System.out.println("The file is larger than int max = "
						+ Integer.MAX_VALUE);
			} else {
				char[] charArray = new char[(int) fileToUse.length()];
				theReader.read(charArray, 0, (int) fileToUse.length());
				returnString = new String(charArray);
			}
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (theReader != null) {
					theReader.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return returnString;
	}

	/**
	 * Variant of posting() that first parses the file through XMLParser and discards the element
	 * list. It then reads the file line by line as "key=value" pairs split at the first '=',
	 * stopping at the first blank line. Unlike posting(), a picture value starting with "http" is
	 * kept as a string, and the review request is sent from the calling thread instead of through
	 * gHandler. The notification, the fail handling and the wait loop match posting().
	 */
	private static void postingFromXML(final String filepath) {
		LOGCONSOLE("posting:" + filepath, true);

		String strURL = "";
		String StrPageHeaderPost = "";
		String StrMessage = "";
		int IntPAGE_MODE = BBEnum.ENUM_MODE_PAGE_SHARE_POST_FROM_WALL;
		Bitmap myBitmap = null;

		String strType = "";
		File file = new File(filepath);
		Bundle paramsBundle = new Bundle();
		RequestParams paramsRequestParams = new RequestParams();

		try {
			XMLParser parser = new XMLParser();
			String xml;
			xml = grabAsSingleString(file);
			parser.getDomElement(xml).getElementsByTagName("post");
			BufferedReader br = null;
			br = new BufferedReader(new FileReader(file));
			String strLine;
			while ((strLine = br.readLine()) != null) {

				if (strLine.trim().length() <= 0) {
					// A blank line ends reading, so any entries after it are ignored.
					break;
				}

				// The limit of 2 keeps '=' inside values: "url=a=b" gives "url" and "a=b".
				String[] separated = strLine.split("=", 2);

				try {
					if (separated[0].trim().equals("{type}")) {
						strType = separated[1].trim();
					}
				} catch (Exception e1) {
					LOGCONSOLE("error:not found {type}:" + separated[0], true);
				}

				try {
					if (separated[0].trim().equals("{url}")) {
						strURL = separated[1].trim();
					}
				} catch (Exception e1) {
					LOGCONSOLE("error:not found {url}:" + separated[0], true);
				}

				try {
					if (separated[0].trim().equals("{header}")) {
						StrPageHeaderPost = separated[1].trim();
					}
				} catch (Exception e1) {
					LOGCONSOLE("error:not found {header}:" + separated[0], true);
				}

				try {
					if (separated[0].trim().equals("{message}")) {
						// The message is kept untrimmed, unlike the other fields, and later
						// becomes the ticker and title text.
						StrMessage = separated[1];
						LogUtil.LogI("VAT_POST", "StrMessage " + StrMessage);
					}
				} catch (Exception e1) {
					LOGCONSOLE("error:not found {message}:" + separated[0],
							true);
				}

				try {
					if (separated[0].trim().equals("{pagemode}")
							&& !separated[1].trim().equals("")) {
						IntPAGE_MODE = BBUtil.CTypeInteger(separated[1].trim());
					}
				} catch (Exception e1) {
					LOGCONSOLE("error:not found {pagemode}:" + separated[0],
							true);
				}

				try {
					if (strType.equals("Bundle")) {
						if (separated[0].trim().equals("picture")
								|| separated[0].trim().equals("photo")) {
							if (separated[1].trim().startsWith("http")) {
								// web
								if (separated.length == 2) {
									if (separated[0] != null
											&& separated[1] != null) {
										if (!separated[0].trim().equals("")
												&& !separated[1].trim()
												.equals("")) {
											paramsBundle.putString(separated[0]
													.trim(), separated[1]
													.trim());
											LOGCONSOLE("paramsBundle.putString:"
													+ separated[0].trim()
													+ ","
													+ separated[1].trim(), true);
										}
									}
								}
							} else {
								// camera or gallery
								File file_picture = new File(file
										+ "_photo.jpg");
								LOGCONSOLE(separated[0] + "="
										+ file_picture.getAbsolutePath(),
										true);
								// A photo file beside the post is decoded and re-encoded as JPEG
								// at quality 100; a non-null myBitmap later makes the thumbnail
								// slot visible.
								if (file_picture.exists()) {
									LOGCONSOLE("case:camera", true);
									byte[] data = null;
									try {
										myBitmap = BitmapFactory
												.decodeFile(file_picture
														.getAbsolutePath());
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										myBitmap.compress(
												Bitmap.CompressFormat.JPEG,
												100, baos);
										data = baos.toByteArray();
									} catch (Exception e1) {
										LOGCONSOLE("error-1:"
												+ e1.getMessage(), true);
									}
									paramsBundle.putByteArray(
											separated[0].trim(), data);
									LOGCONSOLE("paramsBundle.putByteArray:["
											+ data.length + "]", true);
								} else {
									LOGCONSOLE("case:browse", true);
									if (separated.length == 2) {
										if (separated[1] != null
												&& !separated[1].trim()
												.equals("")) {
											Uri selectedImage = Uri
													.parse(separated[1]
															.trim());

											try {
												byte[] data = ImageUtil.scaleImage(
														gContext,
														selectedImage);
												myBitmap = BitmapFactory
														.decodeByteArray(
																data, 0,
																data.length);
												paramsBundle.putByteArray(
														separated[0].trim(),
														data);
												LOGCONSOLE(
														"paramsBundle.putByteArray:["
																+ data.length
																+ "]", true);
											} catch (Exception e1) {
												LOGCONSOLE(
														"error-2:"
																+ e1.getMessage(),
														true);
											}
										}
									}
								}
							}

						} else {
							if (separated.length == 2) {
								if (separated[0] != null
										&& separated[1] != null) {
									if (!separated[0].trim().equals("")
											&& !separated[1].trim().equals("")) {
										paramsBundle.putString(separated[0]
												.trim(), separated[1].trim());
										LOGCONSOLE("paramsBundle.putString:"
												+ separated[0].trim() + ","
												+ separated[1].trim(), true);

									}
								}
							}
						}
					}
				} catch (Exception e1) {
					LOGCONSOLE("error-3:" + e1.getMessage(), true);
				}

				try {
					// For "source" the entry's text is ignored and the bytes come from the photo
					// file; with no photo file nothing is added.
					if (strType.equals("RequestParams")) {
						if (separated[0].trim().equals("source")) {
							File file_picture = new File(file + "_photo.jpg");
							if (file_picture.exists()) {
								byte[] data = null;
								try {
									myBitmap = BitmapFactory
											.decodeFile(file_picture
													.getAbsolutePath());
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									myBitmap.compress(
											Bitmap.CompressFormat.JPEG, 100,
											baos);
									data = baos.toByteArray();
								} catch (Exception e1) {
									LOGCONSOLE("error-4:" + e1.getMessage(),
											true);
								}
								ByteArrayInputStream inputStream = new ByteArrayInputStream(
										data);
								paramsRequestParams.put("source", inputStream);
								LOGCONSOLE("paramsRequestParams.put:source["
										+ data.length + "]", true);
							}
						} else {
							if (separated.length == 2) {
								if (separated[0] != null
										&& separated[1] != null) {
									if (!separated[0].trim().equals("")
											&& !separated[1].trim().equals("")) {
										paramsRequestParams.put(separated[0]
												.trim(), separated[1].trim());
										LOGCONSOLE(
												"paramsRequestParams.put:"
														+ separated[0].trim()
														+ ","
														+ separated[1].trim(),
												true);
									}
								}
							}
						}
					}
				} catch (Exception e1) {
					LOGCONSOLE("error-5:" + e1.getMessage(), true);
				}

			}
		} catch (FileNotFoundException e) {
			LOGCONSOLE("error-6:" + e.getMessage(), true);

		} catch (IOException e) {
			LOGCONSOLE("error-6:" + e.getMessage(), true);

		} catch (Exception e) {
			LOGCONSOLE("error-6:" + e.getMessage(), true);

		}

		int icon = R.drawable.icon_noti_gift;
		String strApp_name = "";
		try {
			strApp_name = gContext.getString(R.string.app_name);
		} catch (Exception e1) {
			LogUtil.LogI(TAG,
					"Exception := " + e1.toString());
		}
		Notification notificationOngoing = new Notification(icon,
				strApp_name + ":" + StrMessage, System.currentTimeMillis());
		// The ongoing flag keeps the notification from being cleared by the user until a cancel
		// with the same number.
		notificationOngoing.flags |= Notification.FLAG_ONGOING_EVENT;
		LOGCONSOLE("create Notification:FLAG_ONGOING_EVENT", true);
		LOGCONSOLE("file:" + file.getName(), true);
		// the queued file name carries the notification number after a 4-character prefix
		int IntNotification_posting_number = Integer.valueOf(file.getName()
				.substring(4, file.getName().length()));
		LOGCONSOLE("set Notification number:"
				+ IntNotification_posting_number, true);
		notificationOngoing.contentView = new RemoteViews(gContext
				.getPackageName(), R.layout.post_async_notification);
		if (myBitmap != null) {
			notificationOngoing.contentView.setViewVisibility(
					R.id.imgThumb, View.VISIBLE);
			notificationOngoing.contentView.setImageViewBitmap(
					R.id.imgThumb, BitmapFactory.decodeResource(
							gContext.getResources(),
							R.drawable.pixel100));
			LOGCONSOLE("set Notification image:"
					+ myBitmap.getWidth() + "x" + myBitmap.getHeight(),
					true);
		} else {
			notificationOngoing.contentView.setViewVisibility(
					R.id.imgThumb, View.GONE);
		}
		String title = StrPageHeaderPost + ":"
				+ StrMessage;
		notificationOngoing.contentView.setTextViewText(R.id.tvTitle,
				title);
		LOGCONSOLE("set Notification title:" + title, true);
		notificationOngoing.contentView.setImageViewBitmap(
				R.id.imgBuzzeBees, BitmapFactory.decodeResource(
						gContext.getResources(), icon));
		LOGCONSOLE(
				"set notificationOngoing.contentView.setImageViewBitmap",
				true);

		NotificationManager notificationManager = (NotificationManager) gContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		LOGCONSOLE("IntNotification_posting_number="
				+ IntNotification_posting_number, true);
		notificationManager.notify(IntNotification_posting_number,
				notificationOngoing);
		LOGCONSOLE("notify Notification number:"
				+ IntNotification_posting_number, true);

		PostEvents.onPostBegin();
		if (IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_WALL
				|| IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_PLACE_CHECK_IN
				|| IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_SHARE_POST_FROM_WALL
				|| IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_SHARE_CAMPAIGN) {
			AppSetting.APP_ID_FACEBOOK = UserLogin.GetAppID(gContext);
			LOGCONSOLE("Utility.mAsyncRunner.request:" + strURL, true);
		} else {
			if (IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_INVITE_FRIEND) {
				LOGCONSOLE("HttpCall.RQ_POST:" + strURL, true);

			} else if (IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_PLACE_REVIEW || IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW) {
				AsyncHttpClient myClient = new AsyncHttpClient();
				// Two minutes, given in milliseconds.
				myClient.setTimeout(120000);
				myClient.post(strURL, paramsRequestParams,
						new AsyncHttpResponseListener(StrPageHeaderPost,
								StrMessage, IntPAGE_MODE,
								IntNotification_posting_number,
								notificationManager, filepath));
				LOGCONSOLE("myClient.post:" + strURL, true);
			} else if (IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_COMMENT) {
				AppSetting.APP_ID_FACEBOOK = UserLogin
						.GetAppID(gContext);
			}
		}
		// Posts outside the two review modes fail at once, as in posting().
		if (IntPAGE_MODE != BBEnum.ENUM_MODE_PAGE_POST_FROM_PLACE_REVIEW && IntPAGE_MODE != BBEnum.ENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW) {
			notificationFail(StrPageHeaderPost, StrMessage, IntPAGE_MODE,
					IntNotification_posting_number, notificationManager, filepath);
			MoveFileAndPhoto(filepath, ENUM_POSTASYNC_PROCESS_FAIL);
		}

		// wait until the response handler moves or deletes the queued file
		while (file.exists()) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				LOGCONSOLE("error-7:" + e.getMessage(), true);
			}
		}
	}

	/**
	 * Reads a queue file written by saveParamsToFile and rebuilds its URL, header, message, page
	 * mode and parameters. It shows an ongoing notification keyed by the number in the file name,
	 * then sends the request for the review modes or fails the post at once. It returns only after
	 * the file has left the queue folder, so the CheckFileTask thread is held for as long as the
	 * HTTP request takes. Read errors are logged, and the post goes on with whatever was read.
	 */
	private static void posting(String filepath) {
		LOGCONSOLE("posting:" + filepath, true);

		String strURL = "";
		String StrPageHeaderPost = "";
		String StrMessage = "";
		// Used when the file has no non-empty {pagemode} entry.
		int IntPAGE_MODE = BBEnum.ENUM_MODE_PAGE_SHARE_POST_FROM_WALL;
		NotificationManager notificationManager = (NotificationManager) gContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap myBitmap = null;

		String strSumLine = "";
		String strType = "";
		File file = new File(filepath);
		Bundle paramsBundle = new Bundle();
		RequestParams paramsRequestParams = new RequestParams();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// entries may span several lines and end with "@@@@"
				strSumLine = strSumLine + "\n" + strLine;
				LogUtil.LogI("VAT_POST_VAT", "strLine " + strLine);
				LogUtil.LogI("VAT_POST_VAT", "strSumLine " + strSumLine);
				// For the lines "{message}=a" and "b@@@@", strSumLine becomes
				// "\n{message}=a\nb@@@@" and is split only now, giving "{message}" after trimming
				// and the value "a\nb". The leading "\n" from the join is why keys are trimmed.
				if (strSumLine.indexOf("@@@@") != -1) {
					strSumLine = strSumLine.replace("@@@@", "");
					String[] separated = strSumLine.split("=", 2); // Split values
					LogUtil.LogI("VAT_POST_VAT", "separated[0].trim() "+separated[0].trim());
					LogUtil.LogI("VAT_POST_VAT", "separated[1].trim() "+separated[1].trim());
					// Cleared before the entry is handled, so the next line starts a new entry;
					// the handlers below only read separated.
					strSumLine = "";
					try {
						if (separated[0].trim().equals("{type}")) {
							// strType must be known before the parameter entries arrive, and
							// saveParamsToFile ensures this by writing {type} first.
							strType = separated[1].trim();
						}
					} catch (Exception e1) {
						LOGCONSOLE("error:not found {type}:" + separated[0],
								true);
					}

					try {
						if (separated[0].trim().equals("{url}")) {
							strURL = separated[1].trim();
						}
					} catch (Exception e1) {
						LOGCONSOLE("error:not found {url}:" + separated[0],
								true);
					}

					try {
						if (separated[0].trim().equals("{header}")) {
							StrPageHeaderPost = separated[1].trim();
						}
					} catch (Exception e1) {
						LOGCONSOLE("error:not found {header}:" + separated[0],
								true);
					}

					try {
						if (separated[0].trim().equals("{message}")) {
							// Left untrimmed so a multi-line message keeps its inner line breaks.
							StrMessage = separated[1];
							LogUtil.LogI("VAT_POST", "StrMessage "+StrMessage);
						}
					} catch (Exception e1) {
						LOGCONSOLE("error:not found {message}:" + separated[0],
								true);
					}

					try {
						if (separated[0].trim().equals("{pagemode}")
								&& !separated[1].trim().equals("")) {
							IntPAGE_MODE = BBUtil.CTypeInteger(separated[1].trim());
						}
					} catch (Exception e1) {
						LOGCONSOLE(
								"error:not found {pagemode}:" + separated[0],
								true);
					}

					try {
						if (strType.equals("Bundle")) {
							if (separated[0].trim().equals("picture")
									|| separated[0].trim().equals("photo")) {
								// camera or gallery
								File file_picture = new File(file
										+ "_photo.jpg");
								LOGCONSOLE(separated[0] + "="
										+ file_picture.getAbsolutePath(), true);

								// A photo file means a camera picture. It is decoded and
								// re-encoded as JPEG at quality 100, and the non-null myBitmap
								// later shows the thumbnail slot.
								if (file_picture.exists()) {
									LOGCONSOLE("case:camera", true);
									byte[] data = null;
									try {
										myBitmap = BitmapFactory
												.decodeFile(file_picture
														.getAbsolutePath());
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										myBitmap.compress(
												Bitmap.CompressFormat.JPEG, 100,
												baos);
										data = baos.toByteArray();
									} catch (Exception e1) {
										LOGCONSOLE("error-1:"
												+ e1.getMessage(), true);
									}
									paramsBundle.putByteArray(
											separated[0].trim(), data);
									LOGCONSOLE(
											"paramsBundle.putByteArray:["
													+ data.length + "]", true);
								} else {
									// Without a photo file the value is taken as an image Uri and
									// scaled by ImageUtil. The decoded copy in myBitmap serves
									// only the thumbnail check.
									LOGCONSOLE("case:browse", true);
									if (separated.length == 2) {
										if (separated[1] != null
												&& !separated[1].trim().equals(
														"")) {
											Uri selectedImage = Uri
													.parse(separated[1].trim());

											try {
												byte[] data = ImageUtil
														.scaleImage(gContext,
																selectedImage);
												myBitmap = BitmapFactory
														.decodeByteArray(data,
																0, data.length);
												paramsBundle.putByteArray(
														separated[0].trim(),
														data);
												LOGCONSOLE(
														"paramsBundle.putByteArray:["
																+ data.length
																+ "]", true);
											} catch (Exception e1) {
												LOGCONSOLE(
														"error-2:"
																+ e1.getMessage(),
														true);
											}
										}
									}
								}
							} else {
								// Only pairs with a non-empty key and value are stored, so "note="
								// is dropped.
								if (separated.length == 2) {
									if (separated[0] != null
											&& separated[1] != null) {
										if (!separated[0].trim().equals("")
												&& !separated[1].trim().equals(
														"")) {
											paramsBundle.putString(separated[0]
													.trim(), separated[1]
													.trim());
											LOGCONSOLE(
													"paramsBundle.putString:"
															+ separated[0]
																	.trim()
															+ ","
															+ separated[1]
																	.trim(),
													true);

										}
									}
								}
							}
						}
					} catch (Exception e1) {
						LOGCONSOLE("error-3:" + e1.getMessage(), true);
					}

					try {
						if (strType.equals("RequestParams")) {
							// For "source" the entry's text is ignored and the bytes come from the
							// photo file; with no photo file, nothing is added.
							if (separated[0].trim().equals("source")) {
								File file_picture = new File(file
										+ "_photo.jpg");
								if (file_picture.exists()) {
									byte[] data = null;
									try {
										myBitmap = BitmapFactory
												.decodeFile(file_picture
														.getAbsolutePath());
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										myBitmap.compress(
												Bitmap.CompressFormat.JPEG, 100,
												baos);
										data = baos.toByteArray();
									} catch (Exception e1) {
										LOGCONSOLE("error-4:"
												+ e1.getMessage(), true);
									}
									ByteArrayInputStream inputStream = new ByteArrayInputStream(
											data);
									paramsRequestParams
											.put("source", inputStream);
									LOGCONSOLE(
											"paramsRequestParams.put:source["
													+ data.length + "]", true);
								}
							} else {
								if (separated.length == 2) {
									if (separated[0] != null
											&& separated[1] != null) {
										if (!separated[0].trim().equals("")
												&& !separated[1].trim().equals(
														"")) {
											LogUtil.LogI("VAT_POST", "separated[0].trim() "+separated[0].trim()+" separated[1].trim() "+separated[1].trim());
											paramsRequestParams.put(
													separated[0].trim(),
													separated[1].trim());
											LOGCONSOLE("paramsRequestParams.put:"
													+ separated[0].trim()
													+ ","
													+ separated[1].trim(), true);
										}
									}
								}
							}
						}
					} catch (Exception e1) {
						LOGCONSOLE("error-5:" + e1.getMessage(), true);
					}
				}
			}

		} catch (IOException e) {
			// Only IOException is caught here, and the post continues with the fields read so far.
			LOGCONSOLE("error-6:" + e.getMessage(), true);
		}

		int icon = R.drawable.icon_noti_gift;
		String strApp_name = "";
		try {
			strApp_name = gContext.getString(R.string.app_name);
		} catch (Exception e1) {
			LogUtil.LogI(TAG,
					"Exception := " + e1.toString());
		}
		Notification notificationOngoing = new Notification(icon,
				strApp_name + ":" + StrMessage, System.currentTimeMillis());
		// The ongoing flag keeps the notification in place until notificationFail or the success
		// handler cancels it by the same number.
		notificationOngoing.flags |= Notification.FLAG_ONGOING_EVENT;
		LOGCONSOLE("create Notification:FLAG_ONGOING_EVENT", true);
		LOGCONSOLE("file:" + file.getName(), true);
		// the queued file name carries the notification number after a 4-character prefix
		int IntNotification_posting_number = Integer.valueOf(file.getName()
				.substring(4, file.getName().length()));
		LOGCONSOLE("set Notification number:"
				+ IntNotification_posting_number, true);
		notificationOngoing.contentView = new RemoteViews(gContext.getPackageName(),
				R.layout.post_async_notification);
		// The thumbnail slot is shown only when a picture was loaded above, and it displays the
		// pixel100 drawable.
		if (myBitmap != null) {
			notificationOngoing.contentView
			.setViewVisibility(R.id.imgThumb, View.VISIBLE);
			notificationOngoing.contentView.setImageViewBitmap(R.id.imgThumb,
					BitmapFactory.decodeResource(gContext.getResources(), R.drawable.pixel100));
			LOGCONSOLE("set Notification image:"
					+ myBitmap.getWidth() + "x" + myBitmap.getHeight(),
					true);
		} else {
			notificationOngoing.contentView
			.setViewVisibility(R.id.imgThumb, View.GONE);
		}
		String title = StrPageHeaderPost + ":"
				+ StrMessage;
		notificationOngoing.contentView.setTextViewText(R.id.tvTitle,
				title);
		LOGCONSOLE("set Notification title:" + title, true);
		notificationOngoing.contentView.setImageViewBitmap(
				R.id.imgBuzzeBees, BitmapFactory.decodeResource(
						gContext.getResources(), icon));
		LOGCONSOLE(
				"set notificationOngoing.contentView.setImageViewBitmap",
				true);

		LOGCONSOLE("IntNotification_posting_number="
				+ IntNotification_posting_number, true);
		notificationManager.notify(IntNotification_posting_number,
				notificationOngoing);
		LOGCONSOLE("notify Notification number:"
				+ IntNotification_posting_number, true);

		PostEvents.onPostBegin();
		// In this method only modes 23 and 24 send a request. Modes 21, 22, 25, 28 and 27 set
		// APP_ID_FACEBOOK, mode 26 only logs, and every mode but 23 and 24 then goes to the fail
		// folder.
		if (IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_WALL
				|| IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_PLACE_CHECK_IN
				|| IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_SHARE_POST_FROM_WALL
				|| IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_SHARE_CAMPAIGN) {
			AppSetting.APP_ID_FACEBOOK = UserLogin.GetAppID(gContext);
			LOGCONSOLE("Utility.mAsyncRunner.request:" + strURL, true);
		} else {
			if (IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_INVITE_FRIEND) {
				LOGCONSOLE("HttpCall.RQ_POST:" + strURL, true);

			} else if (IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_PLACE_REVIEW
					|| IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW) {
				// Final copies let the anonymous Runnable capture these locals.
				final String strURL_final = strURL;
				final RequestParams paramsRequestParams_final = paramsRequestParams;
				final String StrPageHeaderPost_final = StrPageHeaderPost;
				final String StrMessage_final = StrMessage;
				final int IntPAGE_MODE_final = IntPAGE_MODE;
				final int IntNotification_posting_number_final = IntNotification_posting_number;
				final NotificationManager notificationManager_final = notificationManager;
				final String filepath_final = filepath;
				// Posting to gHandler creates the client and its response handler on gHandler's
				// Looper thread. AsyncHttpClient then delivers onSuccess and onFailure there, not
				// on this AsyncTask worker, which has no Looper.
				gHandler.post(new Runnable() {
					@Override
					public void run() {
						AsyncHttpClient myClient = new AsyncHttpClient();
						myClient.setTimeout(120000);
						myClient.post(gContext, strURL_final,
								paramsRequestParams_final,
								new AsyncHttpResponseListener(
										StrPageHeaderPost_final,
										StrMessage_final,
										IntPAGE_MODE_final,
										IntNotification_posting_number_final,
										notificationManager_final,
										filepath_final));
						LOGCONSOLE("myClient.post:" + strURL_final, true);
					}
				});
			} else if (IntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_COMMENT) {
				AppSetting.APP_ID_FACEBOOK = UserLogin
						.GetAppID(gContext);

			}
		}
		// No response handler moves a file that was not sent, so it fails here.
		if (IntPAGE_MODE != BBEnum.ENUM_MODE_PAGE_POST_FROM_PLACE_REVIEW && IntPAGE_MODE != BBEnum.ENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW) {
			notificationFail(StrPageHeaderPost, StrMessage, IntPAGE_MODE,
					IntNotification_posting_number, notificationManager, filepath);
			MoveFileAndPhoto(filepath, ENUM_POSTASYNC_PROCESS_FAIL);
		}

		// wait until the response handler moves or deletes the queued file
		while (file.exists()) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				LOGCONSOLE("error-7:" + e.getMessage(), true);
			}
		}
	}

	private static void notificationSuccess(String pStrPageHeader,
			String pStrMessage, NotificationManager pNotificationManager,
			String pfilepath){

		NotificationManager notificationManager = (NotificationManager) gContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String tickerText = "";
		try { 
			tickerText = gContext.getString(R.string.app_name) + ":" +
					"successfully";
		} catch (Exception e1) {
			LogUtil.LogI(TAG,
					"notificationSuccess|Exception " + e1.toString());
		}
		
		int icon = R.drawable.icon_noti_gift;
		Notification notification = new Notification(icon,
				tickerText, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		LOGCONSOLE("create Notification:" + tickerText, true);
	}

	/**
	 * Replaces a post's ongoing notification with a tappable failure notice. It cancels the
	 * ongoing one by its file-based number, then posts a new one under a millisecond-clock id, so
	 * each failure gets its own entry. Tapping opens NotificationPostAsyncDialogBoxActivity with
	 * "file_fail" set to the post's path in the Fail folder, and with "PAGE_MODE" only for the
	 * wall and check-in modes. The path is built before the file moves, so each caller moves the
	 * file right after this call.
	 */
	private static void notificationFail(String pStrPageHeader, String pStrMessage,
			int pIntPAGE_MODE, int pIntNotification_posting_number,
			NotificationManager pNotificationManager, String pfilepath) {
		File file = new File(pfilepath);
		String fileFail = PATH_FAIL(gContext) + file.getName();
		// Uses the manager passed in, the same one that posted the ongoing notification under this
		// number.
		pNotificationManager.cancel(pIntNotification_posting_number);
		LOGCONSOLE("cancel Notification number="
				+ pIntNotification_posting_number, true);

		NotificationManager notificationManager = (NotificationManager) gContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String tickerText = "";
		try {
			tickerText = gContext.getString(R.string.app_name) + ": fail !";
		} catch (Exception e1) {
			LogUtil.LogI(TAG,
					"notificationFail|Exception := " + e1.toString());
		}
		LOGCONSOLE("create Notification:" + tickerText, true);

		// The (int) cast keeps the low 32 bits of the clock. The value is both the PendingIntent
		// request code and the notification id, and a fresh request code keeps this PendingIntent
		// from reusing the extras of an earlier one for the same activity.
		int requestID = (int) System.currentTimeMillis();
		Intent intentNotify = new Intent(gContext, NotificationPostAsyncDialogBoxActivity.class);
		if (pIntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_WALL) {
			intentNotify.putExtra("PAGE_MODE", BBEnum.ENUM_MODE_PAGE_POST_FROM_WALL);
		} else if (pIntPAGE_MODE == BBEnum.ENUM_MODE_PAGE_POST_FROM_PLACE_CHECK_IN) {
			intentNotify.putExtra("PAGE_MODE", BBEnum.ENUM_MODE_PAGE_POST_FROM_PLACE_CHECK_IN);
		}
		// CLEAR_TOP closes activities above an existing instance of the dialog activity instead of
		// stacking a second one.
		intentNotify.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Points at where MoveFileAndPhoto with FAIL places the file, under the same name.
		intentNotify.putExtra("file_fail", fileFail);

		PendingIntent pendingNotify = PendingIntent.getActivity(gContext,
				requestID, intentNotify, 0);
		String title = "";
		try {
			title = gContext.getString(R.string.app_name) + ": fail !";
		} catch (Exception e1) {
			LogUtil.LogI(TAG,
					"notificationFail|Exception := " + e1.toString());
		}
		String message = pStrPageHeader + ":"
				+ pStrMessage;
		Notification.Builder nb = new Notification.Builder(gContext);
		// Auto-cancel removes the notice once it is tapped.
		nb.setSmallIcon(R.drawable.icon_noti_gift).setContentTitle(title)
				.setContentText(message).setAutoCancel(true)
				.setContentIntent(pendingNotify);
		// Parsed the same way as in posting(): a name such as "post42" gives 42. Here it only
		// feeds the log line below.
		int IntNotification_posting_number = Integer.valueOf(file.getName()
				.substring(4, file.getName().length()));
		NotificationManager myNotificationManager = (NotificationManager) gContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = nb.getNotification();
		myNotificationManager.notify(requestID, notification);
		LOGCONSOLE("notify Notification number="
				+ IntNotification_posting_number, true);
	}

	/**
	 * Handles the server response of a queued post.
	 */
	public static class AsyncHttpResponseListener extends
			AsyncHttpResponseHandler {

		/**
		 * The post's own data, kept so that the callbacks can rebuild the failure notification and
		 * find the queue file.
		 */
		String StrPageHeader = "";
		String StrMessage = "";
		int IntPAGE_MODE;
		int IntNotification_posting_number;
		NotificationManager notificationManager;
		String filepath = "";

		public AsyncHttpResponseListener(String pStrPageHeader,
				String pStrMessage, int pIntPAGE_MODE,
				int pIntNotification_posting_number,
				NotificationManager pNotificationManager, String pfilepath) {
			super();
			PostAsyncUtil.LOGCONSOLE("AsyncHttpResponseHandler:constructor:",
					true);
			this.StrPageHeader = pStrPageHeader;
			this.StrMessage = pStrMessage;
			this.IntPAGE_MODE = pIntPAGE_MODE;
			this.IntNotification_posting_number = pIntNotification_posting_number;
			this.notificationManager = pNotificationManager;

			this.filepath = pfilepath;
		}

		/**
		 * A body that parses as a JSON object counts as success. The points from the nested object
		 * are shown as a toast, the badges are collected, the ongoing notification is cancelled,
		 * PostEvents is told, and the post file moves to Success. Missing points or badges are
		 * only logged, and the defaults 0 and an empty list are passed on.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			final String response = StringUtil.NewString(responseBody);

			LOGCONSOLE("InviteFriendListener:" + "response:" + response, true);
			LOGCONSOLE("finish:" + filepath, true);
			// All parsing, notification and file work is handed to gHandler's thread.
			PostAsyncUtil.gHandler.post(new Runnable() {

				@Override
				public void run() {
					try {

						// If the body is not a JSON object, nothing below runs and the outer catch
						// fails the post as onFailure does.
						JSONObject jsonRoot = new JSONObject(response);
						JsonUtil.getString(jsonRoot, "RowKey");
						int points = 0;
						ArrayList<BadgeAlert> badgeAlerts = new ArrayList<BadgeAlert>();

						try {
							try {
								points = JsonUtil.getInt(jsonRoot.getJSONObject("buzzebees"), "points");
								// show point for post action
								String strFrom = "post";
								AnimationPoint.showToastPointsGift(points, strFrom, gHandler, AppSetting.M_ACTIVITY);
							} catch (Exception e) {
								LOGCONSOLE(
										"AsyncHttpResponseHandler|onSuccess|error no point :"
												+ e.toString(), true);
							}

							try {
								JSONArray json_badges = jsonRoot.getJSONObject("buzzebees").getJSONArray("badges");
								for (int i = 0; i < json_badges.length(); i++) {
									badgeAlerts.add(new BadgeAlert(json_badges.getJSONObject(i)));
								}
							} catch (Exception e) {
								LOGCONSOLE(
										"AsyncHttpResponseHandler|onSuccess|error no badges :"
												+ e.toString(), true);
							}

							// A failed cancel is logged and does not stop the move to Success.
							try {
								notificationManager
										.cancel(IntNotification_posting_number);
							} catch (Exception ex) {
								LOGCONSOLE(
										"StatusPostListener:cancel notification:exception:"
												+ ex.getMessage(), true);
							}

							PostEvents.onPostSuccessReview(jsonRoot, points, badgeAlerts);
							// The photo is deleted first, so MoveFileAndPhoto finds no photo and
							// only the post file reaches Success.
							PostAsyncUtil.DeleteFile(filepath + "_photo.jpg");
							PostAsyncUtil.MoveFileAndPhoto(filepath,
									ENUM_POSTASYNC_PROCESS_SUCCESS);
						} catch (Exception e) {
							LOGCONSOLE("AsyncHttpResponseHandler|Exception|1"+e.toString(),true);
							// When a later step throws, the server has taken the post, so it still
							// moves to the success folder and ends the wait loop in posting().
							notificationManager
									.cancel(IntNotification_posting_number);
							PostAsyncUtil.MoveFileAndPhoto(filepath,
									ENUM_POSTASYNC_PROCESS_SUCCESS);
						}
					} catch (Exception e) {
						LOGCONSOLE("AsyncHttpResponseHandler|Exception|2"+e.toString(),true);
						PostAsyncUtil.notificationFail(StrPageHeader, StrMessage,
								IntPAGE_MODE, IntNotification_posting_number,
								notificationManager, filepath);
						PostAsyncUtil.MoveFileAndPhoto(filepath,
								ENUM_POSTASYNC_PROCESS_FAIL);
						PostAsyncUtil.saveMessageErrorToFile(filepath, e.getMessage());
					}
				}
			});
		}

		/**
		 * Reads error.message and error.type from a JSON body; a body that is not such JSON leaves
		 * the type empty and uses the exception text as the message. It then shows the failure
		 * notification. For the one error type tested below it deletes the post file without
		 * writing a log; otherwise it moves the file to Fail and writes the message to its .log.
		 * Either way the file leaves the queue folder, which ends posting()'s wait.
		 */
		@Override
		public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody,
								final Throwable error) {

			final String response = StringUtil.NewString(responseBody);

			// Logs the raw body before any parsing, so it can be seen even when it is not JSON.
			LogUtil.LogI("gift.postasyn", "4@|onFailure|response "+response);
			
			PostAsyncUtil.LOGCONSOLE("onFailure:" + filepath, true);
			PostAsyncUtil.gHandler.post(new Runnable() {

				@Override
				public void run() {
					String errorMessage = "";
					String errorType = "";
					try {
						
						JSONObject jsonRoot = new JSONObject(response);
						JSONObject json_error = jsonRoot.getJSONObject("error");
						errorMessage = JsonUtil.getString(json_error, "message");
						JsonUtil.getString(json_error, "code");
						errorType = JsonUtil.getString(json_error, "type");
					} catch (Exception e) {

						// A parse error replaces any message already read; errorType keeps a value
						// only if it was read before the exception.
						errorMessage = e.getMessage();
					}

					try {
						PostAsyncUtil.notificationFail(StrPageHeader,
								StrMessage, IntPAGE_MODE,
								IntNotification_posting_number,
								notificationManager, filepath);
					} catch (Exception e) {
						// A notification error is appended to the logged message instead of
						// stopping the file handling below.
						errorMessage = errorMessage + "\r\n" + e.getMessage();
					}
					// Only this exact, case-sensitive type discards the post outright, with no log
					// and no copy in Fail.
					if (errorType.equals("buzzebees")) {
						PostAsyncUtil.DeleteFile(filepath);
					} else {
						PostAsyncUtil.MoveFileAndPhoto(filepath,
								ENUM_POSTASYNC_PROCESS_FAIL);
						PostAsyncUtil.saveMessageErrorToFile(filepath,
								errorMessage);
					}
					LogUtil.LogI(TAG + "_VAT_Error", "15");
					// show the toast
					Toast errorToast = Toast.makeText(
							PostAsyncUtil.gContext,
							errorMessage,
							Toast.LENGTH_SHORT);
					// The toast uses the application-wide gContext and shows the server's message
					// or the parse error text.
					errorToast.show();

				}
			});
		}
	}
}
