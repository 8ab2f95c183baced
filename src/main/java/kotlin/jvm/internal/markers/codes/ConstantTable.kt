/*
 * Declares nine fixed Int constants in one singleton object, with no logic.
 */
package kotlin.jvm.internal.markers.codes

object ConstantTable {

    /**
     * Const values are inlined at call sites, so changing one means recompiling callers.
     */
    const val CODE_ONE = 1069328856

    const val CODE_TWO = -965002547

    const val CODE_THREE = 1347782412

    const val CODE_FOUR = 1709016566

    const val CODE_FIVE = 160542150

    const val CODE_SIX = 304904765

    const val CODE_SEVEN = 1416951428

    const val CODE_EIGHT = -62216238

    const val CODE_NINE = -1734496732
}
