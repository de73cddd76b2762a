/*
 * Lists the four HTTP request methods as enum constants.
 */
package com.yunos.cloudkit.django.api.enums;

public enum HttpMethod{
	GET,POST,DELETE,PUT
}
