package com.cyreno.Slots.customicons;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int push_icon = 2131165448;

        private drawable() {
        }
    }
}
