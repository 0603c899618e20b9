/*
 * Holds one piece of media: a remote image URL that Gson serializes as image_url, plus local photo
 * and video paths. mediaServiceResult handles a capture activity's result by reading the file at
 * AppController.pictureImagePath, so that path must point at the captured file before the result
 * arrives. A photo is rewritten with its rotation fixed, then passed to savePictureToService; a
 * video goes straight to saveVideoToService. Both hooks are empty here.
 */
package Models;

import Utils.AppLogger;
import Utils.ImageUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cherry.android.com.cherry.AppController;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageContainer
{
    @SerializedName("image_url")
    protected String photo_url;

    /**
     * Being transient, the local paths are skipped by Gson and never leave the device in JSON.
     */
    protected transient String local_photo;
    protected transient String local_video;

    public String getLocal_video() {
        return local_video;
    }

    public void setLocal_video(String local_video) {
        this.local_video = local_video;
    }

    public Uri getLocal_videoURI(){
        // With no video path set, new File(null) throws a NullPointerException.
        return Uri.fromFile(new File(getLocal_video()));
    }

    public String getLocal_photo() {
        return local_photo;
    }

    public void setLocal_photo(String local_photo) {
        this.local_photo = local_photo;
    }

    /**
     * Returns null if anything fails, such as a missing path or unreadable file.
     */
    public Bitmap getLocal_photoBitmap(){
        try {
            File f = new File(getLocal_photo());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in,null,options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    /**
     * Counts the remote URL as media, while hasLocalMedia ignores it.
     */
    public boolean hasMedia(){
        return this.getLocal_photo() != null || this.getPhoto_url() != null || this.getLocal_video() != null;
    }

    public boolean hasLocalMedia(){
        return this.getLocal_photo() != null || this.getLocal_video() != null;
    }

    public void mediaServiceResult(int requestCode, int resultCode, Context ctxt){

        File file = new File(AppController.pictureImagePath);


        AppLogger.INSTANCE.debug("ImageContainer.mediaServiceResult Media file path: " + file.getAbsolutePath());


        // 101: picture taken with the camera
        if(requestCode == 101){
            if(resultCode == Activity.RESULT_OK){
                if(file.exists()){

                    Bitmap bmp = ImageUtils.getPictureRotateFixedV2(AppController.pictureImagePath,ctxt);

                    // Overwrite the picture with its rotation-fixed version
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // JPEG quality 100 keeps the re-encoded picture as close to the capture as
                        // JPEG allows.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Runs even if the rewrite above failed, so the file may still be unrotated.
                    savePictureToService(file, ctxt);

                }
            }
        }
        // 103: video recorded
        else if(requestCode == 103 && resultCode == Activity.RESULT_OK)
        {
            // Videos skip the rotation fix and are passed on as recorded.
            if(file.exists()){
                saveVideoToService(file);
            }

        }

    }

    public void savePictureToService(File imageFile, Context ctxt){}
    public void saveVideoToService(File videoFile){}
}
