/*
 * Three scroll directions: up, down, or SAME for neither.
 */
package com.valnorel.mobile.refresh;

public enum  ScrollDirection {
    UP, DOWN, SAME
}
