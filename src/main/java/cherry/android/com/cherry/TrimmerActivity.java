/*
 * Copies every track of the source video sample by sample into a new MP4, stopping at the first
 * sample later than 15 seconds, without re-encoding. On success it stores the new path in
 * AppController.pictureImagePath and returns RESULT_OK; any failure shows a toast and returns
 * RESULT_CANCELED. The work runs in onCreate and the activity finishes at once.
 */
package cherry.android.com.cherry;

import Utils.Utilities;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Keeps the first 15 seconds of the video at extra VIDEO_PATH in a new .mp4 in the cache
 * directory, which AppController.pictureImagePath then names.
 */
public class TrimmerActivity extends AppCompatActivity {

    /**
     * Fifteen seconds in microseconds, the unit of MediaExtractor sample times.
     */
    private static final long MAX_DURATION_US = 15_000_000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The timestamp in the name keeps each trim from overwriting an earlier one.
        File output = new File(getExternalCacheDir(), "trimmed_" + System.currentTimeMillis() + ".mp4");
        try {
            trim(getIntent().getStringExtra("VIDEO_PATH"), output.getAbsolutePath());
            // Set only after trim returns, so a failed trim leaves the old path in place.
            AppController.pictureImagePath = output.getAbsolutePath();
            setResult(RESULT_OK);
        } catch (IOException | RuntimeException e) {
            Log.e("TrimmerActivity", "Trimming failed", e);
            Utilities.showToastLong(this, "The video could not be trimmed.");
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void trim(String input, String output) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(input);
        MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Maps each extractor track index to the muxer track index that addTrack returned.
        int[] tracks = new int[extractor.getTrackCount()];
        // The buffer is at least 1 MiB, raised to the largest KEY_MAX_INPUT_SIZE among the tracks
        // so any one sample fits.
        int bufferSize = 1024 * 1024;
        for (int i = 0; i < tracks.length; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            // Every track is selected, so the extractor returns audio and video samples together.
            extractor.selectTrack(i);
            tracks[i] = muxer.addTrack(format);
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The muxer must start only after all addTrack calls, which is why the track loop runs
        // first.
        muxer.start();
        // Stops when readSampleData returns -1 at the end of the data, or at the first sample past
        // the limit; a sample at 15,000,033 µs ends the copy.
        while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= MAX_DURATION_US) {
            info.offset = 0;
            info.presentationTimeUs = extractor.getSampleTime();
            // The flags are copied so that key frames stay marked in the new file.
            info.flags = extractor.getSampleFlags();
            muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
            extractor.advance();
        }
        // stop writes the finished MP4; the muxer and extractor are released only after it.
        muxer.stop();
        muxer.release();
        extractor.release();
    }
}
