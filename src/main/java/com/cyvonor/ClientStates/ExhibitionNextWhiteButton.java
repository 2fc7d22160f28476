/*
 * Button that moves the exhibition's white seat to the next entry in the menu's kindroid roster,
 * wrapping at the end. It never lands on the index chosen for Black. After moving, it has the menu
 * rebuild the exhibition from the new pair.
 */
package com.cyvonor.ClientStates;

import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.Vector2f;

import tonegod.gui.controls.buttons.ButtonAdapter;
import tonegod.gui.core.ElementManager;

//----------------------------------------------------------------------
//Custom button click adapter
//---------------------------------------------------------------------------------------------------------------------------
class ExhibitionNextWhiteButton extends ButtonAdapter {
	final MenuState menu;

	ExhibitionNextWhiteButton(MenuState m, ElementManager s, Vector2f p, Vector2f size) {
		super(s, p, size);
		this.menu = m;
	}

	@Override
	public void onButtonMouseLeftUp(MouseButtonEvent evt, boolean isToggled) {
		menu.QueueUpSound("double-drip");
		// Cycle the WHITE seat through the kindroid roster, skipping the Black selection.
		if (menu.kindroidRoster.size() < 2) return;
		// Steps forward at least once and wraps with the modulo. Example: roster size 3, white 1,
		// black 2 gives 2 (equal to black, so loop again) and then 0. With fewer than two entries
		// the early return keeps this loop from spinning forever.
		do {
			menu.kindroidExhibitionWhiteIndex = (menu.kindroidExhibitionWhiteIndex + 1) % menu.kindroidRoster.size();
		} while (menu.kindroidExhibitionWhiteIndex == menu.kindroidRosterSelected);
		menu.configureExhibitionFromSelection();
	}
}
