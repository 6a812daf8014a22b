/*
 * Per-item callbacks for selection, removal, change, errors and toggle results with a message.
 */
package repository

import com.melvovio.app.utils.DataRecord

interface ItemActionListener {
    fun onItemSelected(item: DataRecord)
    fun onItemRemoved(item: DataRecord)
    fun onItemChanged(item:DataRecord)
    fun onItemError(message: String)
    fun onItemToggle(message: String, result: Boolean)
}
