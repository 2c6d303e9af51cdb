/*
 * Shows one PDF from the launching intent. onCreate sets the title and the optional download
 * button, then starts a worker thread that downloads the file into the cache and opens it. The
 * opening step fills descriptor, renderer and pageCount under pdfLock and posts back to the
 * main-thread handler. That ends in onPdfOpened, which attaches the page adapter, or in
 * onPdfFailed, which shows a message. onDestroy closes the renderer and then its descriptor under
 * the same lock.
 */
package com.lorroza.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lorroza.app.R;
import com.lorroza.app.ui.widget.ZoomableRecyclerView;

import java.io.File;
import java.io.IOException;

import unnamed.ActionRunnable;
import unnamed.FilePreviewAdapter;
import unnamed.H5PackageManager;
import unnamed.PdfPostAction;
import unnamed.StringUtils;

/**
 * Downloads the PDF of extra_pdf_url into the cache, opens it off the main thread (ActionRunnable kind 2,
 * which posts PdfPostAction kind 2 to onPdfOpened or kind 3 to onPdfFailed) and shows its pages.
 */
public final class FilePreviewActivity extends Activity {
    /**
     * Position scrolled to once the pages are shown; 0 is the first page.
     */
    public static final int DEFAULT_PAGE = 0;

    /**
     * Bound to the main looper, so anything posted here, such as the failure action below, runs
     * where views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Guards descriptor, renderer and pageCount, written by ActionRunnable and read by FilePreviewAdapter.
    public final Object pdfLock = new Object();
    /**
     * Read-only file handle the renderer was opened on; it is closed after the renderer in
     * onDestroy.
     */
    public ParcelFileDescriptor descriptor;
    public PdfRenderer renderer;
    public int pageCount;
    private ZoomableRecyclerView pages;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_preview);
        Intent intent = getIntent();
        final String pdfUrl = intent.getStringExtra("extra_pdf_url");
        final String downloadUrl = intent.getStringExtra("extra_download_url");
        ((TextView) findViewById(R.id.preview_title)).setText(intent.getStringExtra("extra_file_name"));
        View download = findViewById(R.id.preview_download);
        // With no download link the button is removed from the layout instead of being left
        // without an action.
        if (StringUtils.isBlank(downloadUrl)) {
            download.setVisibility(View.GONE);
        } else {
            // Hands the link to whichever app handles ACTION_VIEW for it.
            download.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))));
        }
        this.message = findViewById(R.id.preview_message);
        this.pages = findViewById(R.id.preview_pages);
        // Pages are stacked vertically, one list item per page.
        this.pages.setLayoutManager(new LinearLayoutManager(this));
        // The cache name never changes, so each preview overwrites the file left by the one
        // before.
        final File file = new File(getCacheDir(), "preview.pdf");
        // The download and the open both block, so they run on a named worker thread instead of
        // the main thread.
        new Thread(() -> {
            try {
                H5PackageManager.downloadFile(file, pdfUrl);
            } catch (Exception e) {
                // ActionRunnable rejects the missing file and posts the failure.
                Log.e("FilePreviewActivity", "download pdf error", e);
                // Any partly written file is removed, so the open step sees no file at all rather
                // than a broken one.
                file.delete();
            }
            try {
                // Runs synchronously on this worker thread and posts its own outcome to the
                // handler.
                new ActionRunnable(file, 2, this).run();
            } catch (LinkageError e) {
                // PdfRenderer without its native library (as under Robolectric) throws an Error, which
                // ActionRunnable's catch does not take: it fails the same way.
                Log.e("FilePreviewActivity", "open pdf error", e);
                this.handler.post(new PdfPostAction(this, 3));
            }
        }, "pdf-preview").start();
    }

    /** PdfPostAction kind 2: the renderer is open with pageCount > 0. */
    public final void onPdfOpened() {
        this.message.setVisibility(View.GONE);
        // The adapter gets this activity, whose renderer, page count and lock it reads when
        // drawing pages.
        this.pages.setAdapter(new FilePreviewAdapter(this));
        this.pages.scrollToPosition(DEFAULT_PAGE);
    }

    /** PdfPostAction kind 3: the download or the open failed. */
    public final void onPdfFailed() {
        this.message.setText(R.string.preview_failed);
        this.message.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same lock the opener and the adapter take, so closing does not overlap their use of the
        // renderer.
        synchronized (this.pdfLock) {
            try {
                if (this.renderer != null) {
                    // The renderer is closed first, then the descriptor it reads from; either may
                    // still be null if opening never finished.
                    this.renderer.close();
                }
                if (this.descriptor != null) {
                    this.descriptor.close();
                }
            } catch (IOException e) {
                // A close failure is only logged, since the activity is going away in any case.
                Log.e("FilePreviewActivity", "close pdf error", e);
            }
        }
    }
}
