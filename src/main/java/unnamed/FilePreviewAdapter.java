/*
 * Backs a RecyclerView that shows each PDF page as a full-width image. getItemCount reads the
 * activity's pageCount. Each bind opens one page through the activity's shared PdfRenderer,
 * renders it into a new bitmap and closes it, all while holding pdfLock. The renderer and lock are
 * owned by the activity, so any other code that opens pages must take the same lock.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorroza.app.ui.FilePreviewActivity;

/**
 * The PDF's pages in FilePreviewActivity's list. Holds the activity given at construction; the
 * reference never changes.
 */
public final class FilePreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final FilePreviewActivity activity;

    public FilePreviewAdapter(FilePreviewActivity filePreviewActivity) {
        this.activity = filePreviewActivity;
    }

    @Override
    public int getItemCount() {
        return this.activity.pageCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Match-parent width and wrap-content height with adjusted bounds let the image take the
        // bitmap's aspect ratio.
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setAdjustViewBounds(true);
        return new RecyclerView.ViewHolder(imageView) {};
    }

    /** Renders the page at the screen's width under pdfLock. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Bitmap bitmap;
        // PdfRenderer allows only one open page at a time, so the page is opened and closed inside
        // the lock before another bind, or other holders of the lock, can open the next one.
        synchronized (this.activity.pdfLock) {
            PdfRenderer.Page page = this.activity.renderer.openPage(position);
            int width = this.activity.getResources().getDisplayMetrics().widthPixels;
            // Integer arithmetic keeps the page's proportions. A 612 by 792 page on a
            // 1080-pixel-wide screen gives 1080 * 792 / 612 = 1397 rows.
            bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
            // Rendering does not paint a background, so the bitmap is filled white first, or
            // transparent areas would show through.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
        }
        ((ImageView) holder.itemView).setImageBitmap(bitmap);
    }

}
