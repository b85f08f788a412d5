/*
 * An app-specific activity that adds nothing to JGMainActivity.
 */
package com.meldetec.rutando.visita_alcala;

import com.meldetec.rutando.help.JGMainActivity;

public class SKMainActivity extends JGMainActivity {
}
