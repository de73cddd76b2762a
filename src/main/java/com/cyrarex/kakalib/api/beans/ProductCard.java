/*
 * Marks one more card kind; it declares no members of its own.
 */
package com.cyrarex.kakalib.api.beans;

public class ProductCard extends BaseCard {
}
