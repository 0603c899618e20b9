package cherry.android.com.cherry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaSelectActivityTest {

    @Test
    public void appStartsAndMediaScreenFindsItsViews() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        MediaSelectActivity activity = Robolectric.buildActivity(MediaSelectActivity.class).setup().get();
        for (View view : new View[] {activity.ibLibrary, activity.ibPhoto, activity.ibVideo, activity.tvVideo,
                activity.bSave, activity.bCancel, activity.bEdit, activity.imgPreview, activity.vidPreview}) {
            assertNotNull(view);
        }
        assertEquals(View.VISIBLE, activity.ibVideo.getVisibility());
    }
}
