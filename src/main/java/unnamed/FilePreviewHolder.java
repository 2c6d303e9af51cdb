package unnamed;

import com.lorroza.app.ui.FilePreviewActivity;

/**
 * Holds the activity given at construction; the reference never changes.
 */
public final class FilePreviewHolder extends BaseHolder{
    public final FilePreviewActivity activity;

    public FilePreviewHolder(FilePreviewActivity filePreviewActivity) {
        this.activity = filePreviewActivity;
    }

}
