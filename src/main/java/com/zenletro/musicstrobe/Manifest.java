package com.zenletro.musicstrobe;

/**
* Automatically generated file. DO NOT MODIFY
*/
public final class Manifest {
public static final class permission {
/**
 * Full permission name string for this package.
 */
public static final String C2D_MESSAGE="com.zenletro.musicstrobe.permission.C2D_MESSAGE";
}
}
