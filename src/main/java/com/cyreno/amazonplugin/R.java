package com.cyreno.amazonplugin;

/**
 * Stub to make code compatible with Android.
 */
public final class R
{

    private R()
    {
    }

    /**
     * Nested R.string class.
     */
    public static final class string
    {

        public static final int app_name = 0x7f0e001f;

        private string()
        {
        }
    }

}
