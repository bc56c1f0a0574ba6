/*
 * Declares one top-level value, 150, shared across the package.
 */
package com.evviren.nyarchives

val DefaultDividerLength = 150
