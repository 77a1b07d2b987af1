/*
 * Builds display strings for dates, date ranges and property-list metadata dictionaries.
 * formatDate turns year, month and day parts, where zero means absent, into a localized long date,
 * "month, year" or year-only text. Otherwise it falls back to null or a localized unknown-year
 * label. The range and metadata formatters build on it, joining title, place and friend names with
 * <br> or commas. The album variant returns a styled Spannable with an optional owner line.
 */
package com.dordanor.Utilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Views.StyleGuide;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public final class Formatter {
    /**
     * SimpleDateFormat isn't thread-safe, so each thread gets its own instance, and the pattern is
     * reapplied on every use.
     */
    private static ThreadLocal<SimpleDateFormat> sDateFormatThreadLocal = new ThreadLocal<SimpleDateFormat>() {
          protected SimpleDateFormat initialValue() {
              return new SimpleDateFormat();
          }
    };

    public static String formatDate(int year, int month, int day, boolean returnNullIfFailed) {
        // The fallback result is null on request, otherwise the localized unknown label; it is
        // also returned when all parts are zero.
        String unknownDate = returnNullIfFailed ? null : StringsLocalizer.Localize("Unknown year");
        if(year > 0 || month > 0 || day > 0) {
            Calendar cal = Calendar.getInstance();
            // Clearing stops unset fields from inheriting today's date.
            cal.clear();
            if(year > 0) {
                cal.set(Calendar.YEAR, year);
            }
            if(month > 0) {
                // Calendar months are zero-based, so month 3 becomes 2.
                cal.set(Calendar.MONTH, month-1);
            }
            if(day > 0) {
                cal.set(Calendar.DAY_OF_MONTH, day);
            }

            if(year > 0 && month > 0 && day > 0) {
              unknownDate = DateFormat.getDateInstance(DateFormat.LONG).format(cal.getTime());
            } else {
                SimpleDateFormat formatter = sDateFormatThreadLocal.get();
                // e.g. (2019, 3, 0) uses "MMMM, yyyy"; a month or day without a year, or a year
                // with a day but no month, returns the fallback.
                if (year > 0 && month > 0) {
                    formatter.applyLocalizedPattern("MMMM, yyyy");
                }
                else if (month > 0 && day > 0) {
                    return unknownDate;
                }
                else if (day > 0) {
                    return unknownDate;
                }
                else if (month > 0) {
                    return unknownDate;
                }
                else {
                    // Year only
                    formatter.applyLocalizedPattern("yyyy");
                }
                unknownDate = formatter.format(cal.getTime());
            }
        }
        return unknownDate;
    }

    public static String formatDate(int year, int month, int day) {
        return formatDate(year, month, day, false);
    }

    private static int getInt(NSDictionary dict, String key) {
        // A missing key reads as 0, meaning absent; a present value that isn't an NSNumber fails
        // the cast.
        return dict.containsKey(key) ? ((NSNumber)dict.get(key)).intValue() : 0;
    }

    public static String formatDate(@NonNull NSDictionary metadata) {
        return formatDate(getInt(metadata, "Year"), getInt(metadata, "Month"), getInt(metadata, "Day"));
    }

    public static String formatMetadataForPhoto(@NonNull NSDictionary metadata) {
        String result = null;
        if (metadata != null) {
            String line1 = null;
            String line2 = null;

            if (metadata.containsKey("Title")) {
                line1 = (String) metadata.get("Title").toJavaObject();
            }
            // A date line appears only when a year is set.
            if (getInt(metadata, "Year") != 0) {
                line2 = formatDate(metadata);
            }

            if (metadata.containsKey("Place")) {
                // Expects Place to be a dictionary with a name entry; otherwise this throws.
                String place = (String) ((NSDictionary)metadata.get("Place")).get("name").toJavaObject();
                if (line2 != null) {
                    line2 += ", " + place;
                } else {
                    line2 = place;
                }
            }

            if (metadata.containsKey("Friends")) {
                NSArray names = (NSArray) metadata.get("Friends");
                String namesStr = "";
                for(int i=0; i<names.count(); ++i) {
                    namesStr += ", " + (String)((NSDictionary)names.objectAtIndex(i)).get("name").toJavaObject();
                }
                // Each name was prefixed with ", ", so the leading separator is removed: names A
                // and B give "A, B".
                if(namesStr.startsWith(", ")) {
                    namesStr = namesStr.substring(2);
                }
                if(namesStr.length() > 0) {
                    if (line2 != null) {
                        line2 += "<br>" + StringsLocalizer.localize("With") + " " + namesStr;
                    } else {
                        line2 = StringsLocalizer.localize("With") + " " + namesStr;
                    }
                }
            }

            // Title and details join with an HTML line break; with no title the details alone are
            // used, and with neither the result is null.
            if(line1 != null && line2 != null) {
                line1 += "<br>" + line2;
            } else if(line1 == null) {
                line1 = line2;
            }

            result = line1;
        }
        return result;
    }

    public static Spannable formatMetadataForAlbum(@NonNull NSDictionary metadata, Album album, CloudUploader cloudUploader) {
        SpannableStringBuilder desc = new SpannableStringBuilder();
        desc.append(formatDateRange(metadata));
        if (metadata.containsKey("Place")) {
            try {
                // Appends the name object's string form; any exception, such as Place not being a
                // dictionary, just leaves the place out.
                desc.append(", " + ((NSDictionary) metadata.get("Place")).get("name"));
            } catch (Exception e) {
            }
        }
        if (album != null) {
            List<String> friends = album.getFriends();
            if (friends != null && friends.size() > 0) {
                // Only the first friend gets the "With" prefix; the rest are joined with commas.
                desc.append(", " + StringsLocalizer.localize("With") + " " + friends.get(0));
                for (int i = 1; i < friends.size(); ++i) {
                    desc.append(", " + friends.get(i));
                }
            }

            List<AnnotatedQuad> quads = album.getQuads();
            if (quads != null) {
                NumberFormat f = NumberFormat.getIntegerInstance();
                desc.append(" \u2022 ");
                // The count uses the locale's integer grouping, e.g. 1234 shows as "1,234" in
                // English.
                desc.append(StringsLocalizer.localize("%s photos", f.format(quads != null ? quads.size() : 0)));
            }
        }
        StyleGuide.Style.REGULAR.apply(desc);

        if(album != null && album.isSharedAlbum()) {
            Spannable s = album.getOwnerText(cloudUploader);
            if(s != null) {
                desc.append('\n');
                desc.append(StyleGuide.Style.REMARK.apply(s));
            }
        }

        return desc;
    }

    public static String formatDateRange(int year1, int month1, int day1, int year2, int month2, int day2) {
        String result = null;

        // The sort keys only order the two dates: the end date is appended only when both dates
        // format and start <= end. Otherwise the start date stands alone, or the unknown label if
        // the start can't be formatted.
        int sort1 = Album.sortIntForDate(year1, month1, day1);
        int sort2 = Album.sortIntForDate(year2, month2, day2);

        result = formatDate(year1, month1, day1, true);
        String date2 = formatDate(year2, month2, day2, true);
        if(result != null && date2 != null && sort1 <= sort2) {
            result += " - " + date2;
        } else if(result == null) {
            result = StringsLocalizer.Localize("Unknown year");
        }

        return result;
    }

    public static String formatDateRangeAndReturnNullIfEmpty(@Nullable NSDictionary metadata) {
        String result = "";
        // Gives an empty string, not null, when there is no year; formatDateRange below replaces
        // that with the unknown label.
        if (metadata != null && getInt(metadata, "Year") != 0) {
            result = formatDateRange(getInt(metadata, "Year"), getInt(metadata, "Month"), getInt(metadata, "Day"),
                                     getInt(metadata, "ToYear"), getInt(metadata, "ToMonth"), getInt(metadata, "ToDay"));
        }
        return result;
    }

    public static String formatDateRange(@Nullable NSDictionary metadata) {
        String result = formatDateRangeAndReturnNullIfEmpty(metadata);
        if(result.length() == 0) { result = StringsLocalizer.Localize("Unknown year"); }
        return result;
    }
}
