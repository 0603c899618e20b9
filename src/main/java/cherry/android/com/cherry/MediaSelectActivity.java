/*
 * Lets the user get one photo or video from the media library, the camera or a video-capture app,
 * previews it, and returns it to the caller on Save. Each source writes its file into the external
 * cache directory under a timestamped name and stores that path in AppController.pictureImagePath,
 * which onResume and the edit screen read. Each source also fills _requestCode (101 for an image,
 * 103 for a video), _resultCode and _data. These three survive activity recreation through the
 * instance-state bundle, and the Save button hands them to setResult. Media already held in
 * AppController's image container is previewed on start, and Save or Cancel clears that container.
 */
package cherry.android.com.cherry;

import Models.ImageContainer;

import Networking.DownloadPictureTask;

import Utils.AppLogger;
import Utils.Utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaSelectActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Result handed back on Save: _requestCode is copied into the "REQUEST_TYPE" extra of _data,
     * and _resultCode becomes the activity result code.
     */
    private int _requestCode;
    private int _resultCode;
    private Intent _data;

    ImageButton ibLibrary;
    ImageButton ibPhoto;
    ImageButton ibVideo;
    Button bSave;
    Button bCancel;
    Button bEdit;
    ImageView imgPreview;
    PlayerView vidPreview;
    TextView tvVideo;

    ExoPlayer exoPlayer;

    Bitmap imageBitmap;
    /**
     * Defaults to true; the "allowVideo" intent extra can turn it off, which hides the
     * video-capture button and its label.
     */
    Boolean allowVideo = true;

    ActivityResultLauncher<Intent> pickMedia = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                AppLogger.INSTANCE.debug("MediaSelectActivity: got media from media picker");
                if (result != null && result.getData() != null && result.getData().getData() != null) {
                    // The result is recorded as soon as the picker returns a URI, before the type
                    // and file checks below.
                    this._data = result.getData();
                    this._resultCode = result.getResultCode();

                    File fileDir = getExternalCacheDir();
                    String mimeType = getContentResolver().getType(result.getData().getData());
                    if(fileDir == null){
                        Utilities.showToastLong(this, "The app cannot access the cache directory. Please report this so we can fix it");
                        return;
                    }

                    if(mimeType == null){
                        Utilities.showToastLong(this, "The app couldn't determine the selected file type. Please report this so we can fix it");
                        return;
                    }

                    // Builds a file name from the time to the second, for example a jpg or mp4
                    // named after that second. Two picks within one second therefore share a name
                    // in the cache directory.
                    SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String timestamp = timeStamp.format(new Date());
                    if(mimeType.startsWith("image")){

                        AppLogger.INSTANCE.debug("MediaSelectActivity: got image from media picker" + result.getData().getData().toString());
                        this._requestCode = 101;

                        try
                        {
                            // The picked image is decoded and re-encoded as a JPEG at quality 100
                            // into the cache. Later steps therefore always work with a local .jpg
                            // path, whatever format or location the picker returned.
                            Bitmap imgbmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(result.getData().getData()));
                            if(imgbmp == null){
                                Utilities.showToastLong(this, "The media picker did not return a valid file. Please report this so we can fix it");
                                return;
                            }

                            String picturePath = fileDir.getAbsolutePath() + "/"+ timestamp + ".jpg";
                            AppController.pictureImagePath = picturePath;
                            FileOutputStream out = new FileOutputStream(picturePath);
                            imgbmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                            loadPicture(imgbmp);

                        } catch (IOException ioException) {
                        }
                    } else if(mimeType.startsWith("video")){

                        AppLogger.INSTANCE.debug("MediaSelectActivity: got video from media picker" + result.getData().getData().toString());
                        this._requestCode = 103;
                        String picturePath = timestamp + ".mp4";
                        AppController.pictureImagePath = fileDir.getAbsolutePath() + "/"+ picturePath;
                        try {
                            // Videos are copied byte for byte into the cache so that the duration
                            // check and the trimmer can work on a local file path.
                            Utilities.savefile(getContentResolver().openInputStream(result.getData().getData()), AppController.pictureImagePath);

                        } catch (FileNotFoundException e) {
                            Utilities.showToastLong(this, "The media picker did not return a valid file. Please report this so we can fix it");
                            return;
                        }

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(this, Uri.parse(AppController.pictureImagePath));
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // The duration is in milliseconds, so the limit of 15000 below is 15
                        // seconds. A video without a duration is not trimmed.
                        long timeInMillisec = time == null ? 0 : Long.parseLong(time);
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        // Videos longer than 15 seconds are sent to the trimmer
                        if (timeInMillisec <= 15000) {
                            Uri outputUri = Uri.fromFile(new File(AppController.pictureImagePath));
                            loadVideo(outputUri);

                        } else {
                            trimVideo(AppController.pictureImagePath);
                        }
                    } else {
                        Utilities.showToastLong(this, "The selected file is not an image or video.");
                    }
                }
            }
    );

    ActivityResultLauncher<Uri> takePicture = registerForActivityResult( new ActivityResultContracts.TakePicture(), success -> {

        AppLogger.INSTANCE.debug("MediaSelectActivity: got image from camera");
        // A cancelled or failed capture leaves _data and the preview as they were.
        if(!success){
            return;
        }

        AppLogger.INSTANCE.debug("MediaSelectActivity: loaded image from camera");
        AppLogger.INSTANCE.debug("MediaSelectActivity: pictureImagePath: " + AppController.pictureImagePath);


        this._requestCode = 101;
        this._resultCode = RESULT_OK;
        Intent intent = new Intent();
        intent.putExtra("REQUEST_TYPE", this._requestCode);
        this._data = intent;

        // The camera writes to the path that takePicture() stored just before launching, so this
        // callback reads the same shared field.
        File imgFile = new File(AppController.pictureImagePath);

        if (imgFile.exists()) {

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Pixels are turned to match the EXIF orientation, then written back over the same
            // file. The stored JPEG therefore looks upright without relying on the orientation
            // tag.
            // When the EXIF cannot be read, the toast has been shown and the file stays as taken.
            Bitmap imgbmp = getPictureRotateFixed(AppController.pictureImagePath, this);

            if (imgbmp != null) {
                try (FileOutputStream out = new FileOutputStream(imgFile)) {
                    imgbmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // A null bitmap, after an EXIF read failure, still switches to the picture views but
            // shows no image.
            loadPicture(imgbmp);

        }
    });

    ActivityResultLauncher<Intent> takeVideoWithIntent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                AppLogger.INSTANCE.debug("MediaSelectActivity: got video from camera");
                if (result.getResultCode() != RESULT_OK) {
                    AppLogger.INSTANCE.debug("MediaSelectActivity: Video not captured");
                    return;
                }

                this._requestCode = 103;
                this._resultCode = RESULT_OK;

                AppLogger.INSTANCE.debug("MediaSelectActivity: videoIntent: " + result.getData());
                Intent intent;
                // Because EXTRA_OUTPUT was given, the capture app may return no intent. A fresh
                // one is then created so that the REQUEST_TYPE extra and the Save result still
                // have a carrier.
                if(result.getData() == null){
                    intent = new Intent();
                }else{
                    intent = result.getData();
                }

                intent.putExtra("REQUEST_TYPE", this._requestCode);
                this._data = intent;

                File videofile = new File(AppController.pictureImagePath);

                // The file exists only if the capture app wrote to the EXTRA_OUTPUT location;
                // otherwise the result codes are set but there is nothing to preview.
                if (videofile.exists()) {
                    AppLogger.INSTANCE.debug("MediaSelectActivity: loading video");
                    loadVideo(Uri.fromFile(videofile));
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppLogger.INSTANCE.debug("MediaSelectActivity: Creating Media Select Activity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_select);

        this.initViews();

        if(getIntent().hasExtra("allowVideo")){
            allowVideo = getIntent().getBooleanExtra("allowVideo", true);
        }

        if(allowVideo){
            this.ibVideo.setVisibility(View.VISIBLE);
            this.tvVideo.setVisibility(View.VISIBLE);
        } else {
            this.ibVideo.setVisibility(View.GONE);
            this.tvVideo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        AppLogger.INSTANCE.debug("MediaSelectActivity: onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // These are kept across recreation, for example while a camera or picker app is in front,
        // so that Save can still return the result once the activity comes back.
        outState.putInt("requestCode", this._requestCode);
        outState.putInt("resultCode", this._resultCode);
        outState.putParcelable("data", this._data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLogger.INSTANCE.debug("MediaSelectActivity: onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        this._requestCode = savedInstanceState.getInt("requestCode");
        this._resultCode = savedInstanceState.getInt("resultCode");
        this._data = savedInstanceState.getParcelable("data");
    }

    private void initViews() {
        AppLogger.INSTANCE.debug("MediaSelectActivity: initializing views");
        ibLibrary  = findViewById(R.id.ibLibrary);
        ibPhoto = findViewById(R.id.ibPhoto);
        ibVideo = findViewById(R.id.ibVideo);
        tvVideo = findViewById(R.id.tvVideo);

        bSave = findViewById(R.id.bSave);
        bCancel = findViewById(R.id.bCancel);
        bEdit = findViewById(R.id.bEdit);

        imgPreview = findViewById(R.id.ivPreview);
        vidPreview = findViewById(R.id.vvPreview);

        ibLibrary.setOnClickListener(this);
        ibPhoto.setOnClickListener(this);
        ibVideo.setOnClickListener(this);
        bSave.setOnClickListener(this);
        bCancel.setOnClickListener(this);
        bEdit.setOnClickListener(this);

        // Runs last because it fills imgPreview or vidPreview, which have to be bound first.
        checkContainer();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLibrary:
                AppLogger.INSTANCE.debug("MediaSelectActivity: onClick - ibLibrary");
                getMedia();
                break;
            case R.id.ibPhoto:
                AppLogger.INSTANCE.debug("MediaSelectActivity: onClick - ibPhoto");
                takePicture();
                break;
            case R.id.ibVideo:
                AppLogger.INSTANCE.debug("MediaSelectActivity: onClick - ibVideo");
                getVideo();
                break;
            case R.id.bSave:
                AppLogger.INSTANCE.debug("MediaSelectActivity: onClick - bSave");
                // If no media was ever obtained, _data is null and the activity finishes without
                // calling setResult, so the caller gets the default result.
                if(this._data != null){
                    this._data.putExtra("REQUEST_TYPE", this._requestCode);
                    AppController.setImageContainer(null);
                    setResult(this._resultCode, this._data);
                }
                finish();
                break;
            case R.id.bCancel:
                AppLogger.INSTANCE.debug("MediaSelectActivity: onClick - bCancel");
                // Clears the shared path as well, so that a later onResume in a new instance does
                // not reload this media.
                AppController.pictureImagePath = null;
                AppController.setImageContainer(null);
                finish();
                break;
            case R.id.bEdit:
                AppLogger.INSTANCE.debug("MediaSelectActivity: onClick - bEdit");
                // The edit screen works from the shared path; when it closes, onResume reloads the
                // picture from that path.
                Intent intent  = new Intent(this, PreviewActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        AppLogger.INSTANCE.debug("MediaSelectActivity: onResume");
        super.onResume();

        if(AppController.pictureImagePath != null){
            AppLogger.INSTANCE.debug("MediaSelectActivity.onResume: AppController.pictureImagePath: " + AppController.pictureImagePath);
            // Reloads the picture on every resume from the shared path, which picks up edits made
            // in PreviewActivity. Any path containing ".mp4" is treated as a video and skipped
            // here.
            if(!AppController.pictureImagePath.contains(".mp4")){
                Bitmap imgbmp = Utilities.getBitmap(AppController.pictureImagePath);
                loadPicture(imgbmp);
            }
            // When a path exists but no result was recorded, for example for a picture that
            // reached the shared path another way, a default image result (101, RESULT_OK) is
            // built so that Save returns something.
            if(this._data == null){
                AppLogger.INSTANCE.debug("MediaSelectActivity.onResume: _data is null");
                this._data = new Intent();
                this._requestCode = 101;
                this._resultCode = RESULT_OK;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.INSTANCE.debug("MediaSelectActivity.onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // This receives the trimmer's result (request 102). Only a cancel is handled: the player
        // is prepared again if it is not playing. The request code itself is not checked.
        if (resultCode == RESULT_CANCELED) {
            if(exoPlayer != null){
                if(!exoPlayer.isPlaying()){
                    exoPlayer.prepare();
                }
            }
        }

    }

    private void takePicture()
    {
        AppLogger.INSTANCE.debug("MediaSelectActivity: taking picture");

        SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = timeStamp.format(new Date());

        String picturePath = timestamp + ".jpg";

        // The path is stored before the launch because the TakePicture callback reads it to find
        // the written file. The FileProvider authority is the package name plus ".provider" and
        // must match the provider declared for this app.
        AppController.pictureImagePath = getExternalCacheDir().getAbsolutePath() + "/"+ picturePath;
        File file = new File(AppController.pictureImagePath);
        Uri outputUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

        this.takePicture.launch(outputUri);
    }

    private void getMedia(){

        AppLogger.INSTANCE.debug("MediaSelectActivity: getting media");
        Intent intent = new Intent(Intent.ACTION_PICK);

        String[] mimeTypes = new String[] {"image/*", "video/*"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        this.pickMedia.launch(intent);
    }

    private void getVideo(){
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // When no app can handle video capture, the tap does nothing.
        if (videoIntent.resolveActivity(getPackageManager()) != null) {

            AppLogger.INSTANCE.debug("MediaSelectActivity: getting video");
            SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timestamp = timeStamp.format(new Date());

            String picturePath = timestamp + ".mp4";
            AppController.pictureImagePath = getExternalCacheDir().getAbsolutePath() + "/" + picturePath;
            File file = new File(AppController.pictureImagePath);
            AppLogger.INSTANCE.debug("MediaSelectActivity: video will be loaded into this url: " + AppController.pictureImagePath);

            Uri outputUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

            // The limit is in seconds; 15 matches the 15000 ms threshold that sends longer picked
            // videos to the trimmer. A quality of 0 asks MediaStore for low quality.
            videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
            videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            videoIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            this.takeVideoWithIntent.launch(videoIntent);
        }
    }
    public void trimVideo(String inputPath) {

        AppLogger.INSTANCE.debug("MediaSelectActivity: trimming video");
        Intent intent = new Intent(this, TrimmerActivity.class);
        intent.putExtra("VIDEO_PATH", inputPath);
        // Started with request code 102 through the older result API, so its outcome arrives in
        // onActivityResult rather than in a launcher callback.
        startActivityForResult(intent, 102);

    }

    private void loadVideo(Uri videoFile){

        AppLogger.INSTANCE.debug("MediaSelectActivity: loading video");
        showVideoViews();

        // A single player is created on first use and reused for later videos, with only its media
        // item replaced; onDestroy releases it.
        if(exoPlayer == null){
            exoPlayer = new ExoPlayer.Builder(this).build();
            vidPreview.setPlayer(exoPlayer);
        }

        MediaItem mediaItem = MediaItem.fromUri(videoFile);
        exoPlayer.setMediaItem(mediaItem);

        exoPlayer.prepare();

    }

    private void loadPicture(Bitmap bitmap) {
        AppLogger.INSTANCE.debug("MediaSelectActivity: loading picture");
        showPictureViews();
        if(bitmap != null){
            imgPreview.setImageBitmap(bitmap);
        }
    }

    private Bitmap getPictureRotateFixed(String path, Context context) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // Only the three pure-rotation EXIF values rotate the image. Normal, undefined and
            // mirrored orientations keep an identity matrix. For example, a 4000x3000 image tagged
            // ROTATE_90 comes out as 3000x4000.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
        } catch (IOException e) {
            Toast.makeText(context, "Error fixing up the picure rotate", Toast.LENGTH_LONG).show();
            return null;
        }
    }




    @Override
    public void onDestroy(){
        AppLogger.INSTANCE.debug("MediaSelectActivity: Destroying Media Select Activity");
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        super.onDestroy();
    }

    private void checkContainer(){
        AppLogger.INSTANCE.debug("MediaSelectActivity: checking container");
        ImageContainer container = AppController.getImageContainer();
        if(container != null){
            // A remote URL takes precedence over a local photo, and a local photo over a local
            // video.
            if(container.getPhoto_url() != null){

                String[] url = new String[1];
                url[0] = container.getPhoto_url();
                // The URL is cut just after the first ".jpg", ".png" or ".mp4", checked in that
                // order, so that anything after the extension is dropped: "a/b.jpg?x=1" becomes
                // "a/b.jpg". Pictures are downloaded into imgPreview, and videos are streamed from
                // the cut URL.
                if(url[0].contains(".jpg")){
                    int endIndex = url[0].indexOf(".jpg");
                    url[0] = url[0].substring(0, endIndex + 4);

                    showPictureViews();

                    DownloadPictureTask downloadPictureTask = new DownloadPictureTask(this, imgPreview);
                    downloadPictureTask.execute(url);
                } else if(url[0].contains(".png")){
                    int endIndex = url[0].indexOf(".png");
                    url[0] = url[0].substring(0, endIndex + 4);

                    showPictureViews();

                    DownloadPictureTask downloadPictureTask = new DownloadPictureTask(this, imgPreview);
                    downloadPictureTask.execute(url);
                } else if(url[0].contains(".mp4")){
                    int endIndex = url[0].indexOf(".mp4");
                    Uri myUri = Uri.parse(url[0].substring(0, endIndex + 4));
                    loadVideo(myUri);
                }

            } else if(container.getLocal_photo() != null) {
                    imageBitmap = container.getLocal_photoBitmap();
                    if (imageBitmap != null) {
                        Log.e("jake", " setting image as preview");
                    }
                    loadPicture( imageBitmap);

            } else if(container.getLocal_video() != null){
                loadVideo(container.getLocal_videoURI());

            }
        }
    }

    private void showVideoViews(){
        AppLogger.INSTANCE.debug("MediaSelectActivity: showing video views");
        vidPreview.setVisibility(View.VISIBLE);
        imgPreview.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the edit button's space in the layout, so nothing
        // shifts when switching between picture and video.
        bEdit.setVisibility(View.INVISIBLE);
    }

    private void showPictureViews(){
        AppLogger.INSTANCE.debug("MediaSelectActivity: showing picture views");
        bEdit.setVisibility(View.VISIBLE);
        imgPreview.setVisibility(View.VISIBLE);
        vidPreview.setVisibility(View.GONE);
    }
}
