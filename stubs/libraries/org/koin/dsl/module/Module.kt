/*
 * Stand-in for Koin 1's module DSL (org.koin.dsl.module.module), handing on to koin-core-jvm.
 */
package org.koin.dsl.module

import org.koin.core.module.Module
import org.koin.dsl.ModuleDeclaration

fun module(declaration: ModuleDeclaration): Module = org.koin.dsl.module(moduleDeclaration = declaration)
