package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implementations receive each RecyclerView through handle; there is no default behaviour.
 */
public abstract class ActionHandler2 {
    public abstract void handle(RecyclerView recyclerView);
}
