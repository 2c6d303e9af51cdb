/*
 * An activity-result contract that opens a media picker allowing several selections and turns the
 * result into a list of Uris.
 */
package unnamed;

import android.content.Intent;
import android.provider.MediaStore;

/**
 * Picks up to maxItems images or videos (input VisualMediaRequest, result list of Uri).
 */
public final class MultipleVisualContract extends ContractType {
    public final int maxItems;

    public MultipleVisualContract(int maxItems) {
        // The base contract, kind 2, builds the picker intent, and this class only adds the
        // selection limit.
        super(2);
        this.maxItems = maxItems;
    }

    @Override
    public Intent createIntent(Object input) {
        Intent intent = super.createIntent(input);
        // The system photo picker caps the count with EXTRA_PICK_IMAGES_MAX. Other picker intents
        // only get EXTRA_ALLOW_MULTIPLE, which carries no count.
        if (MediaStore.ACTION_PICK_IMAGES.equals(intent.getAction())) {
            return intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, this.maxItems);
        }
        return intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    @Override
    public Object parseResult(int resultCode, Intent data) {
        return uriList(resultCode, data);
    }
}
