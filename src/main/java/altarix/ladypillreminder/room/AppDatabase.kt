/*
 * Room database holding the single pills table, exposing its DAO through pillsDao.
 */
package altarix.ladypillreminder.room

import androidx.room.Database
import androidx.room.RoomDatabase
import altarix.ladypillreminder.room.models.PillModel

@Database(entities = [PillModel::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pillsDao(): PillDao
}
