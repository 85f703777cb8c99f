package com.vallevex.innorulesj.runtime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current date and time as the rule engine writes them.
 */
public final class Helper {

    private Helper() {
    }

    /**
     * @return today as yyyy-MM-dd
     */
    public static String sysDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * @return the time of day as HH:mm:ss
     */
    public static String sysTime() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /**
     * @return now as yyyy-MM-dd HH:mm:ss
     */
    public static String sysDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
