package com.meldetec.rutando.help.Global;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.catalog.LevelGroup;
import com.meldetec.rutando.jg.catalog.Program;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.guide.media.PoiCard;
import com.meldetec.rutando.jg.guide.media.PoiImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JGUrl implements Parcelable {
    /**
     * Builds instances through the private Parcel constructor; fromParcel and arrayOf only back
     * the two required Creator methods.
     */
    public static final Creator<JGUrl> CREATOR = new Creator<JGUrl>() {
        public JGUrl fromParcel(Parcel in) {
            return new JGUrl(in);
        }

        public JGUrl[] arrayOf(int size) {
            return new JGUrl[size];
        }

        @Override
        public JGUrl createFromParcel(Parcel source) {
            return this.fromParcel(source);
        }

        @Override
        public JGUrl[] newArray(int size) {
            return this.arrayOf(size);
        }
    };
    /**
     * Joins several values that sit between two path keywords, as done in appendSegment.
     */
    private static final String SEPARATOR = TextUtils.htmlEncode("/");
    /**
     * PATH_KEYWORDS, SHOW_ACTIONS and PARAM_NAMES are parallel, so their entries must stay in the
     * same order. A keyword's index here picks its scheme when it is the path's last keyword and
     * its query name otherwise. For example "guia" at index 2 maps to showguide and guide.
     */
    private static final String[] PATH_KEYWORDS = new String[]{"programa", "area", "guia",
            "ficha", "imagen", "poi", "show", "info"};
    private static final String[] SHOW_ACTIONS = new String[]{"showprogram", "showpackage",
            "showguide", "showcard", "showimage", "showpoi", "show", "showinfo"};
    private static final String[] PARAM_NAMES = new String[]{"program", "package", "guide", "card",
            "image", "poi", "code", "info"};
    /**
     * Null when the raw URL is null.
     */
    private Uri uri;
    /**
     * Holds the ids and values accepted during the last matching pass. It is null until a
     * show-style URL is matched and is replaced with a fresh map on each such pass.
     */
    private ParamMap params;
    /**
     * -1 for no URL, 0 for an unknown scheme, 1 for web, 2 for phone, and 3 to 10 for the show
     * schemes as mapped in schemeToType.
     */
    private int type;
    /**
     * Set only by resolveGuide; it becomes true when the guide's access level is 1.
     */
    private boolean external;
    /**
     * True once matched holds a computed answer; matches() skips recomputing while it is set.
     */
    private boolean resolved;
    private boolean matched;
    private String rawUrl;

    /**
     * Reads fields in exactly the order writeToParcel writes them. The matched and external bytes
     * exist only when resolved was written as true, so otherwise both stay false. init() is not
     * called, so type comes from the parcel rather than from the scheme.
     */
    private JGUrl(Parcel in) {
        this.type = in.readInt();
        this.resolved = in.readByte() != 0;
        this.matched = this.resolved && (in.readByte() != 0);
        this.external = this.resolved && (in.readByte() != 0);
        this.rawUrl = (String) in.readValue(String.class.getClassLoader());
        this.uri = this.rawUrl != null ? Uri.parse(this.rawUrl) : null;

        // A count of zero means no params were written, and params stays null. Otherwise the count
        // is the length of the flattened key/value array, e.g. 4 for a two-entry map.
        int modelLength = in.readInt();
        if (modelLength > 0) {
            String[] array = new String[modelLength];
            in.readStringArray(array);
            this.params = ParamMap.fromArray(array);
        }
    }

    /**
     * Parses the string and derives type from its scheme; matching is deferred until matches().
     */
    public JGUrl(String url) {
        this.rawUrl = url;
        this.uri = url != null ? Uri.parse(url) : null;

        this.init();
    }

    /**
     * Takes the id from value, or else from the program query parameter, or from the referrer when
     * both are empty. A non-numeric value throws NumberFormatException, which matches() turns into
     * no match. Returns the id and records it under program when Program.isCached accepts it;
     * otherwise returns 0, so 0 also means failure. Example: value "7" with program 7 cached
     * stores program=7 and returns 7.
     */
    private int resolveProgram(ParamMap values, String value, UrlIds referrer) {
        if (JGTextManager.isNullOrEmpty(value)) {
            value = values.getStringOr("program", null);
        }

        if (referrer != null || !JGTextManager.isNullOrEmpty(value)) {
            int programId = referrer != null && JGTextManager.isNullOrEmpty(value) ?
                    referrer.getProgramId() : Integer.parseInt(value);

            // Check program values
            if (Program.isCached(programId)) {
                this.params.putIgnoreCase("program", String.valueOf(programId));
                return programId;
            }
        }
        return 0;
    }

    /**
     * Linear search that returns the keyword's index in PATH_KEYWORDS, or -1. The input must
     * already be lower case, since equals is case sensitive.
     */
    private static int indexOfPathKeyword(String keyword) {
        for (int i = 0; i < PATH_KEYWORDS.length; i++) {
            if (keyword.equals(PATH_KEYWORDS[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses only the path segments after the first one equal to scheme, ignoring case. Returns null
     * when scheme is absent, is the last segment, or the remaining path yields no usable keyword.
     */
    public static JGUrl fromUri(Uri uri, String scheme) {
        String encodedUrl = buildUrlString(extractPathAfter(uri.getPathSegments(), scheme));

        if (encodedUrl != null) {
            return new JGUrl(encodedUrl);
        }

        return null;
    }

    /**
     * Walks the segments backwards so each keyword closes the run of values that followed it in
     * the original path. The first keyword met, which is the path's last, becomes the scheme, and
     * each earlier keyword becomes a query parameter. Values before the first keyword in the path
     * are dropped. Returns null when a keyword has no values after it, e.g. a path ending in a
     * keyword or two keywords in a row.
     */
    private static String buildUrlString(List<String> segments) {
        StringBuilder builder = new StringBuilder("");
        int pathElements = 0, start = 0;

        if (segments != null) {
            // Reverse path, so we can use it as is
            Collections.reverse(segments);

            for (int i = 0; i < segments.size(); i++) {
                int type = indexOfPathKeyword(segments.get(i).toLowerCase());

                if (type >= 0) {
                    // Sanity check, error if adjacent keywords ( no content)
                    if (start >= i) {
                        return null;
                    }

                    // subList(start, i) holds this keyword's values in reversed order, and
                    // appendSegment flips them back.
                    appendSegment(builder, type, pathElements, segments.subList(start, i));

                    start = i + 1;
                    pathElements++;
                }
            }
        }

        return builder.length() > 0 ? builder.toString() : null;
    }

    private static void appendSegment(StringBuilder builder, int type, int depth, List<String> segments) {
        int i = 0;

        // Add prefix
        if (depth == 0) {
            builder.append(SHOW_ACTIONS[type]);
            builder.append("://");
        } else {
            builder.append(depth == 1 ? "?" : "&");
            builder.append(PARAM_NAMES[type]);
            builder.append("=");
        }

        // Reverse segments (to return correct order), escape values and take into account path size
        Collections.reverse(segments);
        for (String segment : segments) {
            if (i > 0) {
                builder.append(SEPARATOR);
            }

            builder.append(TextUtils.htmlEncode(segment));
            i++;
        }
    }

    /**
     * Stops one short of the end, so a scheme in the final segment yields null instead of an empty
     * list. The copy gives buildUrlString a list it can reverse.
     */
    private static List<String> extractPathAfter(List<String> segments, String scheme) {
        for (int i = 0; i < segments.size() - 1; i++) {
            if (segments.get(i).equalsIgnoreCase(scheme)) {
                // Do not take into account item itself
                return new ArrayList<>(segments.subList(i + 1, segments.size()));
            }
        }
        return null;
    }

    /**
     * True only for ACTION_VIEW intents that carry a data URI.
     */
    public static boolean isViewIntent(Intent intent) {
        String action = intent.getAction();

        return action != null && action.equals(Intent.ACTION_VIEW) && intent.getData() != null;
    }


    /**
     * First resolves the program from the query or the referrer only and ignores the result, so a
     * known program is recorded in params even if the package fails. The package id comes from
     * value, the package parameter or the referrer, and must pass LevelGroup.isCached.
     */
    private int resolvePackage(ParamMap values, String value, UrlIds referrer) {
        this.resolveProgram(values, null, referrer);
        if (JGTextManager.isNullOrEmpty(value)) {
            value = values.getStringOr("package", null);
        }

        if (referrer != null || !JGTextManager.isNullOrEmpty(value)) {
            int packageId = referrer != null && JGTextManager.isNullOrEmpty(value) ?
                    referrer.getPackageId() : Integer.parseInt(value);

            // Check package values
            if (LevelGroup.isCached(packageId)) {
                this.params.putIgnoreCase("package", String.valueOf(packageId));
                return packageId;
            }
        }
        return 0;
    }


    /**
     * Matching ignores case. showficha is an alias of showcard, and any unlisted scheme, like a
     * null one, gives 0.
     */
    private int schemeToType(String scheme) {
        if (scheme == null) {
            return 0;
        }

        switch (scheme.toLowerCase()) {
            case "showprogram":
                return 3;
            case "showpackage":
                return 4;
            case "showguide":
                return 5;
            case "showcard":
            case "showficha":
                return 6;
            case "showimage":
                return 7;
            case "showpoi":
                return 8;
            case "showinfo":
                return 10;
            case "show":
                return 9;
            case "http":
            case "https":
                return 1;
            case "showphone":
                return 2;
            //Unknown
            default:
                return 0;
        }
    }

    private boolean matchesSource(UrlIds referrer) {
        // No URL
        if (this.type == -1) {
            return false;
        }

        // Web, phone and unknown schemes need no matching
        if (this.type == 1 || this.type == 2) {
            return true;
        } else if (this.type == 0) {
            return true;
        }
        // Init/Reset matching params
        this.params = new ParamMap();

        // Compose full path
        String value = this.getPathString();

        switch (this.type) {
            case 3:
                return this.resolveProgram(ParamMap.fromUri(this.uri), value, referrer) != 0;
            case 4:
                return this.resolvePackage(ParamMap.fromUri(this.uri), value, referrer) != 0;
            case 5:
                return this.resolveGuide(ParamMap.fromUri(this.uri), value, referrer) != 0;
            case 6:
                return this.resolveCard(ParamMap.fromUri(this.uri), value, referrer);
            case 7:
                return this.resolveImages(ParamMap.fromUri(this.uri), value, referrer);
            case 8:
                return this.resolvePoi(ParamMap.fromUri(this.uri), value, referrer);
        }

        return false;
    }

    /**
     * Package and program are resolved first for their params side effect. A guide id is recorded
     * only when Route.getAccessLevel returns a nonzero level, but only level 2 returns the id. Any
     * other level returns 0, and level 1 also marks the URL external, which isExternal() reports.
     */
    private int resolveGuide(ParamMap values, String value, UrlIds referrer) {
        this.resolvePackage(values, null, referrer);

        if (JGTextManager.isNullOrEmpty(value)) {
            value = values.getStringOr("guide", null);
        }

        if (referrer != null || !JGTextManager.isNullOrEmpty(value)) {
            int guideId = (referrer != null && JGTextManager.isNullOrEmpty(value)) ?
                    referrer.getGuideId() : Integer.parseInt(value);
            int access = Route.getAccessLevel(guideId);

            if (access != 0) {
                this.params.putIgnoreCase("guide", String.valueOf(guideId));
            }

            if (access == 2) {
                return guideId;
            }
            this.external = access == 1;
        }

        return 0;
    }

    /**
     * Needs a resolved guide and a card value from the path or the card parameter. Without a type
     * parameter, the type is looked up with PoiCard.fichaType, and -1 from it means no match. With
     * an explicit type, the card must exist according to PoiCard.hasFicha. type and card are
     * stored before the result is returned.
     */
    private boolean resolveCard(ParamMap values, String value, UrlIds referrer) {
        int guideId = this.resolveGuide(values, null, referrer);

        if (guideId != 0) {
            if (JGTextManager.isNullOrEmpty(value)) {
                value = values.getStringOr("card", null);
            }

            if (JGTextManager.isNullOrEmpty(value)) {
                return false;
            }

            int type = values.getInt("type", -1);

            // Check
            if (!JGTextManager.isNullOrEmpty(value)) {
                if (type == -1) {
                    type = PoiCard.fichaType(value, guideId);
                } else if (!PoiCard.hasFicha(value, guideId)) {
                    return false;
                }

                this.params.putIgnoreCase("type", String.valueOf(type));
                this.params.putIgnoreCase("card", value);
            }
            return type != -1;
        }

        return false;
    }

    /**
     * Stores the poi value even when Poi.hasPoi then rejects it for the guide.
     */
    private boolean resolvePoi(ParamMap values, String value, UrlIds referrer) {
        int guideId = this.resolveGuide(values, null, referrer);

        if (guideId != 0) {
            if (JGTextManager.isNullOrEmpty(value)) {
                value = values.getStringOr("poi", null);
            }

            if (JGTextManager.isNullOrEmpty(value)) {
                return false;
            }

            if (!JGTextManager.isNullOrEmpty(value)) {
                this.params.putIgnoreCase("poi", value);
                return Poi.hasPoi(value, guideId);
            }
        }

        return false;
    }

    /**
     * Accepts a comma-separated list, lower-cased, and keeps only the names PoiImage.imageExists
     * finds for the guide, storing them under images rather than image. Example: "A,b,c" where
     * only a and c exist stores images=a,c and matches. If none exist, an empty string is stored
     * and the match fails.
     */
    private boolean resolveImages(ParamMap values, String value, UrlIds referrer) {
        int guideId = this.resolveGuide(values, null, referrer);

        if (guideId != 0) {
            if (JGTextManager.isNullOrEmpty(value)) {
                value = values.getStringOr("image", null);
            }

            if (!JGTextManager.isNullOrEmpty(value)) {
                String[] images = value.toLowerCase().split(",");
                StringBuilder builder = new StringBuilder();

                for (String image : images) {
                    if (PoiImage.imageExists(image, guideId)) {
                        if (builder.length() > 0) {
                            builder.append(",");
                        }
                        builder.append(image);
                    }
                }
                // Add images, even if none are available
                this.params.putIgnoreCase("images", builder.toString());

                return builder.length() > 0;
            }
        }

        return false;
    }

    /**
     * Clears cached state so the next matches() recomputes; type is -1 when there is no Uri.
     */
    private void init() {
        this.resolved = false;
        this.params = null;
        this.type = this.uri != null ? this.schemeToType(this.uri.getScheme()) : -1;
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean matches(UrlIds referrer) {
        return this.matches(referrer, false);
    }

    /**
     * Computes once and caches the result; force or a prior invalidate() recomputes it. A
     * NumberFormatException from a non-numeric id counts as no match, and resolved is set either
     * way.
     */
    public boolean matches(UrlIds referrer, boolean force) {
        if (force || !this.resolved) {
            try {
                this.matched = this.matchesSource(referrer);
            } catch (NumberFormatException e) {
                this.matched = false;
            }
            this.resolved = true;
        }
        return this.matched;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Reflects the last matching pass and can hold partial ids from a failed pass. It is null if
     * no show-style pass has run.
     */
    public ParamMap getParams() {
        return this.params;
    }

    public boolean isExternal() {
        return this.external;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keeps matched and params but makes the next matches() recompute.
     */
    public void invalidate() {
        this.resolved = false;
    }

    public String getRawUrl() {
        return this.rawUrl;
    }

    public String getPathString() {
        String path = this.uri.getPath();
        String value;

        if (path != null) {
            value = this.uri.getHost() + path;
        } else {
            value = this.uri.getHost();
        }
        return value;
    }

    /**
     * The order of writes and the conditional bytes must mirror the Parcel constructor. params is
     * flattened into an array whose length is written first as twice the entry count, so
     * ParamMap.toArray must return key/value pairs for the reader to size its array correctly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);

        dest.writeByte((byte) (this.resolved ? 1 : 0));
        if (this.resolved) {
            dest.writeByte((byte) (this.matched ? 1 : 0));
            dest.writeByte((byte) (this.external ? 1 : 0));
        }

        // Store raw URL
        dest.writeValue(this.rawUrl);

        dest.writeInt(this.params != null ? this.params.size() * 2 : 0);
        if (this.params != null && this.params.size() > 0) {
            dest.writeStringArray(this.params.toArray());
        }
    }
}
