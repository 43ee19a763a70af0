package com.nightonke.boommenu;

/**
 * Part of a small replacement for the boom menu (not served), written from the project's callers:
 * how many pieces (dots) the menu button shows, set in the layout with
 * {@code app:bmb_piecePlaceEnum="dot_1".."dot_9"}. The menu gets one builder per piece.
 */
public enum PiecePlaceEnum {
	DOT_1, DOT_2, DOT_3, DOT_4, DOT_5, DOT_6, DOT_7, DOT_8, DOT_9;

	public int pieceNumber() {
		return ordinal() + 1;
	}

	/**
	 * @param pieces the layout attribute's value, the number of pieces
	 */
	static PiecePlaceEnum forPieceNumber(int pieces) {
		return values()[Math.max(1, Math.min(pieces, values().length)) - 1];
	}
}
