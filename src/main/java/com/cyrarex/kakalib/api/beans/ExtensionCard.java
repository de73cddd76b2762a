/*
 * Another card kind, with nothing beyond what BaseCard holds.
 */
package com.cyrarex.kakalib.api.beans;

public class ExtensionCard extends BaseCard {
}
