/*
 * Declares an empty public class that has no fields or methods.
 */
package com.zenletro.musicstrobe;

public class APSettings {}
