/*
 * Holds a member ID, empty by default, in an open class that can be subclassed.
 */
package com.ixtefen.android.vodka.model.unity

open class MemberInfo(var memberID: String = "")
