/*
 * Declares an empty public class with no members.
 */
package com.lorvalor.editor;

public class EditorReserved {}
