/*
 * A JGUrl that also carries a display name and bit flags. When the URL_HAS_LAYOUT flag is set, it
 * also holds RelativeLayout parameters parsed once, in the constructor, from a comma-separated
 * spec.
 */
package com.meldetec.rutando.help.Global;

import android.widget.RelativeLayout;

import com.meldetec.rutando.help.JGUtilManager.BitmapManager;

public class JGUrlLink extends JGUrl {
    /**
     * Flag bit that decides whether layoutSpec is parsed into layoutParams.
     */
    public static final int URL_HAS_LAYOUT = 0x1000;
    private RelativeLayout.LayoutParams layoutParams;
    private String layoutSpec;
    private String name;
    private int flags;

    /**
     * With the layout flag set, layoutSpec must be non-null and holds x, y, width and height in
     * dp. Width and x go through dpToPx, while height and y go through dpToPxScaled. Example:
     * "10,-20,100,40" aligns to the bottom with a scaled 20 dp margin and to the left with a 10 dp
     * margin. Fewer than four fields give wrap-content size with no alignment, and a non-numeric
     * field throws NumberFormatException.
     */
    public JGUrlLink(String url, String name, String layoutSpec, int flags) {
        // Initialize URL
        super(url);

        this.name = name;
        this.layoutSpec = layoutSpec;
        this.flags = flags;
        if (this.hasLayout()) {
            String[] position = this.layoutSpec.split(",");

            if (position.length >= 4) {
                float x = Float.parseFloat(position[0]);
                float y = Float.parseFloat(position[1]);

                this.layoutParams = new RelativeLayout.LayoutParams(BitmapManager.getInstance()
                        .dpToPx(Float.parseFloat(position[2])),
                        BitmapManager.getInstance().dpToPxScaled(Float.parseFloat(position[3])));

                // Negative y: bottom aligned, otherwise top aligned
                if (y < 0f) {
                    this.layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    this.layoutParams.bottomMargin = BitmapManager.getInstance().dpToPxScaled(-y);
                } else {
                    this.layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    this.layoutParams.topMargin = BitmapManager.getInstance().dpToPxScaled(y);
                }

                // Negative x: right aligned, otherwise left aligned
                if (x < 0f) {
                    this.layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    this.layoutParams.rightMargin = BitmapManager.getInstance().dpToPx(-x);
                } else {
                    this.layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    this.layoutParams.leftMargin = BitmapManager.getInstance().dpToPx(x);
                }
            } else {
                this.layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            // The spec is cleared once parsed, so getLayoutSpec returns an empty string for links
            // with a layout.
            this.layoutSpec = "";
        }
    }

    public String getName() {
        return this.name;
    }

    public String getLayoutSpec() {
        return this.layoutSpec;
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean hasLayout() {
        return (this.flags & URL_HAS_LAYOUT) != 0;
    }

    /**
     * Null unless the layout flag was set.
     */
    public RelativeLayout.LayoutParams getLayoutParams() {
        return this.layoutParams;
    }
}
