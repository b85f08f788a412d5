/*
 * Inflates the card_2 layout without attaching it, then hands it and the current navigation item
 * to the inherited bindView, which fills the banner, description, buttons and content.
 */
package com.meldetec.rutando.help.JGView_05;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.visita_alcala.R;

/**
 * Same binding as CardFragment, but with the card_2 layout and its own navigation key.
 */
public class Card2Fragment extends CardFragment {

    public static Card2Fragment create() {
        return new Card2Fragment();
    }

    @Override
    protected String getNavigationKey() {
        return "Card2Fragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jgview_05_card_2, container, false);
        // bindView returns this same root view, also when the navigation item is null and nothing
        // gets bound.
        return bindView(rootView, getNavigationItem());
    }
}
