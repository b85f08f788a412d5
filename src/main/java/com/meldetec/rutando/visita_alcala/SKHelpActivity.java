/*
 * An app-specific activity that adds nothing to HelpActivity.
 */
package com.meldetec.rutando.visita_alcala;

import com.meldetec.rutando.help.HelpActivity;

public class SKHelpActivity extends HelpActivity {
}
