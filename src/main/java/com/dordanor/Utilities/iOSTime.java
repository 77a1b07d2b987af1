/*
 * Converts between wall-clock time and timestamps counted in seconds from a later reference epoch,
 * shifted by kCFAbsoluteTimeIntervalSince1970 seconds; for example, 1,000,000,000,000 ms of Unix
 * time gives 1,000,000,000 − 978,307,200 = 21,692,800.
 */
package com.dordanor.Utilities;

import android.support.annotation.NonNull;

import java.util.Date;

public class iOSTime
{
    public static final long    kCFAbsoluteTimeIntervalSince1970 = 978307200;

    public static double    getTimestampDouble()
    {
        return ((double)System.currentTimeMillis() / 1000 - kCFAbsoluteTimeIntervalSince1970);
    }

    public static Date dateFromTimestamp(long timestamp)
    {
        return new Date((timestamp + kCFAbsoluteTimeIntervalSince1970) * 1000);
    }

    public static long    getTimestamp()
    {
        // Truncates toward zero, dropping the fraction of a second.
        return (long)getTimestampDouble();
    }

    public static double    dateToDouble(@NonNull final Date d)
    {
        return ((double)d.getTime() / 1000 - kCFAbsoluteTimeIntervalSince1970);
    }

    public static Date  dateFromDouble(double d)
    {
        return new Date((long)((d + kCFAbsoluteTimeIntervalSince1970) * 1000.0));
    }

    public static long getTimestampMillis()
    {
        // Milliseconds on the same reference epoch, so the offset is scaled by 1000.
        return System.currentTimeMillis() - kCFAbsoluteTimeIntervalSince1970 * 1000;
    }
}
