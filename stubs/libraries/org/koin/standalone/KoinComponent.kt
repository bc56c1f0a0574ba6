/*
 * Stand-in for Koin 1's standalone API (org.koin:koin-core 1.x, which no registry here serves):
 * only the members that the app calls, handing on to the served io.insert-koin:koin-core-jvm.
 */
package org.koin.standalone

interface KoinComponent : org.koin.core.component.KoinComponent

val KoinComponent.koin: org.koin.core.Koin
    get() = getKoin()

inline fun <reified T : Any> KoinComponent.get(): T = getKoin().get()

inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { get<T>() }
