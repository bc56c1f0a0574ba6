/*
 * Stand-in for Koin 1's koin-android definitions: the context that startKoin was given.
 */
package org.koin.android.ext.koin

import android.app.Application
import android.content.Context
import org.koin.core.scope.Scope

fun Scope.androidContext(): Context = get()

fun Scope.androidApplication(): Application = get()
