/*
 * Follows the media flow of one inspection row. A tap on the row's media button starts
 * MediaSelectActivity, which asks a camera or gallery for a picture or video, previews it, can
 * hand it to TrimmerActivity or PreviewActivity, and on Save returns to InspectionActivity, which
 * attaches the file to the row's ProcedureService. Helpers take each started intent, build the
 * next activity from it and feed results back by hand. The static AppController.pictureImagePath
 * carries the current file between these screens, so its value before and after each step is part
 * of what is checked.
 */
package cherry.android.com.cherry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Models.Service.ProcedureService;
import Network.ServerCallsTest;
import Stubs.SignInStandIn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics, so bitmaps are really encoded and decoded; the width and height checks depend
 * on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSelectActivityTest {

    InspectionActivity inspection;
    ProcedureService service;
    Intent mediaIntent;
    /**
     * Kept so a test can pause, resume or destroy the media screen.
     */
    ActivityController<MediaSelectActivity> controller;
    MediaSelectActivity media;

    @Before
    public void openInspection() {
        // FileProvider keeps its roots by authority; each test has its own cache directory.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The path is static and would otherwise carry over from another test.
        AppController.pictureImagePath = null;
        SignInStandIn.signIn(RuntimeEnvironment.getApplication());
        // The model behind row 0, checked after Save.
        service = SignInStandIn.selectInspection().getServices().get(0);
        inspection = Robolectric.buildActivity(InspectionActivity.class).setup().get();
    }

    /** Media on the first row, as a user taps it. */
    private void openMedia() {
        openMedia(0);
    }

    private void openMedia(int row) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = inspection.findViewById(R.id.rvServices);
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.bMedia).performClick();
        // The media screen is built here from the intent the inspection screen started.
        mediaIntent = shadowOf(inspection).getNextStartedActivity();
        controller = Robolectric.buildActivity(MediaSelectActivity.class, mediaIntent).setup();
        media = controller.get();
    }

    /**
     * Save on the media screen; its result goes back to the inspection screen, which forgets the
     * path. Returns the path that was saved.
     */
    private String saveMedia() {
        // Read before Save, since handing the result back clears it.
        String path = AppController.pictureImagePath;
        media.bSave.performClick();
        assertTrue(media.isFinishing());
        // Delivers the media screen's result to the inspection screen, as the system would.
        shadowOf(inspection).receiveResult(mediaIntent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
        assertNull(AppController.pictureImagePath);
        return path;
    }

    /** The host's camera or gallery answers the request that the media screen started. */
    private Intent answer(Intent data) {
        // The intent the media screen started for camera or gallery; it is returned as the request
        // being answered.
        Intent request = shadowOf(media).getNextStartedActivity();
        // Data is null for the camera, which writes to the path it was given.
        shadowOf(media).receiveResult(request, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private Intent pick(File file) {
        // Answers with a content URI from the app's FileProvider authority, as a gallery would.
        return answer(new Intent().setData(FileProvider.getUriForFile(media, "cherry.android.com.cherry.provider", file)));
    }

    /**
     * A red JPEG of the given size whose EXIF orientation tag is then set, so the app has to read
     * the tag to show it the right way.
     */
    private static File picture(String path, int width, int height, String orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return new File(path);
    }

    private File cacheFile(String name, byte[] content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** The device's decoder: the duration of the video that the picker's copy is named after. */
    private static void videoLasts(long millis) {
        // The copy is named after the second in which it is made, in this format. Durations are
        // registered for the six names from one second before now to four seconds after, so the
        // copy made during the test matches one of them.
        long now = System.currentTimeMillis();
        for (long time = now - 1000; time < now + 5000; time += 1000) {
            String path = RuntimeEnvironment.getApplication().getExternalCacheDir() + "/"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(time)) + ".mp4";
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        }
    }

    /** A video picked from the gallery. */
    private void pickVideo() throws IOException {
        // Only a few bytes; the tests rely on registered metadata, not on real video.
        File clip = cacheFile("clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        openMedia();
        // The library button starts the gallery request that pick answers.
        media.ibLibrary.performClick();
        pick(clip);
    }

    private static Bitmap shown(MediaSelectActivity activity) {
        // The preview holds a BitmapDrawable whenever a picture is shown.
        return ((BitmapDrawable) activity.imgPreview.getDrawable()).getBitmap();
    }

    @Test
    public void appStartsAndMediaScreenFindsItsViews() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        openMedia();
        // Every view the screen exposes as a field must have been found.
        for (View view : new View[] {media.ibLibrary, media.ibPhoto, media.ibVideo, media.tvVideo,
                media.bSave, media.bCancel, media.bEdit, media.imgPreview, media.vidPreview}) {
            assertNotNull(view);
        }
        assertEquals(View.VISIBLE, media.ibVideo.getVisibility());
        // Opening media makes the row's service the image container.
        assertEquals(service, AppController.getImageContainer());
    }

    @Test
    public void takenPhotoIsTurnedUprightAndKeptOnTheService() throws IOException {
        openMedia();
        // The camera request is made with pictureImagePath already set; the test writes the photo
        // there, as a camera would.
        media.ibPhoto.performClick();
        String path = AppController.pictureImagePath;
        picture(path, 40, 20, "6");
        Intent request = answer(null);

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The 40 by 20 picture tagged with orientation 6 is shown 20 wide, so it was turned
        // upright.
        assertEquals(20, shown(media).getWidth());
        saveMedia();
        assertEquals(path, service.getLocal_photo());
        // The file itself is rewritten upright, so it is now 40 high.
        assertEquals(40, BitmapFactory.decodeFile(path).getHeight());

        // Media on the next row starts with nothing chosen, and Save there attaches nothing.
        openMedia(1);
        // A new row starts with no preview, since the previous save cleared the path.
        assertNull(media.imgPreview.getDrawable());
        saveMedia();
        // Save with nothing chosen leaves row 1 without media.
        assertFalse(AppController.getSelectedInspection().getServices().get(1).hasMedia());
    }

    @Test
    public void pickedImageIsCopiedAsJpegAndPreviewed() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File picked = cacheFile("picked.png", png.toByteArray());
        openMedia();
        media.ibLibrary.performClick();
        // A PNG is picked, but what lands at pictureImagePath is a JPEG copy.
        pick(picked);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without inJustDecodeBounds this decodes the whole file, but only outMimeType is read.
        BitmapFactory.decodeFile(AppController.pictureImagePath, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(30, shown(media).getWidth());
        String saved = saveMedia();
        assertEquals(saved, service.getLocal_photo());
    }

    @Test
    public void pickedShortVideoIsPreviewedAndKept() throws Exception {
        // 9000 ms is short enough not to be trimmed; the 40000 ms video below goes to the trimmer.
        videoLasts(9000);
        pickVideo();

        assertEquals(View.VISIBLE, media.vidPreview.getVisibility());
        assertNotNull(media.vidPreview.getPlayer());
        String saved = saveMedia();
        assertEquals(saved, service.getLocal_video());

        // Closing the screen releases the player and its playback thread.
        Thread playback = media.exoPlayer.getPlaybackLooper().getThread();
        // Destroying must end the playback thread captured above; join waits up to five seconds
        // before the check.
        controller.destroy();
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void pickedVideoWithoutADurationIsPreviewed() throws IOException {
        pickVideo();

        assertEquals(View.VISIBLE, media.vidPreview.getVisibility());
        // With no known duration, no trimmer is started.
        assertNull(shadowOf(media).getNextStartedActivity());
    }

    @Test
    public void pickedLongVideoIsTrimmedIntoANewFile() throws IOException {
        videoLasts(40000);
        pickVideo();

        Intent trim = shadowOf(media).getNextStartedActivity();
        // The trimmer gets the copy's path in VIDEO_PATH.
        String copy = trim.getStringExtra("VIDEO_PATH");
        byte[] samples = {1, 2, 3, 4, 5, 6};
        // Registers one track on the copy, so the trimmer can read its samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy), MediaFormat.createVideoFormat("video/avc", 16, 16), samples);
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, trim).setup().get();

        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        assertNotEquals(copy, AppController.pictureImagePath);
        // The trimmed file is a new file that holds exactly the registered samples.
        assertArrayEquals(samples, Files.readAllBytes(new File(AppController.pictureImagePath).toPath()));
        // The trimmer's result goes back to the media screen by hand.
        shadowOf(media).receiveResult(trim, Activity.RESULT_OK, null);
        String saved = saveMedia();
        assertEquals(saved, service.getLocal_video());
    }

    @Test
    public void trimmerThatCannotReadTheVideoCancels() {
        Intent trim = new Intent(RuntimeEnvironment.getApplication(), TrimmerActivity.class).putExtra("VIDEO_PATH", "/missing.mp4");
        // Set so the test can show that a failed trim leaves the path alone.
        AppController.pictureImagePath = "/missing.mp4";
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, trim).setup().get();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimmer).getResultCode());
        assertEquals("The video could not be trimmed.", ShadowToast.getTextOfLatestToast());
        assertEquals("/missing.mp4", AppController.pictureImagePath);
    }

    @Test
    public void recordedVideoIsPreviewedAndKept() throws IOException {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.camera.Record";
        // Registers an activity for ACTION_VIDEO_CAPTURE, so the video request resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        openMedia();
        media.ibVideo.performClick();
        // Writes the recording where the camera was told to put it.
        Files.write(new File(AppController.pictureImagePath).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Intent request = answer(null);

        // The request carries EXTRA_OUTPUT, the place the camera writes to.
        assertNotNull(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(View.VISIBLE, media.vidPreview.getVisibility());
        String saved = saveMedia();
        assertEquals(saved, service.getLocal_video());
    }

    @Test
    public void editRotatesThePictureAndTheScreenShowsItOnResume() throws IOException {
        // Set before the screen opens, so the media screen shows this picture.
        AppController.pictureImagePath = picture(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/edit.jpg", 40, 20, "1").getPath();
        openMedia();
        assertEquals(40, shown(media).getWidth());
        media.bEdit.performClick();
        // Built from the intent that the Edit button started.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(media).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.bRotate).performClick();
        preview.findViewById(R.id.bSave).performClick();
        assertTrue(preview.isFinishing());

        // The media screen reloads the picture on resume: the rotated file is now 20 wide.
        controller.pause().resume();
        assertEquals(20, shown(media).getWidth());
        saveMedia();
        // The saved photo is the rotated one.
        assertEquals(20, service.getLocal_photoBitmap().getWidth());
    }

    @Test
    public void cancelReturnsNothingAndForgetsThePicture() throws IOException {
        AppController.pictureImagePath = picture(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/drop.jpg", 8, 8, "1").getPath();
        openMedia();
        media.bCancel.performClick();

        assertTrue(media.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(media).getResultCode());
        // Cancel forgets both the path and the image container.
        assertNull(AppController.pictureImagePath);
        assertNull(AppController.getImageContainer());
    }

    @Test
    public void mediaAlreadyOnTheServiceIsShown() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(12, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        List<String> asked = new ArrayList<>();
        // A second local server: /pic.jpg answers with the JPEG, and every other path gets 404
        // with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            boolean found = exchange.getRequestURI().toString().equals("/pic.jpg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? jpeg.size() : -1);
            if (found) {
                exchange.getResponseBody().write(jpeg.toByteArray());
            }
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The server sees no query string, as the first recorded URI shows.
            service.setPhoto_url(host + "/pic.jpg?size=large");
            openMedia();
            // The download runs in the background, so the main looper is idled until the preview
            // appears.
            ServerCallsTest.idleUntil(() -> media.imgPreview.getDrawable() != null);
            assertEquals("/pic.jpg", asked.get(0));
            assertEquals(12, shown(media).getWidth());

            service.setPhoto_url(host + "/gone.png");
            openMedia();
            // The 404 ends in a toast instead of a preview.
            ServerCallsTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("The picture could not be downloaded.", ShadowToast.getTextOfLatestToast());
            assertNull(media.imgPreview.getDrawable());
        } finally {
            server.stop(0);
        }

        // With no URL, a local photo is shown directly.
        service.setPhoto_url(null);
        service.setLocal_photo(picture(RuntimeEnvironment.getApplication().getExternalCacheDir() + "/own.jpg", 14, 7, "1").getPath());
        openMedia();
        assertEquals(14, shown(media).getWidth());

        service.setLocal_photo(null);
        // With no photo at all, a local video is shown in the player.
        service.setLocal_video(cacheFile("own.mp4", new byte[] {0, 0, 0, 24}).getPath());
        openMedia();
        assertEquals(View.VISIBLE, media.vidPreview.getVisibility());
    }

    @Test
    public void pickedFileThatIsNeitherImageNorVideoIsRefused() throws IOException {
        // A text file is neither an image nor a video.
        File notes = cacheFile("notes.txt", "brakes".getBytes());
        openMedia();
        media.ibLibrary.performClick();
        pick(notes);

        assertEquals("The selected file is not an image or video.", ShadowToast.getTextOfLatestToast());
        // A refused file leaves no path and no preview.
        assertNull(AppController.pictureImagePath);
        assertEquals(View.GONE, media.vidPreview.getVisibility());
        assertNull(media.imgPreview.getDrawable());
    }
}
