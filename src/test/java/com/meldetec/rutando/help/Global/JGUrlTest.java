/*
 * Tests JGUrl: the scheme picks a type code, fromUri turns a web path after a given token segment
 * into an action URL, and a parcel round trip keeps the raw URL and type.
 */
package com.meldetec.rutando.help.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Action URL types, web deep links turned into action URLs, and the parcel form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JGUrlTest {

    @Test
    public void schemesGiveTypeCodes() {
        // Index by index these pair with the codes below: null gives -1, an unknown scheme 0, a
        // web URL 1, and SHOWFICHA still matches in upper case.
        String[] urls = {null, "foo://x", "https://127.0.0.1/a", "showphone://123", "showprogram://4",
                "showpackage://1", "showguide://12", "SHOWFICHA://c", "showimage://a", "showpoi://p",
                "show://CODE", "showinfo://i"};
        int[] types = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        for (int i = 0; i < urls.length; i++)
            assertEquals(urls[i], types[i], new JGUrl(urls[i]).getType());
    }

    @Test
    public void webLinkPathAfterTokenBecomesActionUrl() {
        JGUrl card = JGUrl.fromUri(Uri.parse("https://127.0.0.1/app/tk/GUIA/12/ficha/abc"), "tk");
        assertEquals("showcard://abc?guide=12", card.getRawUrl());
        assertEquals(6, card.getType());
        assertEquals("12", card.getUri().getQueryParameter("guide"));

        JGUrl code = JGUrl.fromUri(Uri.parse("https://127.0.0.1/tk/show/AB/CD"), "tk");
        assertEquals(9, code.getType());
        assertEquals("AB/CD", code.getPathString());

        // A guia path with no guide number, or a path without the tk segment, gives null.
        assertNull(JGUrl.fromUri(Uri.parse("https://127.0.0.1/tk/guia/ficha/7"), "tk"));
        assertNull(JGUrl.fromUri(Uri.parse("https://127.0.0.1/other/guia/7"), "tk"));
    }

    private static JGUrl roundTrip(JGUrl url) {
        Parcel p = Parcel.obtain();
        url.writeToParcel(p, 0);
        // The 77 written after the URL must read back next, so createFromParcel has to consume
        // exactly what writeToParcel wrote.
        p.writeInt(77);
        p.setDataPosition(0);
        JGUrl back = JGUrl.CREATOR.createFromParcel(p);
        assertEquals(77, p.readInt());
        p.recycle();
        return back;
    }

    @Test
    public void parcelKeepsUrlAndResolution() {
        JGUrl web = new JGUrl("https://127.0.0.1/a?b=c");
        assertTrue(web.matches(null));
        JGUrl back = roundTrip(web);
        assertEquals(1, back.getType());
        assertEquals("https://127.0.0.1/a?b=c", back.getRawUrl());
        assertTrue(back.matches(null));
        assertFalse(back.isExternal());

        JGUrl pending = roundTrip(new JGUrl("showguide://12"));
        assertEquals(5, pending.getType());
        assertEquals("12", pending.getPathString());
    }
}
