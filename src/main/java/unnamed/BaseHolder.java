package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView adapter base of FilePreviewHolder.
 */
public abstract class BaseHolder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
}
