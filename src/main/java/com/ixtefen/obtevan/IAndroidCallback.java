package com.ixtefen.obtevan;

/**
 * Marker with no members; callback interfaces such as ICallback extend it.
 */
public interface IAndroidCallback {}  //empty base interface class for Android
