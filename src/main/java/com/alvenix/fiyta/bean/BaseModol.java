/*
 * Empty base type that gives its subclasses Serializable; it declares no fields or methods.
 */
package com.alvenix.fiyta.bean;

import java.io.Serializable;

public class BaseModol implements Serializable {
}
