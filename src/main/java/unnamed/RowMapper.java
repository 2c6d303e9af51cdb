/*
 * Callback that turns one cursor row into a JSONObject; it may throw JSONException.
 */
package unnamed;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the cursor's current row to JSON.
 */
public interface RowMapper {
    JSONObject map(Cursor cursor) throws JSONException;
}
