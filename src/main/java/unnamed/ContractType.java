/*
 * Describes each kind of request in two halves. createIntent builds the intent for an input, and
 * parseResult turns the returned code and data into the value the callback receives. BaseActivity
 * pairs one with each launcher and calls parseResult for activity results and for permission
 * answers, giving the latter a result code it derives from the grant and null data.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * kind 0 opens a document (input mime types, result Uri or null), 1 opens several (result list of
 * Uri), 2 picks an image or video (input VisualMediaRequest, result Uri or null), 3 takes a
 * picture into the input Uri (result Boolean), 4 asks for a permission (input its name, result
 * Boolean granted), 5 starts the input Intent (result LauncherResult).
 */
public class ContractType {
    public final int kind;

    public ContractType(int kind) {
        this.kind = kind;
    }

    public Intent createIntent(Object input) {
        switch (this.kind) {
            case 0:
            case 1:
                // Kinds 0 and 1 share this intent, and only the allow-multiple flag differs. The
                // document picker needs a type, so it gets the catch-all type, which the
                // mime-types extra then narrows.
                return new Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_MIME_TYPES, (String[]) input)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, this.kind == 1).setType("*/*");
            case 2:
                Object mediaType = ((VisualMediaRequest) input).mediaType;
                String mime = mediaType instanceof ImageOnly ? "image/*" : mediaType instanceof VideoOnly ? "video/*" : null;
                // The system photo picker exists from API 33; before it the document picker takes the types.
                if (Build.VERSION.SDK_INT >= 33) {
                    Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    // With no type set, the photo picker offers both images and videos.
                    return mime == null ? intent : intent.setType(mime);
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(mime == null ? "*/*" : mime);
                // With no single type, the catch-all type is narrowed by the two mime types in the
                // extra.
                return mime != null ? intent : intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
            case 3:
                // The camera app writes the picture to the caller's uri rather than returning it
                // in the result.
                return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, (Uri) input);
            default:
                // Any kind not listed above casts the input to Intent and starts it unchanged.
                return (Intent) input;
        }
    }

    public Object parseResult(int resultCode, Intent data) {
        switch (this.kind) {
            case 0:
            case 2:
                // A cancel or missing data gives null rather than an exception.
                return resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            case 1:
                return uriList(resultCode, data);
            case 3:
            case 4:
                // A permission answer arrives as RESULT_OK only when it was granted, so this
                // yields true for granted.
                return resultCode == Activity.RESULT_OK;
            default:
                // The raw code and data are passed on for the caller to read, as the file-chooser
                // branch in ActionHandler does.
                return new LauncherResult(resultCode, data);
        }
    }

    /** The picked uris in data and its clip data, each once; empty when nothing came back. */
    public static ArrayList<Uri> uriList(int resultCode, Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        // A cancel or no data gives an empty list, never null.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return uris;
        }
        if (data.getData() != null) {
            uris.add(data.getData());
        }
        ClipData clipData = data.getClipData();
        // The null check in the loop condition ends the loop at once when there is no clip data.
        for (int i = 0; clipData != null && i < clipData.getItemCount(); i++) {
            Uri uri = clipData.getItemAt(i).getUri();
            // Skips items without a uri and any repeat, such as the uri already added from
            // getData.
            if (uri != null && !uris.contains(uri)) {
                uris.add(uri);
            }
        }
        return uris;
    }
}
