/*
 * Decides whether a tapped option is accepted as the menu's result.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.options;

public interface OptionFilter {
	
	boolean accept(Option option);

}
