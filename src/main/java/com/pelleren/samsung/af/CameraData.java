/*
 * Serializable holder for one photo capture or gallery pick: the user, a name, a path, the mode
 * flag and the media File.
 */
package com.pelleren.samsung.af;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;

/**
 * คลาสเก็บข้อมูลการถ่ายภาพ
 * */

public class CameraData implements Serializable{
    public String gUserType = "user";
    public String gUID;
    public String gName;
    public String gPath;
    public boolean gIsModeTakePhoto;
    /**
     * The Bitmap and the Uri are transient, so after deserialization they come back null. Only the
     * strings, the flag and the File survive.
     */
    public transient Bitmap gBitmapImage;
    public transient Uri gPhotoUri;
    public File gMediaFile;
   
}
