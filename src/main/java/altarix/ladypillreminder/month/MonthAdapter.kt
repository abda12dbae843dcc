/*
 * Shows a list of DayModel entries as RecyclerView cells of five kinds: plain day, rest, taken,
 * refused and not taken. getItemViewType picks the kind for each position from the day's flags and
 * its stored PillModel. onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * hands the position to that holder's bind, which reads daysData directly. submitDays must supply
 * the list before setPillModel edits an entry or any cell binds. Clicks go to the
 * OnDayClickCallback given to attachOnClickCallback, and each listener carries the position it was
 * bound with.
 */
package altarix.ladypillreminder.month

import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import altarix.ladypillreminder.R
import altarix.ladypillreminder.other.animateClick
import altarix.ladypillreminder.other.makeInvisible
import altarix.ladypillreminder.other.show
import altarix.ladypillreminder.room.models.PillModel

class MonthAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Stays null until attachOnClickCallback is called. Every call goes through ?., so with no
     * callback a click only plays its animation.
     */
    private var onAdapterClickCallback: OnDayClickCallback? = null
    private var daysData = listOf<DayModel>()
    /**
     * When true, getItemViewType returns DAY for every position, whatever the day's data says.
     */
    private var isHideRest = false


    fun attachOnClickCallback(callback: OnDayClickCallback) {
        this.onAdapterClickCallback = callback
    }

    /**
     * pos must be a valid index into the list passed to submitDays. The DayModel is changed in
     * place, so the caller's list sees the new record too. notifyItemChanged runs getItemViewType
     * again, which can turn a NOT_TAKEN cell into a TAKEN or REFUSE_TAKE one.
     */
    fun setPillModel(pos: Int, pillModel: PillModel) {
        daysData[pos].pillInDb = pillModel
        notifyItemChanged(pos)
    }

    /**
     * This flips the flag instead of setting it, so a second call shows the full cells again.
     */
    fun setShowOnlyDays() {
        isHideRest = !isHideRest
        notifyDataSetChanged()
    }

    /**
     * The reference is stored, not copied, and the whole list is redrawn.
     */
    fun submitDays(days: List<DayModel>) {
        this.daysData = days
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type ids are ViewTypes ordinals on both sides, so adding or reordering enum values
        // stays consistent. The else branch handles REST.
        return when {
            viewType == ViewTypes.TAKEN.ordinal -> {
                AchievedVH(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.month_view_achieved,
                        parent,
                        false
                    )
                )
            }
            viewType == ViewTypes.NOT_TAKEN.ordinal ->{
                NotAchievedVH(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.month_view_not_achieved,
                        parent,
                        false
                    )
                )
            }
            viewType == ViewTypes.DAY.ordinal ->{
                DayVH(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.month_view_day,
                        parent,
                        false
                    )
                )
            }
            viewType == ViewTypes.REFUSE_TAKE.ordinal->{
                RefuseVH(LayoutInflater.from(parent.context).inflate(
                    R.layout.month_view_refuse_take,
                    parent,
                    false
                ))
            }
            else -> {
                RestVH(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.month_view_rest,
                        parent,
                        false
                    )
                )
            }
        }

    }


    /**
     * Each branch calls its own holder's bind. Any other holder type would be left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DayVH -> {
                holder.bind(position)
            }
            is RestVH -> {
                holder.bind(position)
            }
            is AchievedVH -> {
                holder.bind(position)
            }
            is NotAchievedVH -> {
                holder.bind(position)
            }
            is RefuseVH->
                holder.bind(position)
        }
    }

    /**
     * The order of checks decides the result. The hide flag wins first, then isOutOfTakes over
     * isRest, then isRest over any pill record. For example, a rest day that has a record still
     * shows as REST. With no record the day is NOT_TAKEN, and isAchieved picks TAKEN or
     * REFUSE_TAKE.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            isHideRest -> {
                ViewTypes.DAY.ordinal
            }
            daysData[position].isOutOfTakes -> {
                ViewTypes.DAY.ordinal
            }
            daysData[position].isRest -> {
                ViewTypes.REST.ordinal
            }
            daysData[position].pillInDb!=null && daysData[position].pillInDb?.isAchieved == true -> {
                ViewTypes.TAKEN.ordinal
            }
            daysData[position].pillInDb!=null && daysData[position].pillInDb?.isAchieved == false -> {
                ViewTypes.REFUSE_TAKE.ordinal
            }
            else -> ViewTypes.NOT_TAKEN.ordinal
        }
    }


    override fun getItemCount(): Int {
        return daysData.size
    }

    /**
     * The view rotates 0→10→0→-10→0 degrees over position × 50 ms. Position 0 gets 0 ms and
     * position 10 gets 500 ms, so later cells wobble longer.
     */
    private fun animateAppear(v: View, position: Int) {
        ObjectAnimator.ofFloat(
            v,
            View.ROTATION,
            0f,
            10f,
            0f,
            -10f,
            0f
        ).apply {
            duration = position * 50L
        }.start()
    }

    /**
     * The else branch clears the background because holders are recycled. Without it, a reused
     * view would keep today's highlight.
     */
    private fun setCurrentDay(v: View, isCurrentDay: Boolean) {
        if (isCurrentDay) {
            v.setBackgroundResource(R.drawable.bg_today)
        } else {
            v.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Shows a taken day. A click reports to the callback only when the record has a note. A long
     * click always reports.
     */
    inner class AchievedVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(pos: Int) {
            val v = itemView
            val currentDay = daysData[pos]

            animateAppear(v, pos)
            setCurrentDay(v, currentDay.isToday)

            // Set on every bind because a recycled view may still show the previous day's note
            // marker.
            if (currentDay.pillInDb?.note != null) {
                v.findViewById<View>(R.id.monthPillAchievedNote).show()
            } else {
                v.findViewById<View>(R.id.monthPillAchievedNote).makeInvisible()
            }

            v.findViewById<TextView>(R.id.monthPillAchievedTitle).apply {
                text = "${currentDay.dayName}, ${currentDay.day}"
            }

            v.findViewById<FrameLayout>(R.id.monthPillAchievedContainer).apply {
                // Setting the listener on each bind replaces the old one. It keeps the pos and
                // currentDay from this bind.
                setOnClickListener {
                    val iv = v.findViewById<ImageView>(R.id.monthPillAchieved)
                    iv.animateClick()

                    if (currentDay.pillInDb?.note != null) {
                        onAdapterClickCallback?.onTakenClicked(pos, currentDay.pillInDb)
                    }

                }
                setOnLongClickListener {
                    onAdapterClickCallback?.onTakenLongClicked(
                        pos,
                        v.findViewById(R.id.monthPillAchieved),
                        currentDay.pillInDb
                    )
                    // Returning true consumes the long press, so the plain click handler does not
                    // also run.
                    true
                }
            }

        }
    }

    // inner classes

    inner class NotAchievedVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(pos: Int) {
            val v = itemView
            val currentDay = daysData[pos]
            animateAppear(v, pos)
            setCurrentDay(v, currentDay.isToday)

            // The click goes to the callback with the day number. Non-clickable days need the
            // listener removed so a recycled container does not keep an earlier day's handler.
            if (currentDay.isClickable) {
                v.findViewById<FrameLayout>(R.id.notAchievedContainer).setOnClickListener {
                    val iv = v.findViewById<ImageView>(R.id.monthPillFilled)
                    iv.animateClick()
                    onAdapterClickCallback?.onNotTakenClicked(
                        pos,
                        currentDay.day
                    )
                }
            } else {
                v.findViewById<FrameLayout>(R.id.notAchievedContainer).setOnClickListener(null)
            }

        }
    }

    /**
     * Shows a refused day. Unlike AchievedVH, a click always reaches onTakenClicked, and a long
     * click passes the container view instead of the image.
     */
    inner class RefuseVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(pos: Int) {
            val v = itemView
            val currentDay = daysData[pos]
            animateAppear(v, pos)
            setCurrentDay(v, currentDay.isToday)
            if (currentDay.pillInDb?.note != null) {
                v.findViewById<View>(R.id.monthPillRefusedNote).show()
            } else {
                v.findViewById<View>(R.id.monthPillRefusedNote).makeInvisible()
            }
            v.findViewById<TextView>(R.id.monthPillRefusedTitle).apply {
                text = "${currentDay.dayName}, ${currentDay.day}"
            }

            v.findViewById<FrameLayout>(R.id.monthPillRefusedContainer).apply {
                setOnClickListener {
                    val iv = v.findViewById<ImageView>(R.id.monthPillRefused)
                    iv.animateClick()
                    onAdapterClickCallback?.onTakenClicked(pos, currentDay.pillInDb)
                }
                setOnLongClickListener {
                    onAdapterClickCallback?.onTakenLongClicked(
                        pos,
                        v.findViewById(R.id.monthPillRefusedContainer),
                        currentDay.pillInDb
                    )
                    true
                }
            }
        }
    }

    /**
     * Shows the day number and name. It has no click handling, and only the number text is
     * animated.
     */
    private inner class DayVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(pos: Int) {
            val v = itemView
            val currentDay = daysData[pos]
            animateAppear(v.findViewById(R.id.monthDayText), pos)
            v.findViewById<TextView>(R.id.monthDayText).text =
                currentDay.day.toString()
            v.findViewById<TextView>(R.id.monthDayTitle).text =
                currentDay.dayName
            setCurrentDay(v, currentDay.isToday)

        }
    }

    /**
     * Only the animation and today's highlight are applied. No day data is displayed.
     */
    private inner class RestVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(pos: Int) {
            val v = itemView
            animateAppear(v, pos)
            val currentDay = daysData[pos]
            setCurrentDay(v, currentDay.isToday)

        }
    }

    /**
     * The ordinals serve as RecyclerView view type ids.
     */
    enum class ViewTypes {
        NOT_TAKEN,
        TAKEN,
        REFUSE_TAKE,
        REST,
        DAY
    }
}
