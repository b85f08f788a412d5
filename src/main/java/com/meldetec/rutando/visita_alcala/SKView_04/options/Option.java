/*
 * Holder for one menu choice. It has an id reported back when chosen, a title, a description, and
 * a selected flag that starts false and that OptionView shows as a status text.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.options;

public class Option {
	protected int optionId;
	private boolean selected;
	private String title;
	private String description;
	
	public Option(int optionId, String title, String description) {
		super();
		this.optionId = optionId;
		this.selected = false;
		this.title = title;
		this.description = description;
	}
	
	public int getOptionId() {
		return optionId;
	}
	
	public void setSelected(boolean value) {
		this.selected = value;
	}
	
	boolean isSelected() {
		return selected;
	}
	
	public String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}
}
