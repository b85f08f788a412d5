/*
 * Singleton text helper, built once by init, that loads fonts from the assets "fonts" folder and
 * indexes the int fields of a string-resource class given to init by lowercase name and by id.
 * Lookups go through that index to fetch strings, and the formatters use format strings read from
 * those resources to turn distances, times and coordinates into text. Toasts and dialogs take
 * their texts from keys with suffixes such as _message, _title, _ok, _yes and _no. HTML parsing
 * replaces TypefaceSpans with spans that draw cached fonts. Before init the static helpers fall
 * back to raw values, and inside the constructor fonts load first, then the index, then the unit
 * strings that depend on it.
 */
package com.meldetec.library.extensions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class JGTextManager {

    /**
     * Set only by init; getInstance returns null until then, and the static helpers skip
     * translation and font swapping while it is null.
     */
    private static JGTextManager instance;

    private Resources resources;

    /**
     * Fonts keyed by file name without extension; null when the folder can't be listed, a case
     * getFont and the span code both check.
     */
    private HashMap<String, Typeface> fontCache;

    /**
     * Lowercased field names mapped to their int values; idToName holds the reverse, where a later
     * field with the same value overwrites the earlier name.
     */
    private HashMap<String, Integer> nameToId;
    private SparseArray<String> idToName;

    /**
     * All start as the uppercased default language and change only through pickLanguage; the
     * append methods add the secondary and tertiary codes to keys.
     */
    private String primaryLanguage;
    private String secondaryLanguage;
    private String tertiaryLanguage;
    private String defaultLanguage;

    /**
     * Format strings read by loadUnits and passed to String.format, so their placeholders must
     * match the arguments each formatter supplies.
     */
    private String meterUnit;
    private String kilometerUnit;
    private String kilometerNumberUnit;

    private String latLonUnit;
    private String gpsUnit;
    private String northUnit;
    private String southUnit;
    private String eastUnit;
    private String westUnit;

    private String hourUnit;
    private String minuteUnit;
    private String hourMinuteUnit;

    /**
     * Keeps at most one decimal and drops trailing zeros: 12.0 gives "12" and 12.34 gives "12.3";
     * the decimal separator follows the default locale.
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");

    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");

    private String slopeUnit;

    /**
     * Templates guide_track_info_0 to _2, indexed by the label type formatTrackInfo picks: 0
     * distance and time, 1 distance only, 2 time only.
     */
    private String[] trackInfoLabels = new String[3];

    /**
     * Key/value pairs for replaceTokens; the keys become $[recorridoKm] and $[recorridoMin] and
     * formatTrackInfo fills slots 1 and 3, so the array is shared across calls and that method
     * locks it.
     */
    private String[] formatArgs = new String[] { "recorridoKm", null, "recorridoMin", null };
    /**
     * Filled from guide_difficulty_0 to guide_difficulty_9 by loadUnits.
     */
    private String[] difficultyLabels = new String[10];

    /**
     * Fonts are loaded before resources; setupResources then indexes the string class and reads
     * the unit strings.
     */
    public JGTextManager(Context context, Class Rstrings) {
        loadFonts(context);
        setupResources(context, Rstrings);
    }

    /**
     * Only the first call builds the instance; later calls keep the first context and class.
     */
    public static void init(Context context, Class Rstrings) {

        if (instance == null) {
            instance = new JGTextManager(context, Rstrings);
        }
    }

    public static JGTextManager getInstance() {
        return instance;
    }

    /**
     * Null or odd-length input gives null; otherwise each consecutive pair, key then value, is
     * handed to getStringOr on a map sized for half the entries.
     */
    public static ParamMap buildMap(String[] values) {

        if (values != null && values.length % 2 == 0) {
            ParamMap result = new ParamMap(values.length / 2);

            for (int i = 0; i < values.length; i += 2) {
                result.getStringOr(values[i], values[i + 1]);
            }

            return result;
        }

        return null;
    }

    /**
     * Formats meters with fixed English-unit text: 512.4 gives "512 m", 1250 gives "1.25 Km",
     * 25000 gives "25 Km" and 60400 gives "60 Km"; exactly 10000 takes the two-decimal branch and
     * exactly 50000 the one-decimal branch.
     */
    public static String formatDistance(float distancia) {
        if (distancia < 1000)
            return String.format(Locale.ENGLISH, "%d m", Math.round(distancia));
        else if (distancia > 50000) {
            // Above 50000 the kilometer value is rounded to a whole number.
            return String.format(Locale.ENGLISH, "%d Km", Math.round(distancia * 0.001f));
        }
        else if (distancia > 10000)
            return String.format("%s Km", oneDecimalFormat.format(distancia * 0.001f));
        else {
            return String.format("%s Km", twoDecimalFormat.format(distancia * 0.001f));
        }
    }

    /**
     * Gets a translated string attribute
     *
     * @param atts   The attributes
     * @param index  The value index
     * @return The translated string
     */
    public static String getTypedString(TypedArray atts,int index) {
        // Before init every value comes back as its raw attribute string.
        if (instance != null)
        {
            // Reads the attribute as a resource id and translates it by its resource name. A plain
            // literal has id 0 and is read as it is below.
            int id = atts.getResourceId(atts.getIndex(index), 0);
            if (id != 0) {
                return instance.getLocalizedName(id);
            }
        }
        return atts.getString(atts.getIndex(index));
    }

    /**
     * Reads the whole stream line by line, ending each line with "\n", so "\r\n" input returns
     * with "\n" endings and a trailing newline; a read error gives null. The reader is closed on
     * both paths, which also closes the stream beneath it.
     */
    public static String readStream(InputStream stream) {
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(stream));

        String line;
        StringBuilder text = new StringBuilder();

        try {

            while ((line = bufReader.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }

        } catch (Exception e) {
            Log.e("JGTextManager", "Error reading from string, " + e.getMessage());
            try {
                bufReader.close();
            } catch (IOException closeError) {
                Log.e("JGTextManager", "Error closing reader, " + closeError.getMessage());
            }
            return null;
        }

        try {
            bufReader.close();
        } catch (IOException e) {
            Log.e("JGTextManager", "Error closing reader, " + e.getMessage());
        }
        return text.toString();
    }

    /**
     * Text without a second line is returned untouched; otherwise each line is trimmed and the
     * lines are joined by single spaces, so " a \n b " gives "a b", while an empty middle line
     * leaves two spaces.
     */
    public static String joinLines(String value)
    {
        if (value == null) {
            return null;
        }
        String[] sections = value.split("\n");
        if (sections.length>1) {
            StringBuilder merge = new StringBuilder(value.length());
            for (String section:sections) {
                if (merge.length() > 0) {
                    merge.append(" ");
                }
                merge.append(section.trim());
            }
            return merge.toString();
        }
        return  value;
    }

    /**
     * Replaces every occurrence of each key with its value, pairs taken in list order; a key not
     * starting with "$" is wrapped as $[key], so ("dist", "5 km") turns "Total $[dist]" into
     * "Total 5 km". A trailing unpaired entry is ignored, null text gives "" and a null list
     * returns the text unchanged.
     */
    public static String replaceTokens(String value, List<String> keyValues)
    {
        if (value == null) {
            return "";
        }

        if (keyValues == null) {
            return value;
        }
        StringBuilder result = new StringBuilder(value);

        int keyValueLength = keyValues.size() / 2;

        for (int i = 0; i < keyValueLength; i++) {

            int i2 = i * 2;

            String key = keyValues.get(i2);

            if (!key.startsWith("$")) {
                key = "$[" + key + "]";
            }

            String value2 = keyValues.get(i2 + 1);

            // indexOf treats -1 as 0; after each replacement the search resumes at the start of
            // the inserted value.
            int index = -1;

            while ((index = result.indexOf(key, index)) != -1) {
                result.replace(index, index + key.length(), value2);
            }
        }

        return result.toString();
    }

    /**
     * Same substitution as the list version, but text and keyValues must both be non-null here.
     */
    public static String replaceTokens(String text, String[] keyValues) {
        StringBuilder result = new StringBuilder(text);
        int keyValueLength = keyValues.length / 2;

        for (int i = 0; i < keyValueLength; i++) {

            int i2 = i * 2;

            String key = keyValues[i2];

            if (!key.startsWith("$")) {
                key = "$[" + key + "]";
            }

            String value2 = keyValues[i2 + 1];

            int index = -1;

            while ((index = result.indexOf(key, index)) != -1) {
                result.replace(index, index + key.length(), value2);
            }
        }

        return result.toString();
    }

    /**
     * Splits by the regular expression split, trims each piece and skips blanks, so "1, 2,,3" with
     * "," gives [1, 2, 3]. A non-numeric piece throws NumberFormatException; empty input or no
     * numbers gives null rather than an empty list.
     */
    public static ArrayList<Integer> parseIntList(String serialized, String split) {
        if (isNullOrEmpty(serialized)) {
            return null;
        }

        String[] values = serialized.split(split);

        ArrayList<Integer> result = new ArrayList<>(values.length);

        for (String intStr : values) {
            intStr = intStr.trim();
            if (intStr.length() > 0) {
                result.add(Integer.parseInt(intStr));
            }
        }

        if (result.size() > 0) {
            return result;
        }
        return null;
    }

    /**
     * Adds one key/value pair per line to result and returns that same list: the first line under
     * key, later lines under key_2, key_3 and so on, so "a\r\nb" under "note" adds note, a,
     * note_2, b. A null key or value leaves the list untouched.
     */
    public static List<String> appendKeyValues(String key, String stringValue, List<String> result) {
        if (key == null || stringValue == null) {
            return result;
        }

        String[] lines = stringValue.replace("\r", "").split("\n");

        String key2 = key + "_%d";

        for (int i = 0; i < lines.length; i++) {
            result.add(i > 0 ? String.format(key2, i + 1) : key);
            result.add(lines[i]);
        }

        return result;
    }

    /**
     * Each font in the folder is cached under its file name without extension, so "title.ttf"
     * becomes "title"; a name whose only dot is its first character keeps its full name.
     */
    private void loadFonts(Context context) {
        AssetManager assetManager = context.getAssets();

        try {
            String[] fontNames = assetManager.list("fonts");

            fontCache = new HashMap<>(fontNames.length, 1.0f);

            for (String fontName : fontNames) {
                Typeface font = Typeface.createFromAsset(assetManager, "fonts/" + fontName);
                if (font != null) {
                    int dot = fontName.lastIndexOf('.');
                    if (dot > 0) {
                        fontCache.put(fontName.substring(0, dot), font);
                    } else {
                        fontCache.put(fontName, font);
                    }
                }
            }

        } catch (IOException e) {
            // With the cache null, getFont returns null and no font spans are replaced.
            Log.e("JGTextView", "Fonts folder doesn't exits");
            fontCache = null;
        }
    }

    /**
     * Swaps each TypefaceSpan whose family names a cached font for a CustomTypeFaceSpan over the
     * same range; spans for unknown families stay as they are.
     */
    private void replaceFontSpans(Spannable text) {
        if (fontCache == null)
            return;

        TypefaceSpan[] spans = text.getSpans(0, text.length(), TypefaceSpan.class);

        for (TypefaceSpan span : spans) {

            CustomTypeFaceSpan customSpan = new CustomTypeFaceSpan(span.getFamily());

            if (customSpan.hasTypeface()) {

                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);

                // The old span is removed before the new one is set, so the range carries a single
                // typeface span.
                text.removeSpan(span);

                text.setSpan(customSpan, start, end, 0);
            }
        }
    }

    /**
     * Indexes every public int field of the class by reflection; a field greeting = 42 yields
     * greeting to 42 in nameToId and 42 to greeting in idToName.
     */
    private void loadIntFields(Class aClass) {
        Field[] fields = aClass.getFields();

        nameToId = new HashMap<>(fields.length);
        idToName = new SparseArray<>(fields.length);

        for (Field field : fields) {
            if (field.getType() == int.class) {
                try {
                    String name = field.getName().toLowerCase();

                    // For a static field the object argument is ignored, so this reads the class
                    // constant.
                    int value = field.getInt(field);

                    nameToId.put(name, value);
                    idToName.put(value, name);

                } catch (IllegalAccessException e) {
                    Log.d("JGTextManager", "field invalid value or null " + field.getName());
                }
            }
        }
    }

    /**
     * 45 gives minuteUnit with 45, 120 gives hourUnit with 2, and 135 gives hourMinuteUnit with 2
     * and 15.
     */
    private String formatTime(int timeMin)
    {
        if (timeMin < 60)
        {
            return String.format(minuteUnit, timeMin);
        }
        int minutes = timeMin % 60;
        if (minutes==0)
        {
            return String.format(hourUnit, timeMin / 60);
        }
        return String.format(hourMinuteUnit, timeMin / 60, minutes);
    }

    /**
     * The ampersand is escaped first so the entities added by the later replacements are not
     * escaped again.
     */
    public static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#x27;").replace(">", "&gt;")
                .replace("<", "&lt;");
    }

    /**
     * The key must already be lowercase, matching how loadIntFields stored the names.
     */
    private String resolveString(String key, String defaultValue) {

        Integer id = nameToId.get(key);

        return (id != null) ? resources.getString(id) : defaultValue;
    }

    /**
     * resources and the name index must be set before loadUnits, which reads strings through them;
     * a string named "language" must exist because its value is uppercased.
     */
    private void setupResources(Context context, Class Rstrings) {
        resources = context.getResources();

        loadIntFields(Rstrings);

        loadUnits();

        defaultLanguage = getString("language").toUpperCase();

        primaryLanguage = defaultLanguage;
        secondaryLanguage = defaultLanguage;
        tertiaryLanguage = defaultLanguage;
    }

    /**
     * Prefers the entry matching the default language ignoring case, returned in the list's own
     * casing, else the first entry: with default "ES", ["en", "es"] gives "es" and ["en", "fr"]
     * gives "en".
     */
    private String pickLanguage(List<String> languages) {
        if (languages == null || languages.size() < 1) {
            return defaultLanguage;
        }

        for (String option : languages) {
            if (option.equalsIgnoreCase(defaultLanguage)) {
                return option;
            }
        }
        return languages.get(0);
    }

    /**
     * Like resolveString, but a missing key yields null and the key is used without lowercasing.
     */
    private String lookupString(String key) {
        Integer resId = nameToId.get(key);

        if (resId != null) {
            return resources.getString(resId);
        }
        return null;
    }

    /**
     * Every value comes from getString, so a missing resource leaves its field null.
     */
    private void loadUnits() {

        slopeUnit = getString("global_slope_unit");

        meterUnit = getString("global_distance_unit_m");
        kilometerUnit = getString("global_distance_unit_km");
        kilometerNumberUnit = getString("global_distance_unit_number_km");

        northUnit = getString("global_latitude_unit_n");
        southUnit = getString("global_latitude_unit_s");

        westUnit = getString("global_longitude_unit_w");
        eastUnit = getString("global_longitude_unit_e");

        latLonUnit = getString("global_lat_lon_unit");
        gpsUnit = getString("global_gps_unit");

        hourUnit = getString("global_time_unit_h");
        minuteUnit = getString("global_time_unit_min");
        hourMinuteUnit = getString("global_time_unit_h_min");


        for (int i = 0; i < trackInfoLabels.length; i++) {
            trackInfoLabels[i] = getString("guide_track_info_" + i);

        }

        for (int i = 0; i < difficultyLabels.length; i++) {
            difficultyLabels[i] = getString("guide_difficulty_" + i);

        }
    }

    /**
     * Lowercases first so capital accented letters are covered, then maps each accented vowel, ñ
     * and ç to the letter at the same position in the plain string.
     */
    public static String stripAccents(String text) {

        String result = text.toLowerCase();

        String withAccents = "áàäéèëíìïóòöúùüñç";
        String lowerAccents = "aaaeeeiiiooouuunc";
        int i, l = withAccents.length();

        for (i = 0; i < l; ++i) {
            result = result.replace(withAccents.charAt(i), lowerAccents.charAt(i));
        }

        return result;
    }

    public static Boolean isNullOrEmpty(String content) {
        return content == null || content.length() == 0;
    }

    /**
     * Parses HTML text, replacing standard font spans with custom spans
     */
    public static Spannable fromHtml(String value) {

        // Null or empty input gives null.
        if (value != null && value.length() > 0) {
            Spannable text;
            // From API 24 the flags overload is used, where flag 0 is the legacy mode.
            if (Build.VERSION.SDK_INT >= 24) {
                text = (Spannable) Html.fromHtml(value, 0);
            } else {
                text = (Spannable) Html.fromHtml(value);
            }

            // Font spans are swapped only once init has run.
            if (JGTextManager.instance != null) {
                JGTextManager.instance.replaceFontSpans(text);
            }
            return text;
        }
        return null;
    }

    /**
     * Parses an int from the string resource named key, used as given without lowercasing; a
     * missing key or unparsable text returns defaultValue.
     */
    public int getIntResource(String key, int defaultValue) {

        String value = lookupString(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                Log.e("JGTextManager", "font size in strings " + key + " doesn't exists");
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Splits decimal degrees into degrees, minutes and rounded seconds with a suffix chosen by
     * sign: -3.5 gives 3, 30, 0 and westUnit, passed in that order to latLonUnit.
     */
    public String formatLongitude(double longitude) {
        String suffix = eastUnit;

        if (longitude<0)
        {
            longitude = -longitude;
            suffix = westUnit;
        }

        int degrees = (int) longitude;
        double floatMinutes = (longitude - degrees) * 60;
        int minutes = (int) floatMinutes;

        double floatSeconds = (floatMinutes - minutes) * 60;
        int seconds = (int) (Math.round(floatSeconds));

        return String.format(latLonUnit, degrees, minutes, seconds, suffix);
    }

    /**
     * Values below -9990 give an empty string; others are rounded and passed to meterUnit.
     */
    String formatMeters(float metros) {
        if (metros < -9990) {
            return "";
        } else {
            return String.format(meterUnit, Math.round(metros));
        }
    }

    /**
     * Above 100 uses kilometerUnit with a whole number, so 150.4 gives 150; otherwise
     * kilometerNumberUnit with one decimal, so 12.34 gives "12.3".
     */
    private String formatDistanceValue(float distance) {
        String unit;
        Object arg1;
        if (distance > 100) {
            unit = kilometerUnit;
            arg1 = Math.round(distance);
        } else {
            unit = kilometerNumberUnit;
            arg1 = oneDecimalFormat.format(distance);
        }

        return String.format(unit, arg1);
    }

    /**
     * Picks a template by which values are present: both gives 0, distance only 1, time only 2,
     * neither returns null, with distances of 0.001 or less counted as absent. For 12.34 and 95,
     * slot 1 is built from "12.3" and slot 3 from 1 hour 35 minutes, then both tokens are replaced
     * in trackInfoLabels[0].
     */
    public String formatTrackInfo(float distanceKm, int timeMin) {

        int labelType;

        if (timeMin > 0) {
            if (distanceKm > 0.001f) {
                labelType = 0;
            }
            else {
                labelType = 2;
            }
        }
        else if (distanceKm > 0.001f) {
            labelType = 1;
        }
        else  {
            labelType = -1;
        }

        // The lock guards formatArgs, which every call writes and then reads.
        synchronized (this)
        {
            switch (labelType) {
                case 0:
                    formatArgs[1] = formatDistanceValue(distanceKm);
                    formatArgs[3] = formatTime(timeMin);
                    break;
                // Only the slot this template needs is written; the other keeps the value from an
                // earlier call.
                case 1:
                    formatArgs[1] = formatDistanceValue(distanceKm);
                    break;
                case 2:
                    formatArgs[3] = formatTime(timeMin);
                    break;
                default:
                    return null;
            }
            return replaceTokens(trackInfoLabels[labelType], formatArgs);
        }
    }

    /**
     * Same conversion as formatLongitude, with the north or south suffix chosen by sign.
     */
    public String formatLatitude(double latitude) {
        String suffix = northUnit;

        if (latitude<0)
        {
            latitude = -latitude;
            suffix = southUnit;
        }

        int degrees = (int) latitude;
        double floatMinutes = (latitude - degrees) * 60;
        int minutes = (int) floatMinutes;

        double floatSeconds = (floatMinutes - minutes) * 60;
        int seconds = (int) (Math.round(floatSeconds));

        return String.format(latLonUnit, degrees, minutes, seconds, suffix);
    }

    /**
     * Latitude comes first in the gpsUnit format although the parameters take longitude first.
     */
    public String formatCoordinates (double longitude, double latitude)
    {
        return String.format(gpsUnit, formatLatitude(latitude), formatLongitude(longitude) );
    }

    /**
     * Uses the thresholds of formatDistance but takes its format strings from resources: 1250
     * gives kilometerNumberUnit with "1.25".
     */
    public String formatDistanceWithUnit(float distanceKm) {
        String unit;
        Object distanceValue;
        if (distanceKm < 1000) {
            unit = meterUnit;
            distanceValue = Math.round(distanceKm);
        } else if (distanceKm > 50000) {
            unit = kilometerUnit;
            distanceValue = Math.round(distanceKm * 0.001f);
        } else if (distanceKm > 10000) {
            unit = kilometerNumberUnit;
            distanceValue = oneDecimalFormat.format(distanceKm * 0.001f);
        } else {
            unit = kilometerNumberUnit;
            distanceValue = twoDecimalFormat.format(distanceKm * 0.001f);
        }
        return String.format(unit, distanceValue);
    }
    String formatFloat (float value) {
        return oneDecimalFormat.format(value);
    }

    public String getPrimaryLanguage() {
        return primaryLanguage;
    }

    /**
     * A null or empty list resets the language to the default; the secondary and tertiary setters
     * behave the same.
     */
    public void setPrimaryLanguage(List<String> A) {
        primaryLanguage = pickLanguage(A);
    }

    /**
     * name is the font file name without extension; a null name or a missing cache gives null.
     */
    public Typeface getFont(String name) {

        if (name == null) {
            return null;
        }
        return fontCache != null ? fontCache.get(name) : null;
    }

    /**
     * Appends the language code to the key, so "title" with "ES" gives "titleES"; the _res
     * variants add "_res" after the code.
     */
    public String appendSecondaryLanguage(String key) {
        return key + secondaryLanguage;
    }

    public String appendSecondaryLanguageRes(String key) {
        return key + secondaryLanguage + "_res";
    }

    public String appendTertiaryLanguage(String key) {
        return key + tertiaryLanguage;
    }

    public String appendTertiaryLanguageRes(String key) {
        return key + tertiaryLanguage + "_res";
    }

    public void setSecondaryLanguage(List<String> A) {
        secondaryLanguage = pickLanguage(A);
    }

    public void setTertiaryLanguage(List<String> A) {
        tertiaryLanguage = pickLanguage(A);
    }

    public String getString(String key) {

        return getTranslation(key, null);
    }

    /**
     * Maps the id back to its resource name and translates it; 0 gives null, and an id absent from
     * the index also gives null.
     */
    public String getLocalizedName(int id) {
        return id != 0 ? getString(idToName.get(id)): null;
    }

    /**
     * Unlike getTranslation, an id of 0 returns null rather than Default.
     */
    public String getLocalizedName(int id, String Default) {
        return id != 0 ? getTranslation(idToName.get(id), Default) : null;
    }

    /**
     * Lowercases the key to match the index; a null or unknown key gives defaultValue.
     */
    public String getTranslation(String key, String defaultValue) {
        if (key == null)
            return defaultValue;
        return resolveString(key.toLowerCase(), defaultValue);
    }

    /**
     * Keeps the text after the first hyphen and lowercases it, so "pt-BR" becomes "br" and "EN"
     * becomes "en"; null input gives null.
     */
    public List<String> normalizeKeys(List<String> srcKeyList) {
        if(srcKeyList == null){
            return null;
        }

        List<String> Result = new ArrayList<>(srcKeyList.size());

        for (String key : srcKeyList) {
            int index = key.indexOf("-");

            if (index != -1) {
                key = key.substring(index + 1);
            }
            Result.add(key.toLowerCase());
        }

        return Result;
    }

    /**
     * The text comes from key + "_message", and a missing string shows an empty toast; without a
     * context nothing is shown.
     */
    public void showToast(String key, Context context, int toastLength) {
        if (context != null) {
            Toast.makeText(context, getTranslation(key + "_message", ""), toastLength).show();
        }
    }

    public void showFormattedToast(String key, Context context, int toastLength, Object... params) {
        if (context != null) {
            Toast.makeText(context, String.format(getTranslation(key + "_message", ""), params), toastLength).show();
        }
    }

    public void showTokenToast(String key, Context context, int toastLength, String... keyValues) {
        if (context != null) {
            Toast.makeText(context, replaceTokens(getTranslation(key + "_message", ""), keyValues), toastLength).show();
        }
    }

    /**
     * Message, title and button label come from key with _message, _title and _ok; the dialog
     * can't be cancelled, so only its button closes it.
     */
    public void showAlert(String key, DialogInterface.OnClickListener acceptListener, Activity activity)
    {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getTranslation(key + "_message", ""));
            builder.setTitle(getString(key + "_title"));
            builder.setPositiveButton(getString(key + "_ok"), acceptListener);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Tokens are replaced in both message and title; activity must be non-null here.
     */
    public void showTokenAlert(String baseKey, DialogInterface.OnClickListener acceptListener, Activity activity, String...keyValues)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(replaceTokens(getTranslation(baseKey + "_message", ""), keyValues));
        builder.setTitle(replaceTokens(getTranslation(baseKey + "_title", ""), keyValues));
        builder.setPositiveButton(getString(baseKey + "_ok"), acceptListener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The message comes from getString, so a missing one is null, while a missing title is ""; the
     * buttons use _yes and _no.
     */
    public void showConfirm(String key, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener cancelListener, Activity activity) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getString(key + "_message"));
            builder.setTitle(getTranslation(key + "_title", ""));
            builder.setPositiveButton(getString(key + "_yes"), yesListener);
            builder.setNegativeButton(getString(key + "_no"), cancelListener);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void showFormattedConfirm(String baseKey, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, Activity activity, Object... params) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // params fill the _message text through String.format.
            builder.setMessage(String.format(getTranslation(baseKey + "_message", ""), params));
            builder.setTitle(getString(baseKey + "_title"));
            builder.setPositiveButton(getString(baseKey + "_yes"), yesListener);
            builder.setNegativeButton(getString(baseKey + "_no"), noListener);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void showTokenConfirm(String baseKey, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, Activity activity, String... keyValues) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(replaceTokens(getTranslation(baseKey + "_message", ""), keyValues));
            builder.setTitle(replaceTokens(getTranslation(baseKey + "_title", ""), keyValues));
            builder.setPositiveButton(getString(baseKey + "_yes"), yesListener);
            builder.setNegativeButton(getString(baseKey + "_no"), noListener);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Span that draws with the cached font named by its family; as an inner class it reads the
     * manager's fontCache.
     */
    @SuppressLint("ParcelCreator")
    private class CustomTypeFaceSpan extends TypefaceSpan {

        private Typeface typeface;

        CustomTypeFaceSpan(String family) {
            super(family);

            typeface = fontCache != null ? fontCache.get(family) : null;

        }

        private boolean hasTypeface() {
            return typeface != null;
        }

        /**
         * Requires a non-null typeface; fakes bold and slants by -0.25 when the font's style has
         * those flags, then sets the font.
         */
        private void applyPaint(Paint paint) {
            int style = typeface.getStyle();
            paint.setFakeBoldText((style & Typeface.BOLD) != 0);

            if ((style & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setSubpixelText(true);
            paint.setTypeface(typeface);
        }

        /**
         * Drawing and measuring apply the same paint changes, so measured widths match the drawn
         * text; without a font the standard family handling runs.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            if (typeface != null) {
                applyPaint(ds);
            } else {
                super.updateDrawState(ds);
            }
        }

        @Override
        public void updateMeasureState(TextPaint paint) {

            if (typeface != null) {
                applyPaint(paint);
            } else {
                super.updateMeasureState(paint);
            }
        }
    }
}
