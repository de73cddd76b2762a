package com.cyrarex.kakalib.api.beans;

/** One card of a lookup's answer; its JSON field cardNo tells the kind (KakaLibMTopParserHelper). */
public class BaseCard {
}
