/*
 * Stores and clears the app's local data on device storage and in shared preferences. Post data is
 * written with Java serialization: its bitmap goes first as PNG bytes in a BitmapDataObject, then
 * the PostData object. It is read back in the same order through a stream that resolves only
 * allowed classes. Cached strings ("catches") live in the PrefCatches preferences file as a value
 * key plus a _TIME key holding the save time, which getCatchFileAge turns into an age in seconds.
 * ANDROID_PATH picks the cache root under which the PostAsync folders emptied by
 * clearPostAsyncFile sit.
 */
package com.pelleren.samsung.af.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.pelleren.samsung.af.PostData;
import com.pelleren.samsung.af.util.image.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalFileHelper {
	private static String TAG = LocalFileHelper.class.getName();
	/**
	 * Name of the preferences file and prefix of each key in it. A catch for key k is stored under
	 * PrefCatches_k and its save time under PrefCatches_k_TIME.
	 */
	private static String PREF_CATCHES = "PrefCatches";
	public static String ANDROID_PATH(Context appContext) {
		// Uses the external cache when external storage is mounted or built in, and otherwise
		// falls back to the internal cache directory.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable() ? getExternalCacheDir(appContext).getPath() : appContext.getCacheDir().getPath();
	}

	@TargetApi(9)
	public static boolean isExternalStorageRemovable() {
		// Before API level 9 the platform cannot be asked, so storage is treated as removable.
		if (Utils.hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}
	

	@TargetApi(8)
	public static File getExternalCacheDir(Context context) {
		if (Utils.hasFroyo()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	public static void deleteFile(String inputPath, String inputFile) throws FileNotFoundException {
		try {
			// The path and file name are joined with no separator, so inputPath must end with one.
			// A delete that returns false gives no sign to the caller.
			new File(inputPath + inputFile).delete();

		} catch (Exception e) {
			LogUtil.LogW("tag", e.getMessage());

		}
	}
	
	public static boolean deleteFile(File file) {
		boolean res = true;
		try {
			// Returns the result of File.delete, which is false when the file is absent or cannot
			// be removed, and also returns false if deletion throws.
			res = file.delete();
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	public static void findAllFilesWithExtension(File root, String filter,
			List<File> result) {
		// Walks the tree depth-first and adds each regular file whose name ends with filter, so
		// ".txt" matches "notes.txt" in root or any subfolder. The result list is appended to, not
		// cleared.
		List<File> files = Arrays.asList(root.listFiles());
		for (File file : files) {
			if (file.isDirectory()) {
				findAllFilesWithExtension(file, filter, result);
			} else {
				if (file.getName().endsWith(filter))
					result.add(file);
			}
		}
	}

	/**
	 * Returns false when the post data could not be written, so the caller knows it was not saved.
	 */
	public static boolean serialize(PostData objToSerialize, String fileName) {
		FileOutputStream f_out = null;
		try {
			File root = new File(Environment.getExternalStorageDirectory(), "");

			if (!root.exists()) {
				root.mkdirs();
			}

			File file = new File(Environment.getExternalStorageDirectory(),
					fileName);
			if (file != null) {
				try {
					file.createNewFile();
				} catch (IOException e) {
				}

			}

			if (!file.exists()) {

			}

			if (!file.canWrite()) {
			}

			// If the file cannot be opened for writing, this constructor throws and the method
			// returns false.
			f_out = new FileOutputStream(file.toString());
			// Write object with ObjectOutputStream
			ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
			// The bitmap is stored as PNG bytes ahead of the object itself
			if (objToSerialize.gBitmapImage != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Bitmap is not Serializable, so it is compressed to lossless PNG and wrapped.
				// deserialize relies on this wrapper coming before the PostData.
				objToSerialize.gBitmapImage.compress(Bitmap.CompressFormat.PNG,
						100, stream);
				BitmapDataObject bitmapDataObject = new BitmapDataObject();
				bitmapDataObject.imageByteArray = stream.toByteArray();
				obj_out.writeObject(bitmapDataObject);
			}
			// Write object out to disk
			obj_out.writeObject(objToSerialize);
			// Both streams are closed on success, and the finally block closes f_out again so it
			// is also released when writing throws.
			f_out.close();
			obj_out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (f_out != null)
					f_out.close();
			} catch (IOException e) {
			}
		}
	}

	public static PostData deserialize(File pFile) {

		try {

			PostData deserializedObject= null;

			try {
				// resolveClass is overridden so each class named in the stream is checked by
				// isAllowedClass before it is loaded. A rejected name throws
				// InvalidClassException, which the inner catch logs, leaving the result null.
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(pFile.toString())) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isAllowedClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in stored post data");
						}
						return super.resolveClass(desc);
					}
				};
				try {
					Object firstObject = in.readObject();
					// Mirrors serialize: a leading BitmapDataObject means a PostData follows and
					// receives the decoded bitmap. Otherwise the first object is the PostData
					// itself.
					if (firstObject instanceof BitmapDataObject) {
						BitmapDataObject bitmapDataObject = (BitmapDataObject) firstObject;
						Bitmap image = BitmapFactory.decodeByteArray(bitmapDataObject.imageByteArray, 0, bitmapDataObject.imageByteArray.length);
						deserializedObject = (PostData) in.readObject();
						deserializedObject.gBitmapImage = image;
					} else {
						deserializedObject = (PostData) firstObject;
					}
				} catch (Exception e) {
					System.out.println("Error Reading Object to File :" + e.getMessage());
					e.printStackTrace();
				}
				in.close();
			} catch (Exception ex) {
				System.out.println("Error Reading Object to File :" + ex.getMessage());
				ex.printStackTrace();
			}

			// Null when the file cannot be opened or any read, cast or class check fails.
			return deserializedObject;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Array class names arrive in descriptor form. Leading "[" marks are stripped, and a
	 * one-character remainder is a primitive code such as "I" from "[I". "Ljava.lang.String;"
	 * becomes "java.lang.String". Allowed names are java.* classes and classes under the package
	 * of PostData. That package is taken with its trailing dot, so subpackages such as the one
	 * holding BitmapDataObject match, but a package that only shares the text prefix does not.
	 */
	private static boolean isAllowedClass(String name) {
		while (name.startsWith("[")) {
			name = name.substring(1);
		}
		if (name.length() == 1) {
			return true;
		}
		if (name.startsWith("L") && name.endsWith(";")) {
			name = name.substring(1, name.length() - 1);
		}
		String postDataName = PostData.class.getName();
		String appPackage = postDataName.substring(0, postDataName.lastIndexOf('.') + 1);
		return name.startsWith("java.") || name.startsWith(appPackage);
	}
	
	public static void clearCatchInSD(String key, Context appContext) {
		// Storage mode is fixed to shared preferences, so the file branch never runs
		if ("PREF".equals("SD")) {
			try {
				File root = new File(ANDROID_PATH(appContext) + "/Catches");
				if (!root.exists()) {
					root.mkdirs();
				}
				File fileOld = new File(root, key + ".txt");
				if (fileOld.exists()) {
					fileOld.delete();
				}

				int count = 0;
				do {
					count++;
					File gpxfile = new File(root, key + "-" + count + ".txt");
					if (!gpxfile.exists()) break;
					gpxfile.delete();
				} while (count < 100);
			} catch (Exception e) {

			}
		} else {
			
			try {
				// Clearing writes an empty value and a zero time rather than removing the keys, so
				// readCatchFromSD then returns "" and getCatchFileAge returns 0.
				SharedPreferences.Editor editor = appContext.getSharedPreferences(PREF_CATCHES, Context.MODE_PRIVATE).edit();
				editor.putString(PREF_CATCHES + "_" + key, "");
				editor.putLong(PREF_CATCHES + "_" + key + "_TIME", 0);
				boolean result = editor.commit();
				if (!result) {
					LogUtil.LogE(TAG, "WARNING:ERROR WHILE clearCatchInSD:" + key);
				}
			} catch (Exception e) {
				LogUtil.LogE(TAG, "WARNING:ERROR WHILE clearCatchInSD:" + key + ":exception:" + e.getMessage());
			}
		}
	}

	public static void saveCatchToSD(String key, String data, Context appContext) {
		if ("PREF".equals("SD")) {
			try {
				File root = new File(ANDROID_PATH(appContext) + "/Catches");
				if (!root.exists()) {
					root.mkdirs();
				}
				File gpxfile = new File(root, key + ".txt");

				FileWriter writer = new FileWriter(gpxfile, false);
				writer.append(data);
				writer.flush();
				writer.close();
			} catch (IOException e) {
			} catch (Exception e) {
			}
		} else {
			
			try {
				SharedPreferences.Editor editor = appContext.getSharedPreferences(PREF_CATCHES, Context.MODE_PRIVATE).edit();
				editor.putString(PREF_CATCHES + "_" + key, data);
				// The value is committed before the time is added. The second commit on the same
				// editor writes the timestamp, and each commit failure is logged on its own.
				boolean result = editor.commit();
				if (!result) {
					LogUtil.LogE(TAG, "WARNING:ERROR WHILE saveCatchToSD:" + key);
				}
				
				Date today = new Date();
				// The stored time is in epoch milliseconds and is read back by getCatchFileAge.
				editor.putLong(PREF_CATCHES + "_" + key + "_TIME", today.getTime());
				boolean result2 = editor.commit();
				if(!result2){
					LogUtil.LogE(TAG, "WARNING:ERROR WHILE saveCatchToSD(Time):" + key);
				}
			} catch (Exception e) {
				LogUtil.LogE(TAG, "WARNING:ERROR WHILE saveCatchToSD:" + key + ":exception:" + e.getMessage());
			}
		}
	}

	public static String readCatchFromSD(String key, Context appContext) {
		String returnStr = "";
		if ("PREF".equals("SD")) {
			try {
				File file = new File(ANDROID_PATH(appContext) + "/Catches/" + key + ".txt");
				StringBuilder text = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
				} catch (IOException e) {
				} catch (Exception e) {
				}
				returnStr = text.toString();
			} catch (Exception e) {
				returnStr = "";
			}
		} else {
			
			try {
				SharedPreferences savedSession = appContext.getSharedPreferences(PREF_CATCHES, Context.MODE_PRIVATE);
				// A key that was never saved, or was cleared, yields the empty string.
				returnStr = savedSession.getString(PREF_CATCHES + "_" + key, "");
				
			} catch (Exception e) {
				LogUtil.LogE(TAG, "WARNING:ERROR WHILE readCatchFromSD:" + key + ":exception:" + e.getMessage());
			}
		}
		return returnStr;
	}

	public static long getCatchFileAge(String key, Context appContext) {
		long returnValue = 0;
		if ("PREF".equals("SD")) {
			try {
				File file = new File(ANDROID_PATH(appContext) + "/Catches/" + key + ".txt");
				Date lastModDate = new Date(file.lastModified());

				Date today = new Date();
				long diffInMs = today.getTime() - lastModDate.getTime();
				returnValue = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
			} catch (Exception e) {
			}
		} else {
			
			try {
				SharedPreferences savedSession = appContext.getSharedPreferences(PREF_CATCHES, Context.MODE_PRIVATE);
				long defaultTime = 0;
				long savedTime = savedSession.getLong(PREF_CATCHES + "_" + key + "_TIME", defaultTime);
				// A zero or absent time means never saved or cleared, and the age stays 0.
				// Otherwise the difference is cut to whole seconds, so a save 90,500 ms ago gives
				// 90.
				if(savedTime > 0){
					Date lastModDate = new Date(savedTime);
					Date today = new Date();
					long diffInMs = today.getTime() - lastModDate.getTime();
					returnValue = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
				}
				
			} catch (Exception e) {
				LogUtil.LogE(TAG, "WARNING:ERROR WHILE getCatchFileAge:" + key + ":exception:" + e.getMessage());
			}
		}
		return returnValue;
	}

	public static void clearCatchFile(Context appContext) {
		if ("PREF".equals("SD")) {
			try {
				File root = new File(ANDROID_PATH(appContext) + "/Catches");
				if (root != null) {
					File[] filenames = root.listFiles();
					for (File tmpf : filenames) {
						tmpf.delete();
					}
				}
			} catch (Exception e) {
			}
		} else {
			try {
				SharedPreferences savedSession = appContext.getSharedPreferences(PREF_CATCHES, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = savedSession.edit();
				// Removes every key in the PrefCatches file, including all timestamps, not just
				// one catch.
				editor.clear();
				editor.commit();
			} catch (Exception e) {
				LogUtil.LogE(TAG, "WARNING:ERROR WHILE clearCatchFile:exception:" + e.getMessage());
			}
		}
	}

	public static void clearPostAsyncFile(Context appContext) {
				try {
					// Each folder is handled in its own try. A missing folder, where listFiles
					// gives null and the loop throws, is logged, and the next folder is still
					// processed.
					File rootQueue = new File(ANDROID_PATH(appContext) + "/PostAsync/Queue");
					if (rootQueue != null) {
						File[] filenames = rootQueue.listFiles();
						for (File tmpf : filenames) {
							try {
								tmpf.delete();
							}catch (Exception e) {
								LogUtil.LogI(TAG, "(Exception|clearCatchFile|deleteFile|Queue):" + e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					LogUtil.LogI(TAG, "(Exception|clearCatchFile|Queue):" + e.getMessage());
				}


				try {
					File rootFail = new File(ANDROID_PATH(appContext) + "/PostAsync/Fail");
					if (rootFail != null) {
						File[] filenames = rootFail.listFiles();
						for (File tmpf : filenames) {
							try {
								tmpf.delete();
							}catch (Exception e) {
								LogUtil.LogI(TAG, "(Exception|clearCatchFile|deleteFile|Fail):" + e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					LogUtil.LogI(TAG, "(Exception|clearCatchFile|Fail):" + e.getMessage());
				}

				try {
					File rootSuccess = new File(ANDROID_PATH(appContext) + "/PostAsync/Success");
					if (rootSuccess != null) {
						File[] filenames = rootSuccess.listFiles();
						for (File tmpf : filenames) {
							try {
								tmpf.delete();
							}catch (Exception e) {
								LogUtil.LogI(TAG, "(Exception|clearCatchFile|deleteFile|Success):" + e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					LogUtil.LogI(TAG, "(Exception|clearCatchFile|Success):" + e.getMessage());
				}

				try {
					// Runs after the three subfolders are emptied because File.delete only removes
					// empty directories. This pass then deletes those subfolders and any files
					// directly under PostAsync.
					File root = new File(ANDROID_PATH(appContext) + "/PostAsync");
					if (root != null) {
						File[] filenames = root.listFiles();
						for (File tmpf : filenames) {
							try {
								tmpf.delete();
							} catch (Exception e) {
								LogUtil.LogI(TAG, "(Exception|clearCatchFile|deleteFile|root):" + e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					LogUtil.LogI(TAG, "(Exception|clearCatchFile|root):" + e.getMessage());
				}

	}

	/**
	 * Carries the PNG bytes of a PostData bitmap in the stream. The fixed serialVersionUID keeps
	 * files written earlier readable after this class is recompiled.
	 */
	protected static class BitmapDataObject implements Serializable {
		private static final long serialVersionUID = 111696345129311948L;
		public byte[] imageByteArray;
	}
}
