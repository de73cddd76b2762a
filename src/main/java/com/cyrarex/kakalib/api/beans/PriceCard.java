/*
 * A card kind that is empty apart from what it inherits.
 */
package com.cyrarex.kakalib.api.beans;

public class PriceCard extends BaseCard {
}
