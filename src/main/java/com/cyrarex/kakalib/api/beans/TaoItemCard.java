/*
 * Another kind of card in a lookup's answer, with no fields of its own.
 */
package com.cyrarex.kakalib.api.beans;

public class TaoItemCard extends BaseCard {
}
