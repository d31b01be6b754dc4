/*
 * Declares an empty final class in the engine package with no members.
 */
package com.ixtefen.android.vodka.engine;

public final class PcmDumpWrapper$$ExternalSyntheticBackport0 {}
