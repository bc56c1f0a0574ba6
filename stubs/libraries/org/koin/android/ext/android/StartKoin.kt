/*
 * Stand-in for Koin 1's koin-android startKoin: starts the global Koin of koin-core-jvm with the
 * Android context and the given modules. A running Koin (an earlier Application in this process,
 * as under Robolectric) is stopped first.
 */
package org.koin.android.ext.android

import android.app.Application
import android.content.Context
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module

fun startKoin(androidContext: Context, modules: List<Module>) {
    stopKoin()
    org.koin.core.context.startKoin {
        modules(module {
            single<Context> { androidContext }
            if (androidContext is Application) single<Application> { androidContext }
        })
        modules(modules)
    }
}
