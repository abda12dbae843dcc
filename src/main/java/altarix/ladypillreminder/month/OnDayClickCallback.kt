/*
 * Callback a month adapter uses to report clicks and long clicks on not-taken, taken and refused
 * day cells.
 */
package altarix.ladypillreminder.month

import android.view.View

import altarix.ladypillreminder.room.models.PillModel

interface OnDayClickCallback {
    fun onNotTakenClicked(position: Int, day: Int)
    fun onTakenClicked(position: Int, pillModel: PillModel?)
    fun onTakenLongClicked(
        position: Int, view: View, pillModel: PillModel?
    )
}
