/*
 * One row per calendar day, with its date flattened into date_-prefixed columns that the DAO
 * queries filter on.
 */
package altarix.ladypillreminder.room.models

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pills")
data class PillModel (
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,

    @Embedded(prefix = "date_")
    var date: DateModel,

    var note: String? = null,

    var isAchieved: Boolean = false,

    var isPlacebo: Boolean = false
)
