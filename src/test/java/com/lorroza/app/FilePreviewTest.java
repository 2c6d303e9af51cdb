/*
 * Tests FilePreviewActivity as reached through the file.preview bridge, and the pan and pinch-zoom
 * arithmetic of ZoomableRecyclerView directly. open() launches the main activity offline, calls
 * the bridge, builds the preview activity from the intent it started, and waits for the failure
 * text, since every PDF open ends there on this host. zoomView() lays the view out at 1000x500, so
 * offset bounds follow from the scale alone.
 */
package com.lorroza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import com.lorroza.app.ui.FilePreviewActivity;
import com.lorroza.app.ui.WebViewActivity;
import com.lorroza.app.ui.widget.ZoomableRecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScaleGestureDetector;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilePreviewTest {
    private static final backend.BackendServer SERVER = AppHarness.SERVER;
    private static final String FAILED = "文件加载失败";

    private static FilePreviewActivity open(String url, String fileName, String downloadUrl) throws Exception {
        // Offline mode is set before the main activity launches.
        AppHarness.online(false);
        WebViewActivity main = AppHarness.launch();
        JSONObject arg = new JSONObject().put("url", url).put("fileName", fileName).put("downloadUrl", downloadUrl);
        AppHarness.call(main.webView, "file.preview", arg.toString());
        // Built from the intent the bridge started, so the activity sees exactly the extras
        // file.preview put in.
        FilePreviewActivity activity = Robolectric.buildActivity(FilePreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(fileName, ((TextView) activity.findViewById(R.id.preview_title)).getText().toString());
        TextView message = activity.findViewById(R.id.preview_message);
        // The download runs off the main thread, so the looper is idled until the message shows
        // the failure.
        assertTrue("failure shown", AppHarness.idleUntil(() -> FAILED.equals(message.getText().toString())));
        return activity;
    }

    /** file.preview opens the screen, which downloads the PDF; the host has no native PdfRenderer, so the open ends on the failure text. */
    @Test
    public void previewDownloadsAndShowsOpenFailure() throws Exception {
        // A sample PDF read relative to the test's working directory and served by the shared
        // backend.
        byte[] body = Files.readAllBytes(new File("examples/manual.pdf").toPath());
        Files.write(new File(SERVER.filesFolder, "manual.pdf").toPath(), body);
        String url = SERVER.baseUrl() + "/files/manual.pdf";
        FilePreviewActivity activity = open(url, "报告.pdf", url + "?dl=1");
        // The download is saved as cache/preview.pdf whatever fileName was passed, here "报告.pdf".
        assertArrayEquals("downloaded", body, Files.readAllBytes(new File(activity.getCacheDir(), "preview.pdf").toPath()));
        // The download button hands downloadUrl to another app as a plain ACTION_VIEW.
        activity.findViewById(R.id.preview_download).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url + "?dl=1", view.getDataString());
    }

    /** A failed download (404) shows the failure text; no download URL hides the download button. */
    @Test
    public void failedDownloadShowsFailure() throws Exception {
        // An empty downloadUrl is given here, which is what hides the button.
        FilePreviewActivity activity = open(SERVER.baseUrl() + "/files/missing.pdf", "missing.pdf", "");
        assertEquals(View.GONE, activity.findViewById(R.id.preview_download).getVisibility());
    }

    /** Pan: ZoomableRecyclerView.clampOffsets keeps offsets in [-(scale-1)*size, 0], both 0 at scale 1. */
    @Test
    public void clampOffsets() {
        ZoomableRecyclerView view = zoomView();
        view.scale = 2f;
        view.offsetX = 100f;
        view.offsetY = -2000f;
        // At scale 2, x runs from -(2-1)*1000 = -1000 to 0, so 100 becomes 0. y runs from
        // -(2-1)*500 = -500 to 0, so -2000 becomes -500.
        view.clampOffsets();
        assertEquals(0f, view.offsetX, 0f);
        assertEquals(-500f, view.offsetY, 0f);
        view.offsetX = -700f;
        // -700 lies inside [-1000, 0] and is left as is.
        view.clampOffsets();
        assertEquals(-700f, view.offsetX, 0f);
        view.scale = 1f;
        // At scale 1 both ranges shrink to [0, 0].
        view.clampOffsets();
        assertEquals(0f, view.offsetX, 0f);
    }

    /** Pinch zoom: zoom stays within 1..4, the focus point stays in place, offsets clamped. */
    @Test
    public void pinchZoomLimits() {
        ZoomableRecyclerView view = zoomView();
        ScaleGestureDetector detector = view.scaleDetector;
        ShadowScaleGestureDetector shadow = shadowOf(detector);
        // The focus point is the centre of the 1000x500 view.
        shadow.setFocusXY(500f, 250f);
        // Each row holds the detector's factor, then the expected scale, offsetX and offsetY. The
        // factors apply in order from scale 1. Row 1: scale 2, offset = 500 - (500 - 0) * 2 =
        // -500, and y = -250. Row 2: 2 * 3 = 6 is capped at 4, an effective factor of 2, so x =
        // 500 - 1000 * 2 = -1500 and y = 250 - 500 * 2 = -750. Row 3: 4 * 0.1 = 0.4 is raised to
        // 1, and the clamp then zeroes both offsets.
        float[][] steps = {{2f, 2f, -500f, -250f}, {3f, 4f, -1500f, -750f}, {0.1f, 1f, 0f, 0f}};
        for (float[] s : steps) {
            shadow.setScaleFactor(s[0]);
            // onScale must return true so the detector keeps feeding the gesture.
            assertTrue(shadow.getListener().onScale(detector));
            assertEquals(s[1], view.scale, 1e-4f);
            assertEquals(s[2], view.offsetX, 1e-3f);
            assertEquals(s[3], view.offsetY, 1e-3f);
        }
    }

    private static ZoomableRecyclerView zoomView() {
        ZoomableRecyclerView view = new ZoomableRecyclerView(AppHarness.context());
        view.layout(0, 0, 1000, 500);
        return view;
    }
}
