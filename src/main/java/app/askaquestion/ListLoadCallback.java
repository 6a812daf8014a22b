/*
 * Callback that receives a list of DataRecord items together with one boolean flag.
 */
package app.askaquestion;

import com.melvovio.app.utils.DataRecord;

import java.util.List;

public interface ListLoadCallback {
    void onItemsLoaded(List<DataRecord> items, boolean flag);
}
