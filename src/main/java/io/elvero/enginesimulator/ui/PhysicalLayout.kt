package io.elvero.enginesimulator.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import java.util.Locale

/**
 * 물리 좌표를 따르는 표면(페달 등)을 앱의 레이아웃 방향과 무관하게 항상 LTR 로 그린다.
 */
@Composable
fun PhysicalLayout(content: @Composable () -> Unit) {
    // Only the layout direction is forced to LTR. Left and right placement therefore stays the
    // same in right-to-left locales, so physical positions are never mirrored.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)
}

/** 자리표시자를 한국어 로캘로 채운다 — 숫자는 라틴 숫자로 나온다. */
fun formatLatinDigits(
    pattern: String,
    vararg args: Any,
): String = String.format(Locale.KOREA, pattern, *args)

/** 문자열 리소스를 [formatLatinDigits] 로 채워 돌려준다. */
@Composable
fun stringResourceLatinDigits(
    @StringRes id: Int,
    args: Array<out Any>,
): String = formatLatinDigits(stringResource(id), *args)
