// Stand-in for the Filament renderer (com.google.android.filament), which no registry serves: only the
// members this app calls, rendering nothing; it keeps what the app hands it.
package com.google.android.filament;

public class ToneMapper {
    public static class PBRNeutral extends ToneMapper {
    }
}
