/*
 * Shows and edits the signed-in user's profile: it loads the form from a cached copy and from the
 * profile web API, and posts the edits back. onCreate builds the layout and starts the picture and
 * data loads, then restores any pending photo state into gObjCameraData. Gallery, camera and
 * permission results all feed a decoded bitmap into that object and into the profile image view.
 * The login mode read from UserLogin decides which fields are editable, which URLs are used and
 * which fields are uploaded. After a save, a second profile fetch stores the name, gender and
 * address locally and then closes the screen.
 */
package com.pelleren.samsung.af.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.BBEnum;
import com.pelleren.samsung.af.CameraData;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.newconcepts.utils.ConnectionDetector;
import com.pelleren.samsung.af.util.BBUtil;
import com.pelleren.samsung.af.util.DialogUtil;
import com.pelleren.samsung.af.util.JsonUtil;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LocalFileHelper;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.ResumeUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.pelleren.samsung.af.util.image.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Profile screen activity. View references are filled by initialLayout, and the pending photo
 * lives in gObjCameraData, which outlives recreation through the saved-instance bundle.
 */
public class ProfileSettingActivity extends FragmentActivity {

    /**
     * Log tag used by every LogUtil call in this class.
     */
    private final String LOGCAT = "profile.setting";

    /**
     * Request code for the legacy gallery chooser, started only below Ice Cream Sandwich;
     * onActivityResult reads the picked content URI under this code.
     */
    private static final int RC_BrowseImage = 10;
    /**
     * Request code for the legacy camera intent, which writes the capture to the file prepared by
     * getOutputMediaFile.
     */
    private static final int RC_TakePhoto = 20;
    /**
     * Passed to EasyImage as the pick type; onImagePicked accepts a result only when its type is
     * this value or RC_TakePhoto_EasyImage.
     */
    private static final int RC_BrowseImage_EasyImage = 11;
    /**
     * EasyImage pick type for camera captures, checked in onImagePicked alongside the gallery
     * type.
     */
    private static final int RC_TakePhoto_EasyImage = 21;

    /**
     * Profile picture view. It is set from the cached URL, then from the remote URL, then from any
     * bitmap the user picks, and it is reset to a placeholder on delete.
     */
    private ImageView gImgProfile;
    private EditText gTvFirstName;
    private EditText gTvLastName;
    /**
     * Gender field. Only the strings "Female" or "Male" are written into it, and doGoToUpdate
     * reads it back case-insensitively.
     */
    private EditText gTvSex;
    /**
     * Birthday text in dd/MM/yyyy form. The date picker and the profile JSON both write it, and
     * doGoToUpdate parses it back with the same pattern.
     */
    private EditText gTvBirthday;
    private EditText gTvMobile;
    private EditText gTvEmail;
    private EditText gTvAddress;
    /**
     * Notification switch, initialised from the stored setting; a save compares the two and acts
     * only when they differ.
     */
    private ToggleButton gToggleNotificationButton;
    /**
     * Row that opens the language selection dialog when tapped.
     */
    private LinearLayout LayoutSelectLanguage;
    private ImageView gImgDisplayLanguage;
    /**
     * Language label. On save, its current text, not the stored locale, decides which locale code
     * is sent.
     */
    private TextView gTvDisplayLanguage;
    /**
     * Icon showing which login mode the profile belongs to, set in ProcessJsonProfileAndGenUI.
     */
    private ImageView gImgLogoProfileSettingWith;
    /**
     * Caption next to the login-mode icon. In device mode it shows the phone number; in Facebook
     * mode it shows a fixed label.
     */
    private TextView gTvLogoProfileSettingWith;

    /**
     * Context-menu item ids; onCreateContextMenu also passes them as the display order, so the
     * items appear Browse, Take, Delete.
     */
    private final int MENU_BrowseImage = 0;
    private final int MENU_TakePhoto = 1;
    private final int MENU_DeletePhoto = 2;

    /**
     * Id for showDialog and onCreateDialog. It shares the value 10 with RC_BrowseImage, but dialog
     * ids and activity request codes are separate namespaces.
     */
    private static final int DIALOG_ID_DATE = 10;

    /**
     * Set to true before the date dialog opens; onDateSet writes the birthday only while it is
     * true.
     */
    private boolean gIsSelectStartDateTime = true;

    /**
     * URI of the file prepared for a legacy camera capture; null when the folder could not be
     * created.
     */
    private Uri fileUri;
    /**
     * The only type for which getOutputMediaFile builds a file; any other type yields null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Static, so it is shared by every instance. getOutputMediaFile writes it and
     * requestOpenCamera copies it into gObjCameraData.
     */
    private static File mediaFile;
    /**
     * Absolute path string of the latest prepared capture file, set alongside mediaFile.
     */
    private static String path;
    /**
     * Pending photo state: the picked URI, file path, decoded bitmap and camera-or-gallery flag.
     * It is saved in the bundle so a recreated activity can decode the file at gPath again.
     */
    private CameraData gObjCameraData;

    /**
     * Spinner shown while a load or save runs. Each response handler and each early exit in
     * doGoToUpdate hides it again.
     */
    private ProgressBar gPbLoadingProfile;

    /**
     * Font loaded once in onCreate, before initialLayout applies it to the labels.
     */
    private Typeface gFont;

    private String gLangOld = "";

    /**
     * Request code for the combined camera and read-storage permission request, matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 100;
    /**
     * Request code for the read-storage permission needed by the gallery.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_READ_STORAGE = 200;

    /**
     * Main-thread handler, created in onCreate. showToast and every HTTP callback post through it,
     * so none of them may run before onCreate.
     */
    private Handler gHandler;

    /**
     * The order of steps matters. The locale is applied before setContentView so that strings
     * resolve in the chosen language. gFont and gHandler exist before initialLayout and the loads
     * that use them. initialLayout runs first because the loads write into the views it binds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (savedInstanceState != null) {
            LogUtil.LogI(LOGCAT, "public void onCreate(Bundle savedInstanceState != null) {");
        } else {
            LogUtil.LogI(LOGCAT, "public void onCreate(Bundle savedInstanceState == null) {");
        }


        // Locale as stored at creation time, read before LanguageSetting applies it.
        gLangOld = UserLogin.GetLocale(getApplicationContext());

        // Set language
        LanguageSetting.SetLanguage(getApplicationContext());
        // Inflates the layout after the language is set, so resource strings load in that
        // language.
        setContentView(R.layout.profile_setting);

        gHandler = new Handler();
        gFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

        initialLayout();
        // The picture and data requests start before gObjCameraData exists. restoreInstanceState
        // may then replace the image with the saved bitmap.
        getProfilePicture();
        getProfileData();

        // A fresh start gets an empty CameraData; a recreated activity takes back the one saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            gObjCameraData = new CameraData();
        } else {
            restoreInstanceState(savedInstanceState);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // keep the soft keyboard hidden on start

        final TextView tvHeaderCaption = (TextView) findViewById(R.id.tvHeaderCaption);
        // Runs one second later on the header's message queue. In device login mode, an empty
        // stored first name, last name or gender shows a dialog asking the user to complete the
        // profile.
        tvHeaderCaption.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE) &&
                        (
                                UserLogin.GetFirstName(getApplicationContext()).equals("") ||
                                        UserLogin.GetLastName(getApplicationContext()).equals("") ||
                                        UserLogin.GetGender(getApplicationContext()).equals("")
                        )
                        ) {
                    DialogUtil.showDialogMessage(ProfileSettingActivity.this, getString(R.string.profile_setting_label_validate_data_device));
                }
            }
        }, 1000);


    }

    /**
     * Only the first grant is checked. For the camera request, which asks for camera and
     * read-storage together, the camera result alone decides whether the camera opens. An empty
     * result array means the request was cancelled and falls to the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted: continues the capture flow that onContextItemSelected
                    // started.
                    requestOpenCamera();


                } else {
                    Toast.makeText(this, "PERMISSION CAMERA And READ_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
                }
                // Returns so that handled codes do not reach the superclass.
                return;
            }
            case REQUEST_CODE_ASK_PERMISSIONS_READ_STORAGE: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    // Storage permission granted: continues to the gallery.
                    requestBrowsePhoto();


                } else {
                    Toast.makeText(this, "PERMISSION READ_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                // Codes not owned here, for example from fragments, go to the FragmentActivity
                // handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The two legacy request codes are handled directly. The same result is then always handed to
     * EasyImage, which reacts only to its own requests. The legacy branches apply only below Ice
     * Cream Sandwich, because only there were the requests started with the RC codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((resultCode == RESULT_OK) && (requestCode == RC_BrowseImage)) {
            // The content URI is kept in gObjCameraData so that it is saved with the rest of the
            // photo state.
            gObjCameraData.gPhotoUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getContentResolver().query(gObjCameraData.gPhotoUri, filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            // Looks up the column holding the file's path on disk, so the image can be decoded
            // from a path rather than a stream.
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();

            // Utils.showImage gives null when the file cannot be decoded. The previous bitmap is
            // then kept and the user is asked to pick another picture.
            Bitmap bmp = Utils.showImage(filePath);
            if (bmp == null) {
                showToast("You can not select this picture, try to select another picture.");
            } else {
                gObjCameraData.gBitmapImage = bmp;
                gImgProfile.setImageBitmap(gObjCameraData.gBitmapImage);
            }
        } else if (resultCode == RESULT_OK && (requestCode == RC_TakePhoto)) {

            // The camera wrote to gPath, which requestOpenCamera set before launching the intent.
            Bitmap bmp = Utils.showImage(gObjCameraData.gPath);
            if (bmp != null) {
                gObjCameraData.gBitmapImage = bmp;
                gImgProfile.setImageBitmap(gObjCameraData.gBitmapImage);
            } else {
                // A failed decode clears the bitmap, so the next save sends no photo.
                gObjCameraData.gBitmapImage = null;
            }

        }

        // EasyImage picks on newer platforms arrive here, because openCamera and openGallery start
        // activities whose results come back through this method.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            // Errors are ignored, so the image view keeps whatever it showed before.
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                //Handle the image
                if (type == RC_TakePhoto_EasyImage || type == RC_BrowseImage_EasyImage) {
                    // Kept so restoreInstanceState can decode the picked file again.
                    gObjCameraData.gPath = imageFile.getAbsolutePath();
                    // Decodes the picked file. The result replaces the shown picture, or clears
                    // the bitmap if decoding fails.
                    Bitmap bmp = Utils.showImage(imageFile.getAbsolutePath());
                    if (bmp != null) {
                        gObjCameraData.gBitmapImage = bmp;
                        gImgProfile.setImageBitmap(gObjCameraData.gBitmapImage);
                    } else {
                        gObjCameraData.gBitmapImage = null;
                    }
                }

            }
        });

    }

    /**
     * The date picker opens at today's date. Date.getYear counts from 1900, so 1900 is added back.
     * getMonth is already zero-based, as DatePickerDialog expects.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Date date = new Date();
        switch (id) {
            case DIALOG_ID_DATE:
                // set date picker as current date

                dialog = new DatePickerDialog(this, mDateSetListener, date.getYear() + 1900,
                        date.getMonth(), date.getDate());
                break;
            default:
                // Unknown ids return null, so no dialog is shown for them.
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Writes the chosen date into the birthday field.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (gIsSelectStartDateTime) {
                // The picker's month is zero-based, so 1 is added. For example, day 5 with month
                // index 2 becomes "05" and "03"; the year is padded to four digits.
                gTvBirthday.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear + 1) + "/" + String.format("%04d", year));
            }

        }
    };

    /**
     * Handles the photo context menu. It returns true for every item, so the selection is always
     * consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case MENU_BrowseImage:
            {
                try {
                    // From Marshmallow on, permissions are granted at run time. If the permission
                    // is missing, onRequestPermissionsResult resumes the flow once the user
                    // answers.
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                        int hasPermissionReadStorage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (hasPermissionReadStorage != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS_READ_STORAGE);
                        }else{
                            requestBrowsePhoto();
                        }
                    }
                    else{
                        requestBrowsePhoto();
                    }

                } catch (Exception e) {
                    // Any exception while starting the picker is reduced to this toast.
                    showToast("Can not browse photo!");
                }
            }
            break;
            case MENU_TakePhoto:
            {
                try {
                    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){


                        // The camera flow needs both camera and read-storage access; either one
                        // missing triggers a request for both.
                        int hasPermissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
                        int hasPermissionReadStorage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

                        if (hasPermissionCamera != PackageManager.PERMISSION_GRANTED ||
                                hasPermissionReadStorage != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
                        }else{
                            requestOpenCamera();
                        }
                    }
                    else{
                        requestOpenCamera();
                    }

                } catch (Exception e) {
                    // Any failure while starting the camera flow ends in this toast.
                    showToast("Can not open camera!");
                }
            }
            break;
            case MENU_DeletePhoto:
            {
                // Recycles the bitmap to free its memory, then clears the URI, bitmap and path. A
                // later save then uploads no photo, and a restore has no file to decode.
                if (gObjCameraData != null) {
                    if (gObjCameraData.gBitmapImage != null) {
                        gObjCameraData.gBitmapImage.recycle();
                        gObjCameraData.gBitmapImage = null;
                    }
                    if (gObjCameraData.gPhotoUri != null) {
                        gObjCameraData.gPhotoUri = null;
                    }
                    gObjCameraData.gPath = null;

                    if (gImgProfile != null) {
                        gImgProfile.setImageDrawable(null);
                        // Replaces the picture with the bundled placeholder drawable.
                        gImgProfile.setImageResource(R.drawable.pixel100);
                    }

                }
            }
            break;
        }
        return true;
    }

    /**
     * Marks the photo as a camera capture. On Ice Cream Sandwich and up it delegates to EasyImage.
     * Older versions create a timestamped file and pass it as EXTRA_OUTPUT, so the camera writes
     * there and onActivityResult decodes gPath.
     */
    private void requestOpenCamera() {
        gObjCameraData.gIsModeTakePhoto = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            EasyImage.openCamera(ProfileSettingActivity.this,RC_TakePhoto_EasyImage);
        }else{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Also sets the static mediaFile and path as a side effect, which the branch below
            // copies.
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            // A null URI means the Pictures folder could not be created or used, hence the
            // memory-card hint.
            if (fileUri == null || fileUri.equals("")) {
                showToast("Please check your memory card.");
            } else {
                // Copies the prepared file details into gObjCameraData so that they survive
                // recreation while the camera app is in front.
                gObjCameraData.gPhotoUri = fileUri;
                gObjCameraData.gMediaFile = mediaFile;
                gObjCameraData.gPath = path;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));

                startActivityForResult(intent, RC_TakePhoto);
            }
        }
    }

    /**
     * Marks the photo as a gallery pick and opens EasyImage's gallery, or a plain image chooser on
     * older versions.
     */
    private void requestBrowsePhoto() {
        gObjCameraData.gIsModeTakePhoto = false;
        // open (intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            EasyImage.openGallery(ProfileSettingActivity.this, RC_BrowseImage_EasyImage);
        }else{
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), RC_BrowseImage);
        }
    }

    /**
     * Wraps getOutputMediaFile's result as a file URI, passing null through unchanged.
     */
    private Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        if (file != null) {
            return Uri.fromFile(file);
        } else {
            return null;
        }
    }

    /**
     * Builds a file path in a folder under the public Pictures directory, named by an AppSetting
     * constant, and creates the folder when it is missing. Returns null if mkdirs fails or the
     * type is not MEDIA_TYPE_IMAGE. It also sets the static path and mediaFile.
     */
    private File getOutputMediaFile(int type) {
        File file = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), AppSetting.PATH_ROOT_BUZZEBEES);


        if (!mediaStorageDir.exists()) {
            LogUtil.LogI(LOGCAT, "begin check mediaStorageDir.mkdirs()");
            if (!mediaStorageDir.mkdirs()) {
                LogUtil.LogI(LOGCAT, "failed to create directory");
                return file;
            }
        }


        // The timestamp has second resolution and makes names of the form
        // BB_IMG_yyyyMMdd_HHmmss.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        if (type == MEDIA_TYPE_IMAGE) {

            // Stores the same path string that mediaFile wraps below, so gPath and gMediaFile
            // agree.
            path = mediaStorageDir.getPath() + File.separator + "BB_IMG_" + timeStamp + ".jpg";
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "BB_IMG_" + timeStamp + ".jpg");
            file = mediaFile;
        }
        return file;
    }

    /**
     * The menu is rebuilt on every open. Delete is offered only while a bitmap is held, which is
     * exactly when there is a picked photo to discard.
     */
    @Override
    public void onCreateContextMenu(ContextMenu cm, View v, ContextMenuInfo cminf) {
        cm.clear();
        cm.setHeaderTitle("Post photo on profile");
        cm.add(0, MENU_BrowseImage, MENU_BrowseImage, "Choose From Gallery");
        cm.add(0, MENU_TakePhoto, MENU_TakePhoto, "Take Photo");

        if (gObjCameraData != null && gObjCameraData.gBitmapImage != null) {
            cm.add(0, MENU_DeletePhoto, MENU_DeletePhoto, "Delete Photo");
        } else {
            cm.removeItem(MENU_DeletePhoto);
        }
    }

    /**
     * Stores gObjCameraData plus a marker key; restoreInstanceState checks for that key before
     * reading the object.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogUtil.LogI(LOGCAT, "public void onSaveInstanceState(Bundle savedInstanceState) {");
        // restoreInstanceState does nothing unless this marker is present.
        savedInstanceState.putBoolean("onSaveInstanceState", true);
        savedInstanceState.putSerializable("gObjCameraData", gObjCameraData);

    }

    /**
     * Only logs. Restoring is done in onCreate through restoreInstanceState, after the views are
     * bound.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.LogI(LOGCAT, "public void onRestoreInstanceState(Bundle savedInstanceState) {");

    }

    /**
     * Runs from onCreate after initialLayout, so gImgProfile already exists. It adopts the saved
     * CameraData and decodes gPath again into a fresh bitmap. A new CameraData is created only
     * when both the saved object and the field are null.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {

        LogUtil.LogI(LOGCAT, "private void restoreInstanceState(Bundle savedInstanceState) {");
        if (savedInstanceState.containsKey("onSaveInstanceState")) {

            CameraData retain = (CameraData) savedInstanceState.getSerializable("gObjCameraData");
            if (retain == null && gObjCameraData == null) {
                gObjCameraData = new CameraData();
            } else {
                gObjCameraData = retain;
                // A null result leaves the image view as the network load set it.
                Bitmap bitmap = BitmapFactory.decodeFile(gObjCameraData.gPath);
                if (bitmap != null) {
                    gImgProfile.setImageBitmap(bitmap);
                    gObjCameraData.gBitmapImage = bitmap;
                }
            }

        }

    }

    /**
     * Shows the cached picture URL first for a quick display. It then builds a fresh URL by login
     * mode, loads it into the same view and stores it as the new cached URL. Any exception is
     * swallowed, so a failure leaves whichever image had loaded.
     */
    private void getProfilePicture() {
        try {

            String profile_source = "";
            // Add Picture Profile Catch
            String catch_profile_source = LocalFileHelper.readCatchFromSD("profile_source", getApplicationContext());
            if (!catch_profile_source.equals("")) {
                // Logs only the part before '?', which keeps the query string, and with it the
                // token, out of the log.
                LogUtil.LogI(LOGCAT, "catch_profile_source " + catch_profile_source.split("\\?")[0]);
                Glide.with(getApplicationContext())
                        .load(catch_profile_source)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(gImgProfile);
            }
            if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_FACEBOOK)) {
                Date date = new Date();
                // A date-based string is appended as a path segment, so the URL, and with it
                // Glide's cache key, changes when the date parts change.
                String strDate = date.getDay() + "-" + date.getMonth() + "-" + date.getYear();
                profile_source = "https://graph.facebook.com/" + UserLogin.GetFacebookUID(getApplicationContext()) + "/picture/" + strDate;
            } else if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)) {
                Calendar c = Calendar.getInstance();
                Date dateNow = c.getTime();
                // Appends the current time in seconds, so each load uses a new URL and does not
                // reuse Glide's cached copy of the remote picture.
                profile_source = AppSetting.API_URL_BUZZEBEES + "api/profile/me/picture?time=" + String.valueOf(dateNow.getTime() / 1000) + "&type=large&token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
            }
            // Logs the picture URL without its query string.
            LogUtil.LogI(LOGCAT, "profile_source " + profile_source.split("\\?")[0]);
            Glide.with(getApplicationContext())
                    .load(profile_source)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(gImgProfile);

            // Save Catch to SD Card
            LocalFileHelper.saveCatchToSD("profile_source", profile_source, getApplicationContext());
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the spinner and, in Facebook mode, renders the cached JSON kept under profiles_<uid>
     * at once. It then requests fresh data, which GetProfileDataListener renders and caches under
     * the same key. In device mode uid stays empty and no cached copy is read here.
     */
    private void getProfileData() {

        gPbLoadingProfile.setVisibility(View.VISIBLE);
        LogUtil.LogI(LOGCAT, "(getProfileData):gPbLoadingProfile.setVisibility(View.VISIBLE);");

        String catch_profiles = "";
        String url = "";
        String uid = "";
        if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_FACEBOOK)) {
            uid = UserLogin.GetFacebookUID(getApplicationContext());
            catch_profiles = LocalFileHelper.readCatchFromSD("profiles_" + uid, getApplicationContext());
            url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/user?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
        } else if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)) {
            url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/user?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
        }

        // Catch
        if (!catch_profiles.equals("")) {
            LogUtil.LogI(LOGCAT, "catch_profiles " + catch_profiles);
            ProcessJsonProfileAndGenUI(catch_profiles);
        }
        // The token sits in the query string, so only the part before '?' is logged.
        LogUtil.LogI(LOGCAT, "url " + url.split("\\?")[0]);
        AsyncHttpClient client = new AsyncHttpClient();
        // The uid travels with the listener so the response is cached under the matching key.
        client.get(getApplicationContext(), url, new GetProfileDataListener(uid));
    }

    /**
     * Fills the form from a profile JSON string and serves both cached and fresh responses. Any
     * parse or view error ends in a single toast; fields set before the error keep their values.
     */
    private void ProcessJsonProfileAndGenUI(String response_text) {
        try {
            JSONObject jsonRoot = new JSONObject(response_text);

            gTvFirstName.setText(JsonUtil.getString(jsonRoot, "FirstName"));
            gTvLastName.setText(JsonUtil.getString(jsonRoot, "LastName"));
            String strGender = JsonUtil.getString(jsonRoot, "Gender");
            // An exact "F" or "female" in any case becomes "Female", and the same holds for "M"
            // and "male". Any other value leaves the field as it was.
            if (!strGender.equals("")) {
                if ((strGender.trim().equals("F") || strGender.trim().toLowerCase().equals("female"))) {
                    gTvSex.setText("Female");
                } else if ((strGender.trim().equals("M") || strGender.trim().toLowerCase().equals("male"))) {
                    gTvSex.setText("Male");
                }
            }

            String birth_date = JsonUtil.getString(jsonRoot, "BirthDate");
            LogUtil.LogI(LOGCAT, "birth_date " + birth_date);
            if (!birth_date.equals("")) {

                // BirthDate holds seconds since the epoch, and Date wants milliseconds. For
                // example, 86400 becomes 86400000 ms, one day after the epoch, formatted in the
                // device time zone.
                Long date = Long.valueOf(birth_date) * 1000;
                Date dateObj = new Date(date);
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

                String text = df.format(dateObj);
                gTvBirthday.setText(text);
            }

            // Fallback shown when the telephony lookup throws.
            String phoneNumber = "+00000000000";
            try {
                TelephonyManager phoneManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                // Uses the line number when the device reports one, and the subscriber id when
                // that number is empty.
                phoneNumber = phoneManager.getLine1Number();
                if (phoneNumber.equals("")) {
                    phoneNumber = phoneManager.getSubscriberId();
                }
            } catch(Exception e) {
            }

            // A contact number from the server takes priority; the device number is used only when
            // the server has none.
            String contact_Number = JsonUtil.getString(jsonRoot, "Contact_Number");
            if (contact_Number == null || contact_Number.equals("")) {
                gTvMobile.setText(phoneNumber);
            } else {
                gTvMobile.setText(contact_Number);
            }

            gTvEmail.setText(JsonUtil.getString(jsonRoot, "Email"));
            gTvAddress.setText(JsonUtil.getString(jsonRoot, "Address"));
            // Stores the address locally as well, where other code can read it.
            UserLogin.SetAddress(getApplicationContext(), JsonUtil.getString(jsonRoot, "Address"));

            // "1036" selects the French label and flag; any other value, including an empty one,
            // shows English.
            if (JsonUtil.getString(jsonRoot, "Locale").equals("1036")) {
                // FR
                gTvDisplayLanguage.setText(getString(R.string.profile_setting_select_language_fr));
                gImgDisplayLanguage.setImageResource(R.drawable.icon_flag_france_2x);
            } else {
                // EN
                gTvDisplayLanguage.setText(getString(R.string.profile_setting_select_language_en));
                gImgDisplayLanguage.setImageResource(R.drawable.icon_flag_uk_2x);
            }

            // Shows which login mode the profile belongs to. Device mode shows the phone number
            // found above.
            if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_FACEBOOK)) {
                // facebook
                gImgLogoProfileSettingWith.setImageResource(R.drawable.icon_fb_profile);
                gTvLogoProfileSettingWith.setText(getString(R.string.profile_setting_label_login_with));
                gTvLogoProfileSettingWith.setTextColor(getResources().getColor(R.color.blue_ais));
            } else if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)) {
                // samsung member
                gImgLogoProfileSettingWith.setImageResource(R.drawable.logo_samsung);
                gTvLogoProfileSettingWith.setText(phoneNumber);
                gTvLogoProfileSettingWith.setTextColor(getResources().getColor(R.color.green_ais));
            }

        } catch (Exception e) {
            showToast("Error while load profile data.");
        }
    }

    /**
     * Looks up the views, applies gFont and sets what is editable for each login mode. It must run
     * after setContentView, and again after any later setContentView, as the locale-change path
     * does. A failure in the font block is swallowed and skips only the remaining font calls, not
     * the view binding below.
     */
    private void initialLayout() {
        TextView tvPersonal = (TextView) findViewById(R.id.tvPersonal);
        TextView tvFirstname = (TextView) findViewById(R.id.tvFirstname);
        TextView tvFirstname0 = (TextView) findViewById(R.id.tvFirstname0);

        TextView tvLastname = (TextView) findViewById(R.id.tvLastname);
        TextView tvLastname0 = (TextView) findViewById(R.id.tvLastname0);

        TextView tvSex = (TextView) findViewById(R.id.tvSex);
        TextView tvSex0 = (TextView) findViewById(R.id.tvSex0);

        TextView tvBirthday = (TextView) findViewById(R.id.tvBirthday);
        TextView tvBirthday0 = (TextView) findViewById(R.id.tvBirthday0);

        TextView tvContact = (TextView) findViewById(R.id.tvContact);
        TextView tvMobile = (TextView) findViewById(R.id.tvMobile);
        TextView tvMobile0 = (TextView) findViewById(R.id.tvMobile0);

        TextView tvEmail = (TextView) findViewById(R.id.tvEmail);
        TextView tvEmail0 = (TextView) findViewById(R.id.tvEmail0);

        TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
        TextView tvAddress0 = (TextView) findViewById(R.id.tvAddress0);

        TextView tvNotification0 = (TextView) findViewById(R.id.tvNotification0);
        TextView tvLanguage0 = (TextView) findViewById(R.id.tvLanguage0);

        TextView tvDisplayLanguage = (TextView) findViewById(R.id.tvDisplayLanguage);
        TextView tvLogoProfileSettingWith = (TextView) findViewById(R.id.tvLogoProfileSettingWith);

        Button btUpdate = (Button) findViewById(R.id.btUpdate);


        try {
            tvPersonal.setTypeface(gFont);
            tvFirstname.setTypeface(gFont);
            tvFirstname0.setTypeface(gFont);
            tvLastname.setTypeface(gFont);
            tvLastname0.setTypeface(gFont);
            tvSex.setTypeface(gFont);
            tvSex0.setTypeface(gFont);
            tvBirthday.setTypeface(gFont);
            tvBirthday0.setTypeface(gFont);
            tvContact.setTypeface(gFont);
            tvMobile.setTypeface(gFont);
            tvMobile0.setTypeface(gFont);
            tvEmail.setTypeface(gFont);
            tvEmail0.setTypeface(gFont);
            tvAddress.setTypeface(gFont);
            tvAddress0.setTypeface(gFont);

            tvNotification0.setTypeface(gFont);
            tvLanguage0.setTypeface(gFont);
            tvDisplayLanguage.setTypeface(gFont);
            tvLogoProfileSettingWith.setTypeface(gFont);

            btUpdate.setTypeface(gFont);

        } catch (Exception e) {
        }

        // The header is looked up separately and null-checked, so its font is set only where the
        // view exists.
        try {
            TextView tvHeaderCaption = (TextView) findViewById(R.id.tvHeaderCaption);

            if (tvHeaderCaption != null) {
                tvHeaderCaption.setTypeface(gFont);
            }
        } catch (Exception e) {
        }


        // Binds the fields that later methods read and write; every load and save depends on these
        // references.
        gPbLoadingProfile = (ProgressBar) findViewById(R.id.pbLoadingProfile);
        gImgProfile = (ImageView) findViewById(R.id.imgProfile);
        gTvFirstName = (EditText) findViewById(R.id.tvFirstname);
        gTvLastName = (EditText) findViewById(R.id.tvLastname);
        gTvSex = (EditText) findViewById(R.id.tvSex);
        gTvBirthday = (EditText) findViewById(R.id.tvBirthday);
        gTvMobile = (EditText) findViewById(R.id.tvMobile);
        gTvEmail = (EditText) findViewById(R.id.tvEmail);
        gTvAddress = (EditText) findViewById(R.id.tvAddress);
        gToggleNotificationButton = (ToggleButton) findViewById(R.id.toggleNotificationButton);
        LayoutSelectLanguage = (LinearLayout) findViewById(R.id.LayoutSelectLanguage);
        gTvDisplayLanguage = (TextView) findViewById(R.id.tvDisplayLanguage);
        gImgDisplayLanguage = (ImageView) findViewById(R.id.imgDisplayLanguage);
        gImgLogoProfileSettingWith = (ImageView) findViewById(R.id.imgLogoProfileSettingWith);
        gTvLogoProfileSettingWith = (TextView) findViewById(R.id.tvLogoProfileSettingWith);

        // Lock or required icons. Device mode shows the first three as required markers; Facebook
        // mode shows all six.
        ImageView gImgLockKey1 = (ImageView) findViewById(R.id.imgLockKey1);
        ImageView gImgLockKey2 = (ImageView) findViewById(R.id.imgLockKey2);
        ImageView gImgLockKey3 = (ImageView) findViewById(R.id.imgLockKey3);
        ImageView gImgLockKey4 = (ImageView) findViewById(R.id.imgLockKey4);
        ImageView gImgLockKey5 = (ImageView) findViewById(R.id.imgLockKey5);
        ImageView gImgLockKey6 = (ImageView) findViewById(R.id.imgLockKey6);

        // Gender choices. Their text is written straight into the field and later matched on save.
        final String[] itemsGender = {"Female", "Male"};

        final ArrayAdapter<String> adapterGender = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, itemsGender);

        // Device mode enables photo, gender and birthday pickers and editable fields. Facebook
        // mode disables the personal fields. In neither mode is the address field disabled here.
        if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)) {

            // Registers the view for a context menu on each click and opens it;
            // onCreateContextMenu fills in the items.
            gImgProfile.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    registerForContextMenu(v);
                    openContextMenu(v);
                }
            });

            gTvFirstName.setEnabled(true);
            gTvLastName.setEnabled(true);
            // The gender field opens a list dialog instead of taking typed text.
            gTvSex.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ProfileSettingActivity.this)
                            .setTitle("Gender")
                            .setAdapter(adapterGender, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the tapped row, so it indexes itemsGender directly.
                                    gTvSex.setText(itemsGender[which]);
                                    dialog.dismiss();
                                }

                            }).create().show();
                }
            });
            // The birthday field opens the date picker on touch rather than taking typed input.
            gTvBirthday.setOnTouchListener(SelectDateStart);
            gTvMobile.setEnabled(true);
            gTvEmail.setEnabled(true);
            gImgLockKey1.setVisibility(View.VISIBLE);
            gImgLockKey2.setVisibility(View.VISIBLE);
            gImgLockKey3.setVisibility(View.VISIBLE);
            gImgLockKey4.setVisibility(View.GONE);
            gImgLockKey5.setVisibility(View.GONE);
            gImgLockKey6.setVisibility(View.GONE);

            BBUtil.setImageResource(gImgLockKey1, R.drawable.icon_required, getApplicationContext());
            BBUtil.setImageResource(gImgLockKey2, R.drawable.icon_required, getApplicationContext());
            BBUtil.setImageResource(gImgLockKey3, R.drawable.icon_required, getApplicationContext());
        } else if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_FACEBOOK)) {
            gTvFirstName.setEnabled(false);
            gTvLastName.setEnabled(false);
            gTvSex.setEnabled(false);
            gTvBirthday.setEnabled(false);
            gTvMobile.setEnabled(false);
            gTvEmail.setEnabled(false);
            gImgLockKey1.setVisibility(View.VISIBLE);
            gImgLockKey2.setVisibility(View.VISIBLE);
            gImgLockKey3.setVisibility(View.VISIBLE);
            gImgLockKey4.setVisibility(View.VISIBLE);
            gImgLockKey5.setVisibility(View.VISIBLE);
            gImgLockKey6.setVisibility(View.VISIBLE);
        }

        // Mirrors the stored notification setting so that a save can detect a change.
        if (UserLogin.GetIsNotificationOn(getApplicationContext())) {
            gToggleNotificationButton.setChecked(true);
        } else {
            gToggleNotificationButton.setChecked(false);
        }


        // Language
        final String[] itemsLanguage = {getString(R.string.profile_setting_select_language_fr), getString(R.string.profile_setting_select_language_en)};
        // Adapter over the French and English labels, in that order.
        final ArrayAdapter<String> adapterLanguage = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, itemsLanguage);

        LayoutSelectLanguage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ProfileSettingActivity.this)
                        .setTitle(getString(R.string.profile_setting_select_language))
                        .setAdapter(adapterLanguage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Compares display strings. The chosen label decides the flag now
                                // and the locale code sent on save.
                                if (itemsLanguage[which].equals(getString(R.string.profile_setting_select_language_en))) {
                                    // English
                                    gTvDisplayLanguage.setText(getString(R.string.profile_setting_select_language_en));
                                    gImgDisplayLanguage.setImageResource(R.drawable.icon_flag_uk_2x);
                                } else {
                                    // French
                                    gTvDisplayLanguage.setText(getString(R.string.profile_setting_select_language_fr));
                                    gImgDisplayLanguage.setImageResource(R.drawable.icon_flag_france_2x);
                                }
                                dialog.dismiss();
                            }

                        }).create().show();
            }
        });
    }

    /**
     * Consumes every touch event, so the birthday field never takes keyboard input. showDialog
     * reuses the dialog that onCreateDialog built for the date id.
     */
    private OnTouchListener SelectDateStart = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gIsSelectStartDateTime = true;
            showDialog(DIALOG_ID_DATE);
            return true;
        }
    };

    /**
     * Closes the screen without saving.
     */
    public void doBack(View v) {
        finish();
    }

    /**
     * Checks connectivity, then validates the fields by login mode. It builds multipart parameters
     * and posts them with a two-minute timeout. The spinner shows at the start and is hidden on
     * each early exit or by the response handler.
     */
    public void doGoToUpdate(View v) {

        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

        // Check for internet connection
        if (!cd.isConnectingToInternet()) {
            // Shows the no-network message and returns without contacting the server.
            if (getApplicationContext() != null) {
                showToast(getApplicationContext().getString(R.string.no_network_connection));
            }
        } else {


            gPbLoadingProfile.setVisibility(View.VISIBLE);
            LogUtil.LogI(LOGCAT, "(doGoToUpdate):gPbLoadingProfile.setVisibility(View.VISIBLE);");

            boolean isCanUpdate = true;

            // Device mode requires first name, last name and gender, the same three fields
            // onCreate checks.
            if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)) {
                if (gTvFirstName.getText().toString().equals("") ||
                        gTvLastName.getText().toString().equals("") ||
                        gTvSex.getText().toString().equals("")) {

                    isCanUpdate = false;
                    showToast(getString(R.string.profile_setting_label_validate_data_device));
                    gPbLoadingProfile.setVisibility(View.GONE);

                }
            } else {
                // Other modes block the save only when every field is empty.
                if (gImgProfile == null &&
                        gTvFirstName.getText().toString().equals("") &&
                        gTvLastName.getText().toString().equals("") &&
                        gTvSex.getText().toString().equals("") &&
                        gTvBirthday.getText().toString().equals("") &&
                        gTvAddress.getText().toString().equals("") &&
                        gTvMobile.getText().toString().equals("") &&
                        gTvEmail.getText().toString().equals("")
                        ) {

                    isCanUpdate = false;
                    showToast(getString(R.string.profile_setting_label_validate_data));
                    gPbLoadingProfile.setVisibility(View.GONE);

                }
            }


            if (isCanUpdate) {


                String url = "";
                // Both modes post to the same profile endpoint, carrying the token in the query.
                if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_FACEBOOK)) {
                    url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/user?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
                } else if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE)) {
                    url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/user?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
                }

                LogUtil.LogI(LOGCAT, "url= " + url.split("\\?")[0]);
                RequestParams paramsRequestParams = new RequestParams();

                // Photo and personal fields are sent only in device mode for users not flagged as
                // Facebook users. Everyone else sends only address, locale and the notification
                // change.
                if (UserLogin.GetModeLogin(getApplicationContext()).equals(BBEnum.ENUM_MODE_LOGIN_DEVICE) && !UserLogin.GetIsFacebookUser(getApplicationContext())) {
                    if (gImgProfile != null) {
                        if (gObjCameraData.gBitmapImage != null) {
                            try {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // Encodes the picked bitmap as JPEG at quality 100, then wraps the
                                // bytes in a stream so RequestParams sends them as an upload part
                                // named "data".
                                gObjCameraData.gBitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                byte[] bitmapdata = bos.toByteArray();
                                LogUtil.LogI(LOGCAT, "bitmapdata " + bitmapdata);
                                paramsRequestParams.put("data", new ByteArrayInputStream(bitmapdata));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (gTvSex.getText().toString().toLowerCase().equals("female")) {
                        paramsRequestParams.put("gender", "female");
                        LogUtil.LogI(LOGCAT, "gender female");
                    } else if (gTvSex.getText().toString().toLowerCase().equals("male")) {
                        paramsRequestParams.put("gender", "male");
                        LogUtil.LogI(LOGCAT, "gender male");
                    }

                    // Reverses the display format into seconds since the epoch, matching what
                    // ProcessJsonProfileAndGenUI reads. The parsed time is local midnight of the
                    // chosen day.
                    if (!gTvBirthday.getText().toString().equals("")) {
                        String str_date = gTvBirthday.getText().toString();
                        java.util.Date date = null;
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            date = formatter.parse(str_date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        paramsRequestParams.put("birthdate", String.valueOf(date.getTime() / 1000));
                        LogUtil.LogI(LOGCAT, "birthdate " + date.getTime() / 1000);
                    }

                    paramsRequestParams.put("email", gTvEmail.getText().toString());
                    LogUtil.LogI(LOGCAT, "email " + gTvEmail.getText().toString());

                    paramsRequestParams.put("firstname", gTvFirstName.getText().toString());
                    LogUtil.LogI(LOGCAT, "firstname " + gTvFirstName.getText().toString());

                    paramsRequestParams.put("lastname", gTvLastName.getText().toString());
                    LogUtil.LogI(LOGCAT, "lastname " + gTvLastName.getText().toString());

                    paramsRequestParams.put("contact_number", gTvMobile.getText().toString());
                    LogUtil.LogI(LOGCAT, "contact_number " + gTvMobile.getText().toString());
                }

                // Adds the address, the locale and any notification change, then posts.
                if (gTvAddress != null && !gTvAddress.equals("")) {
                    paramsRequestParams.put("address", gTvAddress.getText().toString());
                    LogUtil.LogI(LOGCAT, "address " + gTvAddress.getText().toString());
                    // The French label maps to "1036"; anything else sends "1033".
                    paramsRequestParams.put("locale", gTvDisplayLanguage.getText().toString().equals(getString(R.string.profile_setting_select_language_fr)) ? "1036" : "1033");

                    // Acts only when the toggle differs from the stored setting. The new value is
                    // saved first, then push registration is added or removed to match.
                    if (gToggleNotificationButton.isChecked() != UserLogin.GetIsNotificationOn(getApplicationContext())) {

                        UserLogin.SetIsNotificationOn(getApplicationContext(), gToggleNotificationButton.isChecked());

                        if (UserLogin.GetIsNotificationOn(getApplicationContext())) {
                            BBUtil.registerGCM(getApplicationContext());
                        } else {
                            BBUtil.unRegisterGCM(getApplicationContext());
                        }

                    }

                    AsyncHttpClient myClient = new AsyncHttpClient();
                    // 2 * 60 * 1000 = 120000 ms, so the post may wait up to two minutes.
                    myClient.setTimeout(2 * 60 * 1000);
                    myClient.post(url, paramsRequestParams, new AsyncHttpResponseListener());
                } else {
                    gPbLoadingProfile.setVisibility(View.GONE);
                    if (getApplicationContext() != null) {
                        showToast(getApplicationContext().getString(R.string.profile_setting_label_varidate_email));
                    }
                }
            }

        }
    }


    /**
     * Handles the save response. UI work is posted to the main thread, while the follow-up fetch
     * starts straight away.
     */
    public class AsyncHttpResponseListener extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(final int statusCode, Header[] headers, final byte[] responseBody) {
            // Turns the response bytes into text for logging and JSON parsing.
            final String response_text = StringUtil.NewString(responseBody);

            LogUtil.LogI(LOGCAT, "(AsyncHttpResponseHandler):response" + response_text);
            // Posted through gHandler because the runnable touches views, and this callback is not
            // assumed to run on the main thread.
            gHandler.post(new Runnable() {
                public void run() {
                    boolean blnIsAdmin = false;
                    try {
                        JSONObject jsonRoot = new JSONObject(response_text);
                        // When the server's locale differs from the stored one, the new token and
                        // locale are stored and the language is applied. The layout is then
                        // rebuilt and the data reloaded, so all texts appear in the new language.
                        if (!UserLogin.GetLocale(getApplicationContext()).equals(JsonUtil.getString(jsonRoot, "Locale"))) {

                            UserLogin.SetTokenBuzzeBees(getApplicationContext(), JsonUtil.getString(jsonRoot, "Token"));

                            try {
                                // Pauses one second before switching the locale; this runs on the
                                // main thread.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }

                            LogUtil.LogI(LOGCAT, "set new locale");
                            LogUtil.LogI(LOGCAT, "locale " + JsonUtil.getString(jsonRoot, "Locale"));
                            UserLogin.SetLocale(getApplicationContext(), JsonUtil.getString(jsonRoot, "Locale"));
                            LanguageSetting.SetLanguage(getApplicationContext());
                            // A new content view replaces all the views, so initialLayout must
                            // bind every field again before the loads write to them.
                            ProfileSettingActivity.this.setContentView(R.layout.profile_setting);
                            initialLayout();
                            getProfilePicture();
                            getProfileData();
                        }

                        // Shown after any successful parse, whether or not the locale changed.
                        showToast(getString(R.string.profile_setting_label_save_completed));

                        ResumeUtil.callResume(getApplicationContext(), ProfileSettingActivity.this, true);

                    } catch (Exception e) {
                        // A parse failure shows its details only when UserLogin reports an admin
                        // user; other users see nothing.
                        try {
                            if (UserLogin.IS_ADMIN(getApplicationContext())) {
                                blnIsAdmin = true;
                            }
                        } catch (Exception ex) {
                            LogUtil.LogI(LOGCAT, "Exception := " + ex.toString());
                        }

                        if (blnIsAdmin) {
                            showToast("error " + e.toString());
                        }
                    }
                    // Hides the spinner on both paths of the runnable.
                    gPbLoadingProfile.setVisibility(View.GONE);
                    LogUtil.LogI(LOGCAT, "(AsyncHttpResponseHandler):gPbLoadingProfile.setVisibility(View.GONE);");
                }
            });

            // Starts the follow-up fetch at once from the callback, without waiting for the posted
            // runnable. Its listener later stores the values and finishes the activity.
            GetProfileData2();
        }

        /**
         * A failed save shows the response text to admins only, then hides the spinner; the screen
         * stays open.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, final byte[] responseBody, Throwable error) {
            final String response_text = StringUtil.NewString(responseBody);

            LogUtil.LogI(LOGCAT, "response" + response_text);
            gHandler.post(new Runnable() {
                public void run() {
                    boolean blnIsAdmin = false;
                    try {
                        if (UserLogin.IS_ADMIN(getApplicationContext())) {
                            blnIsAdmin = true;
                        }
                    } catch (Exception ex) {
                        LogUtil.LogI(LOGCAT, "Exception := " + ex.toString());
                    }

                    if (blnIsAdmin) {
                        showToast("error " + response_text);
                    }

                    gPbLoadingProfile.setVisibility(View.GONE);
                }
            });
        }


    }


    /**
     * Fetches the profile again after a save, reading the token at call time.
     */
    private void GetProfileData2() {
        String url = AppSetting.API_URL_BUZZEBEES + "api/profile/me/user?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getApplicationContext(), url, new GetProfileData2Listener());
    }

    /**
     * Handles the initial profile load and keeps the uid for the cache key.
     */
    public class GetProfileDataListener extends AsyncHttpResponseHandler {

        String uid = "";

        public GetProfileDataListener(String pUid) {
            uid = pUid;
        }

        @Override
        public void onSuccess(final int statusCode, Header[] headers, final byte[] responseBody) {
            final String response_text = StringUtil.NewString(responseBody);

            LogUtil.LogI(LOGCAT, "response_code : " + statusCode + " response_text : " + response_text);
            gHandler.post(new Runnable() {
                public void run() {
                    // Only status 200 is rendered and cached; any other status shows a toast.
                    if (statusCode == 200) {
                        ProcessJsonProfileAndGenUI(response_text);

                        LocalFileHelper.saveCatchToSD("profiles_" + uid, response_text, getApplicationContext());
                    } else {
                        showToast("Can not load profile data.");
                    }
                    gPbLoadingProfile.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Failures use the same path as successes, so a non-200 status leads to the toast and the
         * spinner is hidden.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, final byte[] responseBody, Throwable error) {
            onSuccess(statusCode, headers, responseBody);
        }


    }

    /**
     * After a save, stores the server's names, gender and address in UserLogin so that checks
     * elsewhere see the saved values, then closes the screen.
     */
    private class GetProfileData2Listener extends AsyncHttpResponseHandler {


        @Override
        public void onSuccess(final int statusCode, Header[] headers, final byte[] responseBody) {

            final String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(LOGCAT, "(GetProfileData2Listener|onComplete)response_code:" + statusCode + ",response_text:" + response_text);
            gHandler.post(new Runnable() {
                public void run() {
                    if (statusCode == 200) {
                        try {
                            JSONObject jsonRoot = new JSONObject(response_text);
                            String strAddress = JsonUtil.getString(jsonRoot, "Address");

                            // The address is overwritten only when it is non-empty, while names
                            // and gender are always replaced.
                            if (strAddress != null && !strAddress.equals("")) {
                                UserLogin.SetAddress(getApplicationContext(), strAddress);
                            }


                            UserLogin.SetFirstName(getApplicationContext(), JsonUtil.getString(jsonRoot, "FirstName"));
                            UserLogin.SetLastName(getApplicationContext(), JsonUtil.getString(jsonRoot, "LastName"));
                            UserLogin.SetGender(getApplicationContext(), JsonUtil.getString(jsonRoot, "Gender"));

                            // Closes the screen only after a 200 status that parsed; an error
                            // leaves it open.
                            finish();
                        } catch (Exception e) {
                            LogUtil.LogE(LOGCAT, "Error while load profile data.");
                        }
                    } else {
                        LogUtil.LogE(LOGCAT, "Can not load check address profile data.");
                    }
                }
            });
        }

        /**
         * Shows a failure dialog and leaves the activity open.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            DialogUtil.showDialogHttpFailure(ProfileSettingActivity.this, statusCode, headers, responseBody, error);
        }

    }

    /**
     * Posts the toast through gHandler, so it can be called from any thread once onCreate has
     * created the handler. The activity is used as the toast's context.
     */
    private void showToast(final String msg) {
        gHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(ProfileSettingActivity.this, msg,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }
}
