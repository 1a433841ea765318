/*
 * Holds the data of one post (media file, user, place, message, rating, source link and photo) as
 * a Serializable object, with custom writeObject and readObject methods that store the fields in
 * one fixed order. The two methods must stay in step: each value read back has to match the type
 * and position of the value written, or deserialization fails or fills the wrong fields.
 */
package com.pelleren.samsung.af;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PostData implements Serializable {
    /**
     * Fixed so that streams written earlier still match this class; changing it makes those
     * streams unreadable.
     */
    private static final long serialVersionUID = -3973710559939616582L;

    public File gMediaFile;
    public String gCampaignViewID;
    public String gPlaceNewDetailID;
    public String gPlaceNewDetailName;
    public int gPAGE_MODE;
    public String gUID;
    public String gName;
    /**
     * Applies only to new instances; after deserialization the value comes from the stream, not
     * from this initializer.
     */
    public String gUserType = "user";
    public int gModeMedia;
    public String gPath;
    public String gMessage;
    public String gRating;
    public String gSrcLink;
    public String gSrcPicture;
    /**
     * Transient and never written, so it is null after deserialization.
     */
    public transient Bitmap gBitmapImage;
    public boolean gIsPostToReview;
    public transient Uri gPhotoUri;

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.writeObject(gMediaFile);
        out.writeInt(gPAGE_MODE);
        out.writeInt(gModeMedia);
        out.writeObject(gUID);
        out.writeObject(gName);
        out.writeObject(gUserType);
        out.writeObject(gPath);
        out.writeObject(gMessage);
        out.writeObject(gRating);
        out.writeObject(gCampaignViewID);
        out.writeObject(gPlaceNewDetailID);
        out.writeObject(gPlaceNewDetailName);
        out.writeObject(gSrcLink);
        out.writeObject(gSrcPicture);
        out.writeBoolean(gIsPostToReview);
        // The Uri is stored as its string form, or as null when there is none.
        out.writeObject(gPhotoUri != null ? gPhotoUri.toString() : null);
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        gMediaFile = (File) in.readObject();
        gPAGE_MODE = in.readInt();
        gModeMedia = in.readInt();
        gUID = (String) in.readObject();
        gName = (String) in.readObject();
        gUserType = (String) in.readObject();
        gPath = (String) in.readObject();
        gMessage = (String) in.readObject();
        gRating = (String) in.readObject();
        gCampaignViewID = (String) in.readObject();
        gPlaceNewDetailID = (String) in.readObject();
        gPlaceNewDetailName = (String) in.readObject();
        gSrcLink = (String) in.readObject();
        gSrcPicture = (String) in.readObject();
        gIsPostToReview = in.readBoolean();
        String strPhotoUri = (String) in.readObject();
        // A null or empty string leaves gPhotoUri null, so no empty Uri is parsed.
        if (strPhotoUri != null && !strPhotoUri.equals(""))
            this.gPhotoUri = Uri.parse(strPhotoUri);
    }
}
