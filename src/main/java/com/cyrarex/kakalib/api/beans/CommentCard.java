/*
 * A card kind that adds no fields or behaviour to BaseCard.
 */
package com.cyrarex.kakalib.api.beans;

public class CommentCard extends BaseCard {
}
