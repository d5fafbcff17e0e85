package com.app.templates;

/**
 * Tiradores del rectángulo de recorte del editor de imagen, por su posición.
 */
enum CardinalPoint {

	/**
	 * The constants run clockwise from the top centre, alternating edges and corners.
	 */
	CN,	// Center-North
	NE,	// NorthEast
	CE,	// Center-East
	SE,	// SouthEast
	CS,	// Center-South
	SW,	// SouthWest
	CW,	// Center-West
	NW;	// NorthWest

}
