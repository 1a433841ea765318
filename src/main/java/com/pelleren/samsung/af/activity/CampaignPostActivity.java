/*
 * Lets a signed-in user write a text post for a campaign and add either a sticker from a
 * keyboard-style grid or a photo taken or picked from the gallery. onCreate reads the campaign
 * from the launching intent, builds the header and sticker grids, and keeps the chosen photo in a
 * PostData object that is saved to and restored from the instance bundle. Photo choice goes
 * through a context menu, runtime permission checks and either EasyImage or plain camera and
 * gallery intents, all ending in onActivityResult, which decodes the image into gPostData. doPost
 * sends a text-and-sticker post straight to the campaign buzz endpoint; when a photo is attached,
 * it writes the post into the queue folder instead and finishes at once.
 */
package com.pelleren.samsung.af.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelleren.samsung.af.AppSetting;
import com.pelleren.samsung.af.BBEnum;
import com.pelleren.samsung.af.PostData;
import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.UserLogin;
import com.pelleren.samsung.af.adapter.KeyboardStickerAdapter;
import com.pelleren.samsung.af.adapter.KeyboardStickerSetAdapter;
import com.pelleren.samsung.af.bean.CampaignView;
import com.pelleren.samsung.af.bean.Sticker;
import com.pelleren.samsung.af.bean.StickerSet;
import com.pelleren.samsung.af.control.ImageViewSticker;
import com.pelleren.samsung.af.util.LanguageSetting;
import com.pelleren.samsung.af.util.LogUtil;
import com.pelleren.samsung.af.util.PostAsyncUtil;
import com.pelleren.samsung.af.util.StickerUtil;
import com.pelleren.samsung.af.util.StringUtil;
import com.pelleren.samsung.af.util.image.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class CampaignPostActivity extends FragmentActivity {
    /**
     * Log tag for the posting code; the lifecycle callbacks log under a separate fixed tag.
     */
    private static String LOGCAT = "campaign.post";

    /**
     * Request codes for the plain intent flow used below ICE_CREAM_SANDWICH; onActivityResult
     * matches them to tell a gallery result from a camera result.
     */
    private static final int RC_BrowseImage = 10;
    private static final int RC_TakePhoto = 20;

    /**
     * Codes handed to EasyImage as the type value; onImagePicked compares the returned type
     * against them, and both are accepted the same way.
     */
    private static final int RC_BrowseImage_EasyImage = 11;
    private static final int RC_TakePhoto_EasyImage = 21;

    private Uri gFileUri;
    /**
     * Static so that the static getOutputMediaFile can hand back the image path as well as the
     * file; requestOpenCamera reads both right after getOutputMediaFileUri, which must run first.
     */
    private static File mediaFile;
    private static String path;
    private static final int MEDIA_TYPE_IMAGE = 100;
    private static final int MEDIA_TYPE_VIDEO = 200;

    /**
     * Created in onCreate, so it is bound to the main thread's looper; showToast posts through it.
     */
    private Handler gHandler;
    /**
     * Index of the sticker set shown in gridSticker; starts at 0 to match the first set loaded in
     * initialLayout and is updated when a set is tapped.
     */
    private int gCurrentStickerSet = 0;

    private Typeface gFont;
    private ProgressDialog gDialog;
    /**
     * Campaign from the launching intent, read for the agency name, the picture id and the ID in
     * every post URL, so it must be set before initialLayout runs.
     */
    private CampaignView paramCampaign = null;
    /**
     * Holds the current photo bitmap, its path and URI, and the media mode; it is put into the
     * bundle in onSaveInstanceState.
     */
    private PostData gPostData;
    /**
     * Item ids of the photo context menu; onCreateContextMenu adds them and onContextItemSelected
     * switches on them.
     */
    private final int MENU_BrowseImage = 1;
    private final int MENU_TakePhoto = 2;
    private final int MENU_DeletePhoto = 3;

    /**
     * Request codes for the runtime permission prompts, dispatched in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 100;
    private final int REQUEST_CODE_ASK_PERMISSIONS_READ_STORAGE = 200;

    /**
     * Set when doPost starts and cleared on each finished path, so a second tap while a post is in
     * flight only logs.
     */
    private boolean doPosting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            LogUtil.LogI("buzzebees.market", "public void onCreate(Bundle savedInstanceState != null) {");
        } else {
            //Being here means we are first launched, not recreated.
            LogUtil.LogI("buzzebees.market", "public void onCreate(Bundle savedInstanceState == null) {");
        }

        // requestWindowFeature has to run before setContentView; once content is set, Android
        // rejects the request with an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LanguageSetting.SetLanguage(getApplicationContext());
        setContentView(R.layout.campaign_post);

        gHandler = new Handler();
        gFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The queue folder is created up front because
        // saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW writes the photo file and post
        // parameters under this path.
        File folder = new File(PostAsyncUtil.PATH_QUEUE(getApplicationContext()));
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // initialParam must run before initialLayout, which dereferences paramCampaign for the
        // header text and picture URL.
        initialParam();
        initialLayout();

        // On recreation the restore runs after the layout exists, because it writes into
        // imgSticker, and it replaces both paramCampaign and gPostData with the saved ones.
        if (savedInstanceState == null){
            gPostData = new PostData();
        }
        else {
            restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.LogI("buzzebees.market", "public void onStart() {");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.LogI("buzzebees.market", "public void onPause() {");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.LogI("buzzebees.market", "public void onStop() {");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.LogI("buzzebees.market", "public void onRestart() {");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.LogI("buzzebees.market", "public void onDestroy() {");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogUtil.LogI("buzzebees.market", "public void onSaveInstanceState(Bundle savedInstanceState) {");
        // Marker key that restoreInstanceState checks before reading the other two entries.
        savedInstanceState.putBoolean("onSaveInstanceState", true);
        savedInstanceState.putSerializable("paramCampaign", paramCampaign);
        savedInstanceState.putSerializable("gPostData", gPostData);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.LogI("buzzebees.market", "public void onRestoreInstanceState(Bundle savedInstanceState) {");
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        LogUtil.LogI("buzzebees.market", "private void restoreInstanceState(Bundle savedInstanceState) {");
        // Without the marker, the saved entries are not read and gPostData is left unset.
        if (savedInstanceState.containsKey("onSaveInstanceState")) {
            paramCampaign = (CampaignView) savedInstanceState.getSerializable("paramCampaign");
            gPostData = (PostData) savedInstanceState.getSerializable("gPostData");

            if (gPostData != null) {
                // The photo is decoded again from gPath, which the legacy camera path and EasyImage
                // set, and delete clears.
                Bitmap bitmap = BitmapFactory.decodeFile(gPostData.gPath);
                // Decoding returns null when gPath is unset or the file is gone, and the view then
                // keeps its layout image; on success the sticker is cleared so only the photo is
                // attached.
                if (bitmap != null) {
                    ImageViewSticker imgSticker = (ImageViewSticker) findViewById(R.id.imgSticker);
                    imgSticker.setImageBitmap(bitmap);
                    imgSticker.setSticker(null);
                    gPostData.gBitmapImage = bitmap;
                }
            }
        }
    }

    private void initialParam() {
        paramCampaign = (CampaignView) getIntent().getSerializableExtra("campaign");
    }

    private void initialLayout() {
        ImageViewSticker imgSticker = (ImageViewSticker) findViewById(R.id.imgSticker);
        TextView tvHeaderCaption = (TextView) findViewById(R.id.tvHeaderCaption);
        TextView tvCampaignName = (TextView) findViewById(R.id.tvCampaignName);
        TextView tvCampaignDesc = (TextView) findViewById(R.id.tvCampaignDesc);
        ImageView imgCampaignSmart = (ImageView)findViewById(R.id.imgCampaignSmart);

        tvHeaderCaption.setTypeface(gFont);
        tvCampaignName.setTypeface(gFont);
        tvCampaignDesc.setTypeface(gFont);

        tvCampaignName.setText(paramCampaign.AgencyName);
        tvCampaignDesc.setText(paramCampaign.Name);

        // The agency picture is fetched from the API by LocationAgencyId; Glide keeps both source
        // and resized versions in its disk cache (DiskCacheStrategy.ALL).
        String img_campaign_agency = AppSetting.API_URL_BUZZEBEES + "api/agency/" + paramCampaign.LocationAgencyId + "/picture";
        if (img_campaign_agency != null && !img_campaign_agency.equals("")) {
            Glide.with(getApplicationContext())
                    .load(img_campaign_agency)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgCampaignSmart);
        }

        final GridView gridSticker = (GridView) findViewById(R.id.gridSticker);
        GridView gridStickerSet = (GridView) findViewById(R.id.gridStickerSet);
        // The set grid lists every sticker set; the sticker grid is filled with set 0 only when at
        // least one set exists, otherwise it stays empty until a set is tapped.
        KeyboardStickerSetAdapter adapterStickerSet = new KeyboardStickerSetAdapter(getApplicationContext(), StickerUtil.STICKER_SETS(getApplicationContext()));
        gridStickerSet.setAdapter(adapterStickerSet);

        if(StickerUtil.STICKER_SETS(getApplicationContext()).size()>0) {
            KeyboardStickerAdapter adapterSticker = new KeyboardStickerAdapter(getApplicationContext(), StickerUtil.STICKER_SETS(getApplicationContext()).get(0).stickers);
            gridSticker.setAdapter(adapterSticker);
        }

        gridSticker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // pos indexes the stickers of gCurrentStickerSet, which matches what the grid
                // shows because the set listener changes both together.
                Sticker sticker = StickerUtil.STICKER_SETS(getApplicationContext()).get(gCurrentStickerSet).stickers.get(pos);
                // The sticker is kept on the view, where doPost reads it back with getSticker, and
                // its picture is loaded into the same view, replacing any photo shown there.
                imgSticker.setSticker(sticker);
                Glide.with(getApplicationContext())
                        .load(sticker.PictureUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgSticker);

                // A new PostData replaces the old one, so a photo chosen earlier no longer counts
                // in doPost or shows up as deletable in the context menu.
                gPostData = new PostData();
            }
        });

        gridStickerSet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Rebuilds the sticker adapter for the tapped set and records its index for the
                // sticker listener.
                KeyboardStickerAdapter adapterSticker = new KeyboardStickerAdapter(getApplicationContext(), StickerUtil.STICKER_SETS(getApplicationContext()).get(pos).stickers);
                gridSticker.setAdapter(adapterSticker);
                gCurrentStickerSet = pos;
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Cleared on each opening so items are not added twice; Delete is offered only while a
        // bitmap is held.
        menu.clear();
        menu.setHeaderTitle(getString(R.string.post_photo_menu_header));
        menu.add(0, MENU_BrowseImage, 0, getString(R.string.post_photo_menu_gallery));//groupId, itemId, order, title
        menu.add(0, MENU_TakePhoto, 1, getString(R.string.post_photo_menu_camera));//groupId, itemId, order, title
        if (gPostData != null && gPostData.gBitmapImage != null) {
            menu.add(0, MENU_DeletePhoto, 2, getString(R.string.post_photo_menu_delete));
        } else {
            menu.removeItem(MENU_DeletePhoto);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The camera request asks for two permissions, but only grantResults[0], the camera,
        // decides whether the camera opens.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    requestOpenCamera();
                } else {
                    // Permission Denied
                    Toast.makeText(this, "PERMISSION CAMERA And READ_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_READ_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    requestBrowsePhoto();
                } else {
                    // Permission Denied
                    Toast.makeText(this, "PERMISSION READ_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The mode is preset to gallery for every item; only the legacy camera path overrides it
        // with TAKE_PHOTO.
        gPostData.gModeMedia = BBEnum.ENUM_MODE_MEDIA_CHOOSSE_FROM_GALLERY;
        switch (item.getItemId()) {
            case MENU_BrowseImage: {
                try {
                    // From Marshmallow on, a missing permission triggers a prompt and the action
                    // resumes in onRequestPermissionsResult; otherwise, and on older versions, it
                    // runs now.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int hasPermissionReadStorage = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (hasPermissionReadStorage != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS_READ_STORAGE);
                        } else {
                            requestBrowsePhoto();
                        }
                    } else {
                        requestBrowsePhoto();
                    }
                } catch (Exception ex) {
                    showToast("Can not browse photo!");
                }
            }
            break;
            case MENU_TakePhoto: {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int hasPermissionCamera = checkSelfPermission(android.Manifest.permission.CAMERA);
                        int hasPermissionReadStorage = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        // If either permission is missing, one prompt asks for both.
                        if (hasPermissionCamera != PackageManager.PERMISSION_GRANTED || hasPermissionReadStorage != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
                        } else {
                            requestOpenCamera();
                        }
                    } else {
                        requestOpenCamera();
                    }
                } catch (Exception ex) {
                    showToast("Can not open camera!");
                }
            }
            break;
            // Recycles the bitmap to free its pixel memory and clears URI and path, so a later
            // restore finds nothing to decode, then shows the camera placeholder.
            case MENU_DeletePhoto: {
                if (gPostData != null) {
                    if (gPostData.gBitmapImage != null) {
                        gPostData.gBitmapImage.recycle();
                        gPostData.gBitmapImage = null;
                    }

                    if (gPostData.gPhotoUri != null) {
                        gPostData.gPhotoUri =null;
                    }
                    gPostData.gPath = null;
                }

                ImageView imgSticker = (ImageView)findViewById(R.id.imgSticker);
                if (imgSticker != null) {
                    imgSticker.setImageResource(R.drawable.icon_camera);
                }
            }
            break;
        }
        return true;
    }

    private void requestOpenCamera() {
        // From ICE_CREAM_SANDWICH on, EasyImage runs the camera and reports through onImagePicked;
        // older versions use ACTION_IMAGE_CAPTURE with a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            EasyImage.openCamera(this, RC_TakePhoto_EasyImage);
        }
        else
        {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // getOutputMediaFileUri fills the static mediaFile and path as a side effect; they are
            // copied into gPostData so onActivityResult can decode gPath after the camera writes
            // to EXTRA_OUTPUT.
            gFileUri = CampaignPostActivity.getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            if (gFileUri != null && !gFileUri.equals("")) {
                gPostData.gPhotoUri = gFileUri;
                gPostData.gMediaFile = mediaFile;
                gPostData.gPath = path;
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, gFileUri); // save file in uri
                startActivityForResult(cameraIntent, RC_TakePhoto);
                gPostData.gModeMedia = BBEnum.ENUM_MODE_MEDIA_TAKE_PHOTO;
            }
            else
            {
                // A null URI means the Pictures folder could not be created or the file could not
                // be built.
                showToast("Please check your memory card.");
            }
        }
    }

    private void requestBrowsePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            EasyImage.openGallery(this, RC_BrowseImage_EasyImage);
        }
        else
        {
            Intent intentGallery = new Intent();
            intentGallery.setType("image/*");
            intentGallery.setAction(Intent.ACTION_GET_CONTENT);
            intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
            intentGallery.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(Intent.createChooser(intentGallery, "Select Picture"), RC_BrowseImage);
            gPostData.gModeMedia = BBEnum.ENUM_MODE_MEDIA_CHOOSSE_FROM_GALLERY;
        }
    }

    /**
     * Returns null whenever getOutputMediaFile does, which requestOpenCamera treats as missing
     * storage.
     */
    private static Uri getOutputMediaFileUri(int type) {
        File file = CampaignPostActivity.getOutputMediaFile(type);
        Uri dataFile = null;
        if (file != null) {
            dataFile = Uri.fromFile(file);
        }
        return dataFile;
    }

    /**
     * Builds a time-stamped file in Pictures/BuzzeBees and creates the folder if needed; returns
     * null when the folder cannot be created, the type is unknown, or an exception is thrown.
     */
    private static File getOutputMediaFile(int type) {
        File file = null;
        try {
            // To be safe, you should check that the SDCard is mounted
            // using Environment.getExternalStorageState() before doing this.

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "BuzzeBees");
            // This location works best if you want the created images to be shared
            // between applications and persist after your app has been uninstalled.

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }

            // Create a media file name
            @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            if (type == MEDIA_TYPE_IMAGE) {
                // Names have second resolution (yyyyMMdd_HHmmss), so two captures in the same
                // second get the same name; only this image branch sets the static path, while the
                // video branch sets mediaFile alone.
                path = mediaStorageDir.getPath() + File.separator + "BB_IMG_" + timeStamp + ".jpg";
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "BB_IMG_" + timeStamp + ".jpg");
            } else if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            } else {
                return file;
            }
            file = mediaFile;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Legacy gallery result: the content URI is turned into a file path through the MediaStore
        // DATA column, then decoded with Utils.showImage.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_BrowseImage) {
            gPostData.gPhotoUri = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(gPostData.gPhotoUri, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();

            Bitmap bmp = null;
            bmp = Utils.showImage(filePath);
            if (bmp == null) {
                showToast(getString(R.string.post_photo_error));
            } else {
                // The previous bitmap is recycled before the new one replaces it, so its memory is
                // released.
                if (gPostData != null && gPostData.gBitmapImage != null) {
                    gPostData.gBitmapImage.recycle();
                    gPostData.gBitmapImage = null;
                }
                gPostData.gBitmapImage = bmp;
                ImageView imgSticker = (ImageView)findViewById(R.id.imgSticker);
                imgSticker.setImageBitmap(bmp);
            }
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == RC_TakePhoto) {
            Bitmap bmp = Utils.showImage(gPostData.gPath);
            if (bmp != null) {
                if (gPostData != null && gPostData.gBitmapImage != null) {
                    gPostData.gBitmapImage.recycle();
                    gPostData.gBitmapImage = null;
                }
                gPostData.gBitmapImage = bmp;
                ImageViewSticker imgSticker = (ImageViewSticker)findViewById(R.id.imgSticker);
                imgSticker.setImageBitmap(gPostData.gBitmapImage);
                imgSticker.setSticker(null);
            }
            else
            {
                // When decoding fails, an earlier photo is dropped as well and the placeholder is
                // shown; with no earlier photo the view is left as it is.
                if (gPostData != null && gPostData.gBitmapImage != null) {
                    gPostData.gBitmapImage.recycle();
                    gPostData.gBitmapImage = null;
                    ((ImageView) findViewById(R.id.imgSticker)).setImageResource(R.drawable.icon_camera);
                }
            }
        }

        // Every result is handed to EasyImage too, including the legacy ones handled above.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            // Picker errors are ignored, and the current photo stays.
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                // gPath is stored before decoding so that a restore after recreation can decode
                // the same file again.
                if (type == RC_TakePhoto_EasyImage || type == RC_BrowseImage_EasyImage) {
                    gPostData.gPath = imageFile.getAbsolutePath();
                    Bitmap bmp = Utils.showImage(imageFile.getAbsolutePath());
                    if (bmp != null) {
                        if (gPostData != null && gPostData.gBitmapImage != null) {
                            gPostData.gBitmapImage.recycle();
                            gPostData.gBitmapImage = null;
                        }
                        gPostData.gBitmapImage = bmp;
                        ImageViewSticker imgSticker = (ImageViewSticker) findViewById(R.id.imgSticker);
                        imgSticker.setImageBitmap(bmp);
                        // Clearing the sticker makes the photo the only attachment shown.
                        imgSticker.setSticker(null);
                    } else {
                        if (gPostData != null && gPostData.gBitmapImage != null) {
                            gPostData.gBitmapImage.recycle();
                            gPostData.gBitmapImage = null;
                            ((ImageView) findViewById(R.id.imgSticker)).setImageResource(R.drawable.icon_camera);
                        }
                    }
                }
            }
        });
    }

    public void doBack(View v) {
        finish();
    }

    /**
     * Registers the tapped view and opens its context menu at once, which leads to
     * onCreateContextMenu.
     */
    public void doAttachImage(View v) {
        this.registerForContextMenu(v);
        this.openContextMenu(v);
    }

    public void doPost(View v) {
        // Guards against a second post while one is running; doPosting is cleared again on each
        // finished path or in PostReviewListener.
        if (doPosting == true) {
            LogUtil.LogI(LOGCAT, "if (doPosting == true) {");
        }
        else {
            doPosting = true;

            EditText etTextPost = (EditText) findViewById(R.id.etTextPost);
            ImageViewSticker imgSticker = (ImageViewSticker) findViewById(R.id.imgSticker);

            boolean isHaveDataPost = false;
            // Text is required: an empty or whitespace-only message stops here with a toast and
            // re-enables posting.
            String stringComment = etTextPost.getText().toString().trim();
            if (stringComment.length() == 0) {
                showToast(getString(R.string.post_require_text));
                doPosting = false;
            } else {
                if (stringComment.length() != 0) {
                    isHaveDataPost = true;
                }

                // The sticker comes from the view through getSticker; the sticker grid sets it,
                // and choosing a photo clears it.
                Sticker sticker = imgSticker.getSticker();
                if (sticker != null) {
                    isHaveDataPost = true;
                }

                boolean isHavePicture = false;
                if (gPostData != null) {
                    if (gPostData.gBitmapImage != null) {
                        isHaveDataPost = true;
                        isHavePicture = true;
                    }
                }

                if (isHaveDataPost == true) {
                    // Without a photo, the message and optional sticker text are posted now as
                    // form parameters, with the token in the query string and a progress dialog
                    // that PostReviewListener dismisses.
                    if (isHavePicture == false) {
                        String strURL = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + paramCampaign.ID + "/buzz?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
                        RequestParams params = new RequestParams();
                        params.put("message", stringComment);
                        if (sticker != null) {
                            params.put("sticker", sticker.Text);
                        }
                        gDialog = ProgressDialog.show(CampaignPostActivity.this, "", getString(R.string.please_wait), true);

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.post(getApplicationContext(), strURL, params, new PostReviewListener());
                    } else {
                        // A post with a photo is queued to a file instead of being sent right away
                        saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW();

                        // Photo posts return RESULT_OK straight after queueing; this result intent
                        // has no extras, while the direct path adds the status and response.
                        Uri uri = Uri.parse("content://someURI");
                        Intent intent = new Intent(null, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        setResult(RESULT_OK, intent);

                        doPosting = false;

                        finish();
                    }
                } else {
                    showToast(getString(R.string.post_require));
                    doPosting = false;
                }
            }
        }
    }

    /**
     * Writes one queued post. The base name is the queue folder path plus the current
     * milliseconds, and the photo goes to that base name with _photo.jpg appended.
     */
    private void saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW() {
        LogUtil.LogI(LOGCAT, "private void saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW() {");

        String postFileName = PostAsyncUtil.PATH_QUEUE(getApplicationContext()) + System.currentTimeMillis();
        Bundle params = new Bundle();

        EditText etTextPost = (EditText) findViewById(R.id.etTextPost);
        String stringComment = etTextPost.getText().toString().trim();
        String url = AppSetting.API_URL_BUZZEBEES + "api/campaign/" + paramCampaign.ID + "/buzz?token=" + UserLogin.GetTokenBuzzeBees(getApplicationContext());
        params.putString("message", stringComment);

        try {
            ImageView imgSticker = (ImageView) findViewById(R.id.imgSticker);
            // Reads the sticker from the view's tag rather than getSticker; a failure here is
            // logged, and the post is saved without a sticker.
            Sticker sticker = (Sticker) imgSticker.getTag();
            if (sticker != null) {
                params.putString("sticker", sticker.Text);
            }
        }
        catch(Exception ex)
        {
            LogUtil.LogI(LOGCAT, "Error while get sticker!:" + ex.getMessage());
        }

        if (gPostData != null) {
            if (gPostData.gBitmapImage != null) {
                try {
                    // "source" is put into the bundle before compress runs, so it is present even
                    // if writing the JPEG at quality 80 fails.
                    String fullpath = postFileName + "_photo.jpg";
                    FileOutputStream out = new FileOutputStream(fullpath);
                    params.putString("source", fullpath);
                    gPostData.gBitmapImage.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();
                } catch (Exception ex) {
                    LogUtil.LogI(LOGCAT, "(Exception|saveDataForENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW|1):" + ex.getMessage());
                } finally {
                    // The bitmap is recycled in every outcome, so after queueing gPostData holds
                    // no image.
                    if (gPostData.gBitmapImage != null) {
                        if (gPostData.gBitmapImage.isRecycled() == false) {
                            gPostData.gBitmapImage.recycle();
                        }
                        gPostData.gBitmapImage = null;
                    }
                }
            }
        }

        // Hands the URL, labels, message, mode and bundle to PostAsyncUtil.saveParamsToFile under
        // the same base name as the photo file.
        PostAsyncUtil.saveParamsToFile(url, "RequestParams", "Market Review", postFileName, stringComment, BBEnum.ENUM_MODE_PAGE_POST_FROM_MARKET_REVIEW, params);
    }

    /**
     * Posting through gHandler lets callers on any thread, such as the HTTP callbacks, show a long
     * toast.
     */
    private void showToast(final String msg) {
        gHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Callback for the direct text-and-sticker post started in doPost.
     */
    class PostReviewListener extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response_text = StringUtil.NewString(responseBody);
            LogUtil.LogI(LOGCAT, "(PostReviewListener|onComplete)response={" + statusCode + "}:" + response_text);

            // Only status 200 counts as success: the activity returns RESULT_OK with the status
            // and body as extras and finishes; any other status shows the error toast and keeps
            // the screen open.
            if (statusCode == 200) {
                showToast(getString(R.string.post_success));
                Uri uri = Uri.parse("content://someURI");
                Intent intent = new Intent(null, uri);
                intent.putExtra("response_code", statusCode);
                intent.putExtra("response_text", response_text);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                showToast(getString(R.string.post_error));
            }

            // The dialog is dismissed and doPosting is cleared in both cases, so the post button
            // works again after an error.
            gDialog.dismiss();
            doPosting = false;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Failures go through the same handling, so a failed request shows the error toast
            // unless its status is 200.
            onSuccess(statusCode, headers, responseBody);
        }
    }
}
