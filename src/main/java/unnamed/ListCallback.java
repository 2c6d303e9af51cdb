/*
 * Receives either a loaded list or a single scan frame result.
 */
package unnamed;

import java.util.List;

public interface ListCallback {
	void onListLoaded(List list);
	void onResultReceived(ScanFrameResult result);
}
