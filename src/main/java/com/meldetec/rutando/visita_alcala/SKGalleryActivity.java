/*
 * An app-specific activity that adds nothing to ImageGalleryActivity.
 */
package com.meldetec.rutando.visita_alcala;

import com.meldetec.rutando.help.ImageGalleryActivity;

public class SKGalleryActivity extends ImageGalleryActivity {
}
