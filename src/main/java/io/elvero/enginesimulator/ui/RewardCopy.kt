package io.elvero.enginesimulator.ui

/**
 * [label] 뒤에 방향 조사 '으로'/'로' 를 받침에 맞춰 붙인다.
 *
 * 한글은 받침(ㄹ 제외)이 있으면, 숫자는 0·3·6, 라틴 글자는 M·N 으로 끝나면 '으로'를 붙인다.
 */
fun withDirectionParticle(label: String): String {
    var s = label.trimEnd()
    // A blank label returns an empty string with no particle.
    s.lastOrNull()?.let { c ->
        val jong =
            if (c.code in 0xAC00..0xD7A3) {
                (c.code - 0xAC00) % 28 != 0 && (c.code - 0xAC00) % 28 != 8
            } else if (c in '0'..'9') {
                "036".contains(c)
            } else {
                "MN".contains(c.uppercaseChar())
            }
        // For Hangul, offset mod 28 gives the final consonant. Both 0 (none) and 8 (ㄹ) take 로.
        s += if (jong) "으로" else "로"
    }
    return s
}
