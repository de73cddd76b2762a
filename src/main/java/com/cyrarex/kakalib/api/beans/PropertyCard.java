/*
 * A kind of card in a lookup's answer, adding nothing to BaseCard.
 */
package com.cyrarex.kakalib.api.beans;

public class PropertyCard extends BaseCard {
}
