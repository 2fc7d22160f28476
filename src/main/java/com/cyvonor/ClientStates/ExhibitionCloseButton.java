/*
 * Close button for the exhibition picker. When the left mouse button is released over it, it
 * queues the double-drip sound on the owning MenuState and asks that menu to hide the picker. It
 * keeps no state of its own beyond the menu reference.
 */
package com.cyvonor.ClientStates;

import com.jme3.input.event.MouseButtonEvent;
import com.jme3.math.Vector2f;

import tonegod.gui.controls.buttons.ButtonAdapter;
import tonegod.gui.core.ElementManager;

//----------------------------------------------------------------------
//Custom button click adapter
//---------------------------------------------------------------------------------------------------------------------------
class ExhibitionCloseButton extends ButtonAdapter {
	/**
	 * Menu whose sound queue and exhibition picker this button drives; it is set once in the
	 * constructor.
	 */
	final MenuState menu;

	ExhibitionCloseButton(MenuState m, ElementManager s, Vector2f p, Vector2f size) {
		super(s, p, size);
		this.menu = m;
	}

	@Override
	public void onButtonMouseLeftUp(MouseButtonEvent evt, boolean isToggled) {
		menu.QueueUpSound("double-drip");
		menu.hideExhibitionPicker();
	}
}
