package com.ralvevan.messenger

import java.util.Locale

    // Lower-cased name captured by the first group of a mention match.
    internal val mentionName: (MatchResult) -> String = { it.groupValues[1].lowercase(Locale.ROOT) }
