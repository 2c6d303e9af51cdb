/*
 * Turns cursor rows from the offline safety tables into JSONObjects, choosing the columns by kind,
 * and provides error, which always throws. Each mapping reads columns by name, so a missing column
 * makes getColumnIndexOrThrow throw IllegalArgumentException.
 */
package unnamed;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * error fails the current operation with the message. Kinds 7, 8 and 9 map rows of
 * offline_safety_department, offline_safety_workshop and offline_hidden_danger_type with the keys
 * replaceBase reads.
 */
public final class Logger implements RowMapper {
    public final int kind;

    public Logger(int kind) {
        this.kind = kind;
    }

    public static void error(String message) {
        // Never returns normally; callers can treat it as the end of their path.
        throw new IllegalStateException(message);
    }

    @Override
    public final JSONObject map(Cursor cursor) throws JSONException {
        // Kind 7 gives department id and name, kind 8 adds departmentId to the workshop row, and
        // any other kind, 9 included, gives type id and name.
        switch (kind) {
            case 7:
                return new JSONObject().put("id", cursor.getLong(cursor.getColumnIndexOrThrow("department_id")))
                        .put("departmentName", cursor.getString(cursor.getColumnIndexOrThrow("department_name")));
            case 8:
                return new JSONObject().put("id", cursor.getLong(cursor.getColumnIndexOrThrow("workshop_id")))
                        .put("departmentId", cursor.getLong(cursor.getColumnIndexOrThrow("department_id")))
                        .put("workshopName", cursor.getString(cursor.getColumnIndexOrThrow("workshop_name")));
            default:
                return new JSONObject().put("id", cursor.getLong(cursor.getColumnIndexOrThrow("type_id")))
                        .put("typeName", cursor.getString(cursor.getColumnIndexOrThrow("type_name")));
        }
    }
}
