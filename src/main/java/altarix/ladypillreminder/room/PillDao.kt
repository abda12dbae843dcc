/*
 * Room queries over the pills table, looking rows up by the date_day, date_month and date_year
 * columns that PillModel's embedded DateModel produces. Some lookups return plain values and run
 * immediately on the calling thread; others return LiveData that Room refreshes whenever the table
 * changes.
 */
package altarix.ladypillreminder.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import altarix.ladypillreminder.room.models.PillModel

@Dao
interface PillDao {

    @Query("SELECT note FROM pills WHERE id=:id")
    fun getPillNote(id: Int): String

    /**
     * Saving a note also marks the day achieved, so any call, even with a null note, sets
     * isAchieved to true.
     */
    @Query("UPDATE pills SET note=:note, isAchieved=1 WHERE id=:id")
    fun updatePillNote(id: Int, note: String?)

    @Query("SELECT * FROM pills WHERE date_day=:day AND date_month=:month AND date_year=:year")
    fun getPillByYearMonthDay(year: Int, month: Int, day: Int): PillModel?

    @Query("SELECT * FROM pills")
    fun getAllPills(): LiveData<List<PillModel>>

    /**
     * Same query as getPillByYearMonthDay but takes day first; arguments bind by name, so only the
     * Kotlin call order differs.
     */
    @Query("SELECT * FROM pills WHERE date_day=:day AND date_month=:month AND date_year=:year")
    fun getPillByDateSync(day: Int, month: Int, year: Int): PillModel?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(pill: PillModel): Long

    /**
     * Matches the row by primary key and returns the count of rows changed, 0 when id is null or
     * absent.
     */
    @Update
    fun update(pill: PillModel): Int

    @Delete
    fun delete(pill: PillModel)

    @Query("DELETE FROM pills")
    fun deleteAll()

    @Query("SELECT * FROM pills WHERE date_day=:day AND date_month=:month AND date_year=:year")
    fun getPillByDate(day: Int, month: Int, year: Int): LiveData<PillModel?>

    /**
     * Filters on month alone, so month 3 returns March rows from every year stored.
     */
    @Query("SELECT * FROM pills WHERE date_month=:month")
    fun getPillsByMonth(month: Int): LiveData<List<PillModel>>
}
