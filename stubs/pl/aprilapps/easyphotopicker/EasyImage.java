// Stand-in for the EasyImage photo picker library (pl.aprilapps.easyphotopicker, static 1.x API), which no registry serves: opens the gallery or the camera with platform intents and hands the picked image to the callbacks as a local File.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    private static final int RC_GALLERY = 0x3471;
    private static final int RC_CAMERA = 0x3472;

    private static final String KEY_TYPE = "easyimage_type";
    private static final String KEY_CAMERA_FILE = "easyimage_camera_file";

    public enum ImageSource {
        GALLERY, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);
    }

    public static void openGallery(Activity activity, int type) {
        prefs(activity).edit().putInt(KEY_TYPE, type).commit();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, RC_GALLERY);
    }

    /**
     * The camera writes into the cache dir through the app's FileProvider (authority
     * "<package>.fileprovider"): a file:// output is refused from API 24 on.
     */
    public static void openCamera(Activity activity, int type) {
        File file = new File(imageDir(activity), "camera_" + System.currentTimeMillis() + ".jpg");
        prefs(activity).edit().putInt(KEY_TYPE, type).putString(KEY_CAMERA_FILE, file.getAbsolutePath()).commit();
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, RC_CAMERA);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != RC_GALLERY && requestCode != RC_CAMERA) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        String cameraPath = prefs.getString(KEY_CAMERA_FILE, null);
        prefs.edit().remove(KEY_TYPE).remove(KEY_CAMERA_FILE).commit();

        if (requestCode == RC_GALLERY) {
            // A cancelled gallery pick returns without calling any callback in this stub, unlike
            // the EasyImage library, whose callbacks have an onCanceled(source, type) method that
            // it calls on cancel.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            try {
                if (data == null || data.getData() == null) {
                    throw new FileNotFoundException("no image picked");
                }
                File file = new File(imageDir(activity), "picked_" + System.currentTimeMillis() + ".jpg");
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                if (in == null) {
                    throw new FileNotFoundException(data.getData().toString());
                }
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                callbacks.onImagePicked(file, ImageSource.GALLERY, type);
            } catch (Exception e) {
                callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
            }
        } else {
            File file = cameraPath != null ? new File(cameraPath) : null;
            // On a cancelled capture this stub deletes the camera file itself and calls no
            // callback, unlike the EasyImage library, which calls onCanceled and leaves removing
            // the taken photo to the caller.
            if (resultCode != Activity.RESULT_OK) {
                if (file != null) {
                    file.delete();
                }
                return;
            }
            if (file == null || !file.isFile() || file.length() == 0) {
                callbacks.onImagePickerError(new FileNotFoundException(String.valueOf(cameraPath)), ImageSource.CAMERA, type);
                return;
            }
            callbacks.onImagePicked(file, ImageSource.CAMERA, type);
        }
    }

    private static File imageDir(Activity activity) {
        File dir = new File(activity.getCacheDir(), "EasyImage");
        dir.mkdirs();
        return dir;
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }
}
