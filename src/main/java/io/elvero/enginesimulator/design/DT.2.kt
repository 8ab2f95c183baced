/*
 * Holds named colors for the simulator's screens as read-only properties of the nested Colors
 * object, read as DT.Colors.name. Most entries wrap a hex literal in DTColor. The rest reuse an
 * earlier entry by name, so linked controls keep matching: pressed engine option colors come from
 * the checked custom-drive colors, which come from the bench primary values.
 */
package io.elvero.enginesimulator.design

object DT {

    /**
     * Kotlin builds an object once, on first access, so all of these entries are created together
     * the first time any Colors member is read.
     */
    object Colors {

        val benchControlsColor = DTColor(0xE4E8E3)
        val benchMenuBackground = DTColor(0x1A211E)
        val benchMenuColor = DTColor(0xA3ACA7)
        val benchSettingsBorderTopColor = DTColor(0x41494A)
        val configAdColor = DTColor(0x6B7684)
        val configHelpColor = DTColor(0x5F6B62)
        /**
         * An alias must stay below the entry it reuses, because object properties initialize in
         * declaration order; customDriveOptionsButtonCheckedColor reads this one, so this one
         * comes first.
         */
        val configPassColor = benchPrimaryStrong
        val configSectionH3SmallColor = DTColor(0x8B95A1)
        val configSectionSoundBackground = DTColor(0xFFFFFF)
        /**
         * Equal literals, such as 0xDFE2DA here and in the other border entries, are separate
         * values, so editing one leaves the rest unchanged, unlike the aliases.
         */
        val configSectionSoundBorderColor = DTColor(0xDFE2DA)
        val customDriveOptionsButtonActiveBackground = DTColor(0xF2F4F6)
        val customDriveOptionsButtonBackground = DTColor(0xFFFFFF)
        val customDriveOptionsButtonBorderColor = DTColor(0xDFE2DA)
        val customDriveOptionsButtonCheckedBackground = benchPrimaryTint
        val customDriveOptionsButtonCheckedBorderColor = benchPrimary
        val customDriveOptionsButtonCheckedColor = configPassColor
        val customDriveOptionsButtonColor = DTColor(0x202827)
        val customDriveRowTitleColor = DTColor(0x4E5968)
        val dashColor = DTColor(0xE4E8E3)
        val dashGearColor = DTColor(0xE8EFD8)
        val dashLedsLimiterLedAfterBackground = DTColor(0xFF5A3C)
        val dashMidBackground = DTColor(0x141A19)
        val dashMidBorderColor = DTColor(0x39433F)
        val dashTempEndColor = DTColor(0x8F9998)
        val dashTempNeedleBackground = DTColor(0xFF704F)
        val dashTempTickBackground = DTColor(0xD6DBD9)
        val dashTempTrackBackground = DTColor(0x2B3432)
        val engineOptionCodeColor = DTColor(0x4E5968)
        val engineOptionsButtonActiveBackground = DTColor(0xF2F4F6)
        val engineOptionsButtonBackground = DTColor(0xFFFFFF)
        val engineOptionsButtonBorderColor = DTColor(0xDFE2DA)
        val engineOptionsButtonColor = DTColor(0x202827)
        /**
         * Pressed engine option buttons take the checked custom-drive colors, so changing
         * benchPrimaryTint, benchPrimary or benchPrimaryStrong restyles both controls at once.
         */
        val engineOptionsButtonPressedBackground = customDriveOptionsButtonCheckedBackground
        val engineOptionsButtonPressedBorderColor = customDriveOptionsButtonCheckedBorderColor
        val engineOptionsButtonPressedEngineOptionCodeColor = customDriveOptionsButtonCheckedColor
        val engineOptionsSmallColor = DTColor(0x6B7684)
        /**
         * Follows engineOptionsButtonPressedBorderColor and
         * customDriveOptionsButtonCheckedBorderColor back to benchPrimary.
         */
        val engineOptionsSvgColor = engineOptionsButtonPressedBorderColor
        val engineStageBackground = DTColor(0xF1F0EB)
        val engineTuningNoteColor = DTColor(0x6B7684)
        val engineTuningResetBackground = DTColor(0xFFFFFF)
        val engineTuningResetBorderColor = DTColor(0xDFE2DA)
        val engineTuningResetColor = DTColor(0x4E5968)
        val gateCellBorderColor = DTColor(0x596364)
        val gateCellColor = DTColor(0xD5DBD3)
        val gateCellPressedBorderColor = DTColor(0xE5A885)
        val gateCellPressedColor = DTColor(0x242826)
        val gearCueColor = DTColor(0x9AA79C)
        val gearCueToneWarnColor = DTColor(0xD8B25A)
        val gearHeadColor = DTColor(0xA3ACA7)
    }
}
