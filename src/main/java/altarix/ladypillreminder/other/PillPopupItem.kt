/*
 * Names the two choices the pill card's popup menu passes to its click callback.
 */
package altarix.ladypillreminder.other

enum class PillPopupItem {
    NOTE,
    CHANGE_TAKEN
}
